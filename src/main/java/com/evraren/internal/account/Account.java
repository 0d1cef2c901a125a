/*
 * Drives a user account's lifecycle against the backend: login, logout, unregister, fetching the
 * local user's profile and fetching a rejoin timestamp. Each login overload funnels into
 * checkLogin, which optionally runs a CRC check and then hands off to the subclass's _login, so
 * subclasses supply the actual sign-in. The other operations build a JSON request description
 * (object URL, method, header) and pass it to RequestHandler, whose callback parses the body and
 * reports through a SelvasResponseListener. State is shared through singletons such as
 * SelvasUserInfoClass, SelvasAppInfoClass and SharedUtil, which login stores into and logout and
 * unregister wipe through clearDeviceCacheInfo.
 */
package com.evraren.internal.account;

import android.app.Activity;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasString;
import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.friends.SelvasFriendsEX;
import com.evraren.internal.friends.SelvasRegisterRecommendCode;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for account handling; subclasses supply only _login, and the public login entry
 * points are final so the shared pre-login steps always run first.
 */
abstract class Account {

    /**
     * Log tag used for every SelvasLog call in this class.
     */
    private String TAG = Account.class.getSimpleName();

    /**
     * Login variant that first records the IDS game and session ids on the user info singleton,
     * then picks the store type and continues like the five-argument login.
     */
    public final void login(final Activity activity, final String type, final String userId, String
            lGameId, String lSessionId, String referenceCode, final SelvasResponseListener listener) {

        SelvasUserInfoClass.getInstance().setIDSGameId(lGameId);
        SelvasUserInfoClass.getInstance().setIDSSessionId(lSessionId);

        //A store type set in the app info overrides the given type
        String sType = type;
        if (SelvasAppInfoClass.getInstance().getIDSStoreType() != null) {
            sType = SelvasAppInfoClass.getInstance().getIDSStoreType();
        }
        externalLogin(activity, sType, userId, referenceCode, listener);
    }

    /**
     * Login with an explicit external type and user id; unlike the seven-argument form it leaves
     * the IDS ids and the store type alone.
     */
    public final void login(final Activity activity, final String type, final String userId,
                            String referenceCode, final SelvasResponseListener listener) {
        externalLogin(activity, type, userId, referenceCode, listener);
    }

    /**
     * Login without an external identity: no external id is stored and no cache is cleared, so it
     * goes straight to the CRC gate and _login.
     */
    public final void login(final Activity activity, String referenceCode, final SelvasResponseListener listener) {
        checkLogin(activity, listener, referenceCode);
    }

    /**
     * Stores the external identity before login and wipes cached data when a different user logs
     * in on this device.
     */
    private void externalLogin(final Activity activity, final String type, final String userId,
                               String referenceCode, final SelvasResponseListener listener) {

        String xExternalId = SelvasUserInfoClass.getInstance().getExternalId();
        SelvasLog.d(TAG, "xExternalId : " + xExternalId + ", externalId : " + userId);

        // Example: cached id "a" and new id "b" clears the cache; a null cached id or the same id
        // "a" keeps it, so a returning user keeps their cached data.
        if (xExternalId != null && !xExternalId.equals(userId)) {
            SelvasLog.d(TAG, "delete cached user id");
            clearDeviceCacheInfo();
        }

        // Set after the possible clear, so the new id and type survive clearDeviceCacheInfo.
        SelvasUserInfoClass.getInstance().setExternalId(userId);
        SelvasUserInfoClass.getInstance().setExternalType(type);

        checkLogin(activity, listener, referenceCode);
    }

