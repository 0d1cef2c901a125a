/*
 * Performs a device login as a chain of two POST requests: a device registration carrying device
 * and locale data, then a login that returns the user id and tokens. _login starts the chain,
 * registerDeviceInfo sends the registration and moves on to deviceLogin only when the server
 * answers with error code 1000, and deviceLogin stores tokens, user id and country in the shared
 * SelvasUserInfoClass singleton. After a successful login deviceLogin sends statistics logs and,
 * when chat is enabled, starts the XMPP connection. The listener built in _login then registers
 * the FCM token and runs localUser before the caller hears of success. Any non-200 HTTP status is
 * handed to Selvas.callbackRequestError along with the listener.
 */
package com.evraren.internal.account;

import android.app.Activity;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountV1 extends Account {
    
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only way to get an
     * instance.
     */
    private static AccountV1 sInstance = null;
    private String TAG = "AccountV1";
    /**
     * The first call creates the instance and every later call returns the same object; the null
     * check has no locking.
     */
    public static AccountV1 getInstance() {

        if (sInstance == null) { sInstance = new AccountV1(); }
        return sInstance;
    }

    private AccountV1() {
    }

    /**
     * The caller's listener is not called directly by the request chain; it is wrapped so that a
     * successful login first triggers FCM registration and localUser.
     */
    @Override
    protected void _login(final Activity activity, final Selvas.SelvasResponseListener listener, final String activationCode) {

        registerDeviceInfo(new Selvas.SelvasResponseListener() {

            @Override
            public void onSuccess(int code, int errno, final JSONObject result) {
                
                // Runs only after deviceLogin has stored the access token and user id, so the
                // token registration happens for the logged-in user.
                EvraRenFCMManager.getInstance().registerFCMToken(InternalContext.getInstance().getApplicationContext());
                
                // The caller's listener gets success only after localUser calls back, whichever of
                // its two callbacks it uses. The forwarded code, errno and result are those of the
                // outer callback, for example 200, 1000 and the object holding SelvasString 18
                // that deviceLogin sends.
                localUser(false,new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int i, int i1, JSONObject jsonObject) {
                        listener.onSuccess(code, errno, result);
                    }

                    @Override
                    public void onError(int i, int i1, JSONObject jsonObject) {
                        listener.onSuccess(code, errno, result);
                    }
                });
            }

            @Override
            public void onError(int code, int errno, JSONObject result) {
                SelvasLog.d(TAG, "[Login] resultMesg : "+result);
                listener.onError(code, errno, result);
            }
        }, listener);

    }

    /**
     * listener gets the registration outcome, or is passed on to deviceLogin. loginlistener is
     * only passed along. A JSONException while building the request is printed and the request is
     * still sent with whatever fields were already added.
     */
    private void registerDeviceInfo(final Selvas.SelvasResponseListener listener, final Selvas.SelvasResponseListener loginlistener) {
        final JSONObject authArgs   = new JSONObject();
        final JSONObject authParam  = new JSONObject();
        final JSONObject authHeader = new JSONObject();

        DeviceUtils deviceUtils = DeviceUtils.getInstance();
        SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();

        try {

            authHeader.put("x-profile", "v1n");

            // external_id and external_type_name are sent only when an external id is cached;
            // otherwise the registration identifies the device by udid alone.
            if(SelvasUserInfoClass.getInstance().getExternalId() != null) {
                authArgs.put("external_id", SelvasUserInfoClass.getInstance().getExternalId());
                authArgs.put("external_type_name", SelvasUserInfoClass.getInstance().getExternalType());
            }
            authArgs.put("udid", deviceUtils.getUdid());
            authArgs.put("device_model", deviceUtils.getDevice_model());
            authArgs.put("os_name", deviceUtils.getOs());
            authArgs.put("os_version", deviceUtils.getAndroidVersion());
            authArgs.put("country", userInfo.getCountry());
            authArgs.put("language", userInfo.getInternalLanguage());

            // API
            authParam.put("object", Constants.ApiURL.REGIST_URL);
            authParam.put("method", "POST");
            authParam.put("argument", authArgs);
            authParam.put("header", authHeader);
            // No access token can be attached at this point, because the tokens are first received
            // in deviceLogin's response.
            authParam.put("isAttachToken", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(authParam, new ResponseListener() {

            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {

                // A non-200 status never reaches the error-code check below; the raw response text
                // goes to callbackRequestError.
                if (status != 200) {
                    Selvas.getInstance().callbackRequestError(status, response, listener);

                } else {
                    try {
                        JSONObject authResp = new JSONObject(response);
                        // Error 가 1000이면 등록진행. 그 외에는 실패처리.
                        int error = authResp.optInt("error");

                        // optInt returns 0 when "error" is absent, so a body without that field is
                        // treated as a failure and reported with errno 0.
                        if(1000 == error) {
                            deviceLogin(listener, loginlistener);
                        }
                        else {
                            // The error field is removed so that listener.onError gets it only as
                            // the errno argument and the rest of the body as the result.
                            authResp.remove("error");
                            listener.onError(status, error, authResp);
                        }
                    } catch (JSONException e) {
                        // If the 200 body is not valid JSON, the exception is printed and the
                        // listener gets sendJsonExceptionCallback's error.
                        e.printStackTrace();
                        Selvas.getInstance().sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }

    /**
     * Authenticates the device with the app's client id and secret key and turns the response into
     * the cached session: tokens, internal-user flag, user id and country. A cached external id
     * selects LOGIN_URL; otherwise LOGINEX_URL is used.
     */
    private void deviceLogin(final Selvas.SelvasResponseListener listener, final Selvas.SelvasResponseListener loginlistener) {

        JSONObject authArgs   = new JSONObject();
        JSONObject authParam  = new JSONObject();
        JSONObject authHeader = new JSONObject();

        DeviceUtils deviceUtils = DeviceUtils.getInstance();

        try {

            authHeader.put("x-profile", "v1n");
            SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
            // The header value takes the form client_id="<id>",secret_key="<key>", with both
            // values quoted and separated only by a comma.
            authHeader.put("Authorization", "client_id=\"" + appInfoClass.getGameClientId() + "\",secret_key=\"" + appInfoClass.getGameSecretKey() + "\"");

            authArgs.put("udid", deviceUtils.getUdid());
            if (SelvasUserInfoClass.getInstance().getExternalId() != null) {

                String idsGameId = SelvasUserInfoClass.getInstance().getIDSGameId();
                String idsSessionId = SelvasUserInfoClass.getInstance().getIDSSessionId();

                // validationIdsData is added only when both the IDS game id and the session id are
                // cached; if either is null the login still goes ahead with external_id alone.
                if (idsGameId != null && idsSessionId != null) {
                    JSONObject validationIdsData = new JSONObject();
                    validationIdsData.put("open_id", SelvasUserInfoClass.getInstance().getExternalId());
                    validationIdsData.put("game_id", idsGameId);
                    validationIdsData.put("sessionid", idsSessionId);
                    validationIdsData.put("market", SelvasAppInfoClass.getInstance().getStoreType());
                    authArgs.put("validationIdsData", validationIdsData);
                }

                authArgs.put("external_id", SelvasUserInfoClass.getInstance().getExternalId());
                authParam.put("object", Constants.ApiURL.LOGIN_URL);
            } else {
                // reset is true only on the first install of a wifi-only device with no cached
                // user id. For example, a first login on such a device sends true, but because
                // setIsFirstInstalled(false) runs after a successful login, later logins send
                // false.
                String userId = SelvasUserInfoClass.getInstance().getUserId();
                boolean notHasUserId = (userId == null || userId.isEmpty());
                boolean isFirstInstalled = appInfoClass.getIsFirstInstalled() && notHasUserId;

                authArgs.put("reset", deviceUtils.isWifiOnlyDevice() && isFirstInstalled);
                authParam.put("object", Constants.ApiURL.LOGINEX_URL);
            }

            authParam.put("method", "POST");
            authParam.put("argument", authArgs);
            authParam.put("header", authHeader);
            authParam.put("isAttachToken", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(authParam, new ResponseListener() {

            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                // Same rule as the registration step: any status other than 200 goes to
                // callbackRequestError and skips the body parsing.
                if (status != 200) {
                    Selvas.getInstance().callbackRequestError(status, response, listener);

                } else {
                    SelvasLog.d(TAG, "[deviceLogin] response status : "+status);
                    try {
                        JSONObject authResp = new JSONObject(response);
                        int error = authResp.optInt("error");
                        JSONObject resultMsg = authResp.optJSONObject("result");

                        if(1000 == error) {

                            // Passing null as the fallback lets a missing user_id be detected. In
                            // that case the listener gets errno 3000 with SelvasString 12, and no
                            // token or user state is stored.
                            String userId = resultMsg.optString("user_id", null);
                            if (userId == null) {
                                JSONObject ret = new JSONObject();
                                ret.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
                                listener.onError(status, 3000, ret);
                            } else {
                                // access defaults to false when the response leaves it out, so the
                                // user is marked internal only when the server sends it as true.
                                SelvasUserInfoClass.getInstance().setIsInternalUser(resultMsg.optBoolean("access", false));
                                String refresh_token = resultMsg.optString("refresh_token");
                                String access_token = resultMsg.optString("access_token");

                                // optString gives an empty string for a missing token, so a
                                // response without tokens overwrites the cached ones with empty
                                // values.
                                SelvasUserInfoClass.getInstance().setAccessToken(access_token);
                                SelvasUserInfoClass.getInstance().setRefreshToken(refresh_token);

                                String cachedUserId = SelvasUserInfoClass.getInstance().getUserId();
                                // This check must run before setUserid below, because it compares
                                // the previously cached id with the new one. A first login with no
                                // cached id keeps the channel and session.
                                if (cachedUserId != null && !cachedUserId.equals(userId)) {

                                    // 바뀐 UserID의 정보를 갖게 되었음으로 채널 정보는 다시 설정된다.
                                    SelvasStatisticsV2Custom.getInstance().setChannel(null);
                                    SelvasSessionHandler.getInstance().resetSession();
                                }

                                // The new user id is cached only after any needed channel and
                                // session reset, so statistics sent afterwards belong to this
                                // user.
                                SelvasUserInfoClass.getInstance().setUserid(userId);

                                boolean creation = resultMsg.optBoolean("creation");

                                // country
                                String country = resultMsg.optString("country");
                                // A missing country comes back from optString as an empty string,
                                // which this check skips, so the previously cached country stays
                                // in place.
                                if (country != null && country.length() > 0) {
                                    SelvasUserInfoClass.getInstance().setCountry(country);
                                }

                                // This object becomes the success result, and _login forwards it
                                // to the caller.
                                JSONObject returnObj = new JSONObject();
                                try {
                                    returnObj.put("result", SelvasString.getString(SelvasString.se_str_REQUEST_SUCCESS));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // creation decides which statistics are sent: funnel, register and
                                // session logs for a new account, or login and session logs for an
                                // existing one. Both sets use the request's elapsed time as
                                // their rtt value.
                                if (creation) {

                                    // When no UTM source is cached, the funnel log is sent with
                                    // the target "none".
                                    String funnelValue = SelvasUserInfoClass.getInstance().getUtmSource() == null ? "none" : SelvasUserInfoClass.getInstance().getUtmSource();

                                    try {
                                        SelvasStatisticsV2Log funnelLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.FUNNEL)
                                                .setTarget(funnelValue).build();
                                        SelvasStatisticsV2Log registLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.REGISTER)
                                                .setRtt(elapsedTime).build();
                                        SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION)
                                                .setTarget(SelvasStatisticsV2Log.getScreen()).build();

                                        SelvasStatisticsV2.getInstance().sendLog(funnelLog);
                                        SelvasStatisticsV2.getInstance().sendLog(registLog);
                                        SelvasStatisticsV2.getInstance().sendLog(sessionLog);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The new-account flag is set only on this branch; the
                                    // existing-account branch leaves it unchanged.
                                    SelvasUserInfoClass.getInstance().setIsNewAccount(true);
                                } else {

                                    try {
                                        SelvasStatisticsV2Log loginLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.LOGIN)
                                                .setRtt(elapsedTime).build();
                                        SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).setTarget(SelvasStatisticsV2Log.getScreen()).build();

                                        SelvasStatisticsV2.getInstance().sendLog(loginLog);
                                        SelvasStatisticsV2.getInstance().sendLog(sessionLog);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                // Cleared only after a successful login, so a failed attempt still
                                // counts as a first install on the next try.
                                SelvasAppInfoClass.getInstance().setIsFirstInstalled(false);

                                // Success is always reported with status 200 and errno 1000,
                                // whatever the server sent apart from the error field.
                                if (listener != null) {
                                    listener.onSuccess(200, 1000, returnObj);
                                }

                                // The XMPP connect starts after the listener has been notified, so
                                // it runs at the same time as the FCM and localUser steps started
                                // by _login.
                                boolean isEnabledChat = SelvasAppInfoClass.getInstance().isEnabledChat();
                                if (isEnabledChat) {
                                    SelvasXmppConnectManager.getInstance().connect(null);
                                }
                            }

                        } else {
                            // The error field is removed as in registerDeviceInfo, so the server's
                            // error value arrives only as the errno argument.
                            authResp.remove("error");
                            if (listener != null) listener.onError(status, error, authResp); // 요청중 오류발생. error 리턴
                        }
                    } catch (JSONException e) {
                        // A parse failure here, including one while building the user_id error
                        // result, is printed and reported through sendJsonExceptionCallback.
                        e.printStackTrace();
                        Selvas.getInstance().sendJsonExceptionCallback(listener);
                    }
                }
            }
        });
    }
}