    /**
     * Gate before _login: outside a Unity player the CRC check is skipped entirely; inside Unity
     * the check result decides whether login proceeds.
     */
    private void checkLogin(final Activity activity, final SelvasResponseListener listener,
                            final String rCode) {

        if(!isUnityProject()) {
            SelvasLog.i(TAG, "[checkLogin] skip");
            _login(activity, listener, rCode);
            return;
        }
        SelvasLog.i(TAG, "[checkLogin]");

        RequestHandler.getInstance().checkCrc(new SelvasResponseListener() {

            @Override
            public void onSuccess(int statusCode, int resultCode, JSONObject response) {

                // A missing "result" field defaults to true, so only an explicit false blocks
                // login.
                boolean isChecked = response.optBoolean("result", true);
                SelvasLog.i(TAG, "[checkLogin] isChecked : " + isChecked);

                if(isChecked) {
                    _login(activity, listener, rCode);
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A failed check is reported as error code 954 with a localized error string,
                    // and _login is never called.
                    listener.onError(statusCode, 954, json);
                }
            }

            @Override
            public void onError(int statusCode, int errorCode, JSONObject errorResponse) {
                // A failed CRC request does not block login; the user proceeds as if the check
                // passed.
                _login(activity, listener, rCode);
            }
        });
    }

    /**
     * Implemented by subclasses to perform the actual sign-in; called exactly once per login
     * attempt after the CRC gate.
     */
    protected abstract void _login(final Activity activity, final SelvasResponseListener listener,
                                   final String rCode);

    /**
     * Detects Unity by touching UnityPlayer.currentActivity: a missing Unity class throws an Error
     * and a null activity throws a NullPointerException, and both are caught and yield false.
     */
    private boolean isUnityProject() {

        boolean isUnity = false;
        try {
            UnityPlayer.currentActivity.toString();
            isUnity = true;
        } catch (Exception | Error e) {
        }

        return isUnity;
    }

    /**
     * Shared by externalLogin, logout and unregister: empties the user info singleton, the friends
     * info and the device cache, and then calls the session handler's isSetSessionId with true.
     */
    private void clearDeviceCacheInfo() {
        SelvasUserInfoClass.getInstance().clear();
        SelvasFriendsEX.getInstance().clearFriendsInfo();
        SharedUtil.getInstance().clearDeviceCache();
        SelvasSessionHandler.getInstance().isSetSessionId(true);
    }

    /**
     * Posts a logout request and, on success, records a statistics event, clears local state and
     * signs out of external services before notifying the listener.
     */
    public void logout(final SelvasResponseListener logoutListener) {
        JSONObject param = new JSONObject();
        JSONObject header = new JSONObject();

        try {
            header.put("x-profile", "v1n");
            param.put("object", Constants.ApiURL.LOGOUT_URL);
            param.put("method", "POST");
            param.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(param, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int responseCode, String response) {

                // Any non-200 HTTP status is handed to Selvas.callbackRequestError, and the body
                // is not parsed.
                if (responseCode != 200) {
                    Selvas.getInstance().callbackRequestError(responseCode, response, logoutListener);
                    return;
                }

                try {
                    JSONObject logoutResp = new JSONObject(response);
                    int errorCode = logoutResp.optInt("error");

                    // Both 1000 and 3400 count as a successful logout, and the listener is always
                    // given 1000 in that case, so callers never see 3400.
                    if (1000 == errorCode || 3400 == errorCode) {
                        String result = logoutResp.optString("result");
                        JSONObject json = new JSONObject();
                        json.put("result", result);

                        //success
                        SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.LOGOUT).build();
                        SelvasStatisticsV2.getInstance().sendLog(log);

                        // Local state is cleared before the listener runs, so a callback reading
                        // user info already sees it empty.
                        clearDeviceCacheInfo();
                        logoutExternalService();
                        logoutListener.onSuccess(responseCode, 1000, json);
                    } else {
                        // The error key is stripped so the listener receives the rest of the
                        // server body with the error code passed separately.
                        logoutResp.remove("error");
                        logoutListener.onError(responseCode, errorCode, logoutResp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Body parsing failures are reported through the shared JSON-exception
                    // callback rather than onError.
                    Selvas.getInstance().sendJsonExceptionCallback(logoutListener);
                }
            }
        });
    }

    /**
     * Posts an unregister request authenticated with the game's client id and key from the app
     * info, formatted as client_id="...",secret_key="...".
     */
    public void unregister(final SelvasResponseListener unregListener) {

        JSONObject param = new JSONObject();
        JSONObject header = new JSONObject();

        try {
            SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
            header.put("x-profile", "v1n");
            header.put("Authorization",
                    "client_id" + "=\"" + appInfoClass.getGameClientId()
                            + "\"," + "secret_key" + "=\"" + appInfoClass.getGameSecretKey() + "\"");

            param.put("object", Constants.ApiURL.UNREGISTER_URL);
            param.put("method", "POST");
            param.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(param, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int responseCode, String response) {

                if (responseCode != 200) {
                    Selvas.getInstance().callbackRequestError(responseCode, response, unregListener);
                    return;
                }

                try {
                    JSONObject regResp = new JSONObject(response);
                    int errorCode = regResp.optInt("error");
                    String result = regResp.optString("result");

                    // Unlike logout, both the success and error paths pass only the server's
                    // "result" string, not the full body.
                    JSONObject json = new JSONObject();
                    json.put("result", result);

                    // Only 1000 is success here; on success the same cleanup as logout runs before
                    // the listener is called.
                    if (1000 == errorCode) {
                        SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.UNREGIST).build();
                        SelvasStatisticsV2.getInstance().sendLog(log);

                        clearDeviceCacheInfo();
                        logoutExternalService();
                        unregListener.onSuccess(responseCode, errorCode, json);
                    } else {
                        unregListener.onError(responseCode, errorCode, json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Selvas.getInstance().sendJsonExceptionCallback(unregListener);
                }
            }
        });
    }

    /**
     * Signs out of Google Play Games when signed in and, when chat is enabled, disconnects the
     * XMPP connection with a listener that ignores the outcome.
     */
    private void logoutExternalService() {
        if (Selvas.getInstance().GooglePlayGameIsSignedIn()) {
            Selvas.getInstance().GooglePlayGameSignOut();
        }
        InternalContext.getInstance().getApplicationContext();
        if (SelvasAppInfoClass.getInstance().isEnabledChat()) {
            // Exceptions from the chat disconnect are only printed, so logout and unregister still
            // reach their listener.
            try {
                SelvasXmppConnectManager.getInstance().disconnect(new SelvasResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, int result, JSONObject response) {
                    }

                    @Override
                    public void onError(int statusCode, int error, JSONObject errorResponse) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches the current user's profile and copies it into SelvasUserInfoClass; isExternal
     * additionally sends a verify statistics event with the round-trip time and starts the
     * recommend-code query.
     */
    public void localUser(final boolean isExternal, final SelvasResponseListener listener) {
        JSONObject param = new JSONObject();
        JSONObject header = new JSONObject();

        try {
            header.put("x-profile", "v1n");
            param.put("object", Constants.ApiURL.USER_INFO_URL);
            param.put("method", "GET");
            param.put("header", header);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        RequestHandler.getInstance().request(param, new ResponseListener() {

            @Override
            public void onResponse(String elapsedTime, String requestId, int responseCode, String response) {

                if (responseCode != 200) {
                    Selvas.getInstance().callbackRequestError(responseCode, response, listener);
                    return;
                }

                try {
                    JSONObject userInfoResp = new JSONObject(response);
                    int errorCode = userInfoResp.optInt("error");
                    // Removed before branching, so both onSuccess and onError receive the body
                    // without the error key.
                    userInfoResp.remove("error");

                    if (1000 == errorCode) {

                        JSONObject userInfoJSON = userInfoResp.optJSONObject("result");
                        String userId = userInfoJSON.optString("user_id", null);

                        SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
                        // Fails with code 3000 only when neither the response nor the cache has a
                        // user id; a missing id in the response with a cached one keeps the cached
                        // id.
                        if (userId == null && userInfo.getUserId() == null) {
                            JSONObject json = new JSONObject();
                            json.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));

                            listener.onError(responseCode, 3000, json);
                            return;
                        }

                        if (userId != null) {
                            userInfo.setUserid(userId);
                        }
                        // Missing fields overwrite cached values with null for nick and gender,
                        // and with -1 for age.
                        userInfo.setUserNick(userInfoJSON.optString("nick_name", null));
                        userInfo.setUserAge(userInfoJSON.optInt("age", -1));
                        userInfo.setUserGender(userInfoJSON.optString("gender", null));
                        String country = userInfoJSON.optString("country");
                        // An empty or missing country leaves the previously stored country
                        // unchanged.
                        if (country != null && !country.isEmpty()) {
                            userInfo.setCountry(country);
                        }

                        if( isExternal ) {
                            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.VERIFY).setRtt(elapsedTime).build();
                            SelvasStatisticsV2.getInstance().sendLog(log);
                            checkRecommendCode();
                        }

                        // The listener may be null here, in which case the result is silently
                        // dropped.
                        if (listener != null) {
                            listener.onSuccess(responseCode, errorCode, userInfoResp);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(responseCode, errorCode, userInfoResp);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Selvas.getInstance().sendJsonExceptionCallback(listener);
                }
            }
        });
    }

    /**
     * Queries the reward for the campaign stored on the user info, with no source and a listener
     * that ignores the result.
     */
    protected void checkRecommendCode() {
        String utmCampaign = SelvasUserInfoClass.getInstance().getUtmCampaign();

        queryUserForReward(null, utmCampaign, new SelvasResponseListener() {
            @Override
            public void onSuccess(int statusCode, int result, JSONObject response) {
            }

            @Override
            public void onError(int statusCode, int error, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Delegates to SelvasRegisterRecommendCode only when no query is already running; otherwise
     * the call returns without ever invoking the listener.
     */
    public void queryUserForReward(final String source, String rCode, final SelvasResponseListener listener) {

        SelvasRegisterRecommendCode selvasRegisterRecommendCode = SelvasRegisterRecommendCode.getInstance();
        if( !selvasRegisterRecommendCode.isProcessing() ) {
            selvasRegisterRecommendCode.queryUserForReward(source, rCode, listener);
        }
    }

    /**
     * Posts to the limit-date endpoint and returns the server's numeric result wrapped as
     * {"result":{"timestamp":n}}.
     */
    public void rejoinTimeStamp(final SelvasResponseListener listener) {

        JSONObject param = new JSONObject();
        JSONObject header = new JSONObject();

        try {
            header.put("x-profile", "v1n");
            param.put("object", Constants.ApiURL.LIMIT_DATE_URL);
            param.put("method", "POST");
            param.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(param, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int responseCode, String response) {

                if (responseCode != 200) {
                    Selvas.getInstance().callbackRequestError(responseCode, response, listener);
                    return;
                }

                try {
                    JSONObject unregResp = new JSONObject(response);
                    int errorCode = unregResp.optInt("error");
                    if (1000 == errorCode) {

                        JSONObject json = new JSONObject();
                        // optLong yields 0 when "result" is missing or not numeric, so such a
                        // response still reports success with timestamp 0.
                        Long result = unregResp.optLong("result");

                        JSONObject timeStampJson = new JSONObject();
                        timeStampJson.put("timestamp", result);

                        json.put("result", timeStampJson);
                        listener.onSuccess(responseCode, errorCode, json);

                    } else {
                        // As in logout, the error key is removed so the listener gets the
                        // remaining body with the code passed separately.
                        unregResp.remove("error");
                        listener.onError(responseCode, errorCode, unregResp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Selvas.getInstance().sendJsonExceptionCallback(listener);
                }
            }
        });
    }
}
