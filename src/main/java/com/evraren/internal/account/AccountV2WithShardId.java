/*
 * Logs a user into the hub server and turns the returned numeric user id into a shard-qualified id
 * before handing the result to the caller. _login gathers app, device, filter and optional
 * external-login data into nested JSON and posts it through RequestHandler. In the asynchronous
 * reply it stores tokens and profile fields in the shared SelvasUserInfoClass singleton, sends
 * statistics logs and calls the listener. After that it starts FCM registration, the chat
 * connection and checkRecommendCode. The two shard helpers append the shard id as four trailing
 * decimal digits, one as a string and one as a long, and getCurrentLocale only feeds a debug log.
 */
package com.evraren.internal.account;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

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
import com.evraren.internal.util.OperatorData;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** @hide */
public class AccountV2WithShardId extends Account{
    /**
     * Single shared instance, created lazily by getInstance on the first call and reused for every
     * later call; the private constructor keeps other code from creating more.
     */
    private static AccountV2WithShardId sInstance = null;

    public static AccountV2WithShardId getInstance() {

        if (sInstance == null) {
            sInstance = new AccountV2WithShardId();
        }

        return sInstance;
    }

    private AccountV2WithShardId() {
    }

    /**
     * Builds the login request and handles its reply. A non-null activationCode chooses the
     * pre-registration endpoint only when no external id is cached, and it also suppresses the
     * funnel log and the new-account flag when the reply is handled.
     */
    @Override
    protected void _login(Activity activity, final Selvas.SelvasResponseListener listener, final String activationCode) {
        try {

            final Context context = InternalContext.getInstance().getApplicationContext();

            // paramsObj is the envelope RequestHandler reads (object, argument, method,
            // isAttachToken); argsObj becomes its argument and holds the nested gameInfo,
            // deviceInfo, filterInfo and optional loginInfo and idsInfo blocks.
            JSONObject paramsObj = new JSONObject();
            JSONObject argsObj = new JSONObject();
            JSONObject gameInfo = new JSONObject();
            JSONObject loginInfo = new JSONObject();
            JSONObject deviceInfo = new JSONObject();
            JSONObject idsInfo = new JSONObject();

            JSONObject filterInfo = new JSONObject();

            SelvasAppInfoClass selvasAppInfoInstance = SelvasAppInfoClass.getInstance();

            gameInfo.put("client_id", selvasAppInfoInstance.getGameClientId());
            gameInfo.put("secret_key", selvasAppInfoInstance.getGameSecretKey());
            gameInfo.put("package_name", context.getPackageName());
            gameInfo.put("app_ver", selvasAppInfoInstance.getAppVersion());
            gameInfo.put("hub_ver", "3.3.2.0001");
            gameInfo.put("market", selvasAppInfoInstance.getStoreType());


            argsObj.put("gameInfo", gameInfo);

            //deviceInfo
            DeviceUtils deviceUtilsInstance = DeviceUtils.getInstance();
            deviceInfo.put("udid", deviceUtilsInstance.getUdid()); //udid
            deviceInfo.put("device_model", deviceUtilsInstance.getDevice_model());
            deviceInfo.put("os_name", deviceUtilsInstance.getOs());
            deviceInfo.put("os_version", deviceUtilsInstance.getAndroidVersion());
            deviceInfo.put("android_id", deviceUtilsInstance.getAndroidId());
            deviceInfo.put("adid", deviceUtilsInstance.getAdid());

            SelvasUserInfoClass userInfoInstance = SelvasUserInfoClass.getInstance();
            deviceInfo.put("country", userInfoInstance.getCountry());
            deviceInfo.put("language", userInfoInstance.getInternalLanguage());

            // mccCode is added only when an operator pair can be read, so the key may be absent
            // from deviceInfo.
            OperatorData mccCodePair = DeviceUtils.getMccCode(context);
            if (mccCodePair != null) {
                deviceInfo.put("mccCode", mccCodePair.getMcc());
            }

            argsObj.put("deviceInfo", deviceInfo);

            // filterInfo
            filterInfo.put("user_referrer", userInfoInstance.getUtmSource());
            filterInfo.put("device_screen", deviceUtilsInstance.getDisplayInfo());
            filterInfo.put("device_cpu", deviceUtilsInstance.getMaxFreq());
            filterInfo.put("device_memory", deviceUtilsInstance.getTotalMem());
            filterInfo.put("device_core", deviceUtilsInstance.getCpuCores());
            filterInfo.put("device_network", deviceUtilsInstance.checkNetworkStatus());
            filterInfo.put("session_id", SelvasSessionHandler.getInstance().getSessionId());
            argsObj.put("filterInfo", filterInfo);

            // loginInfo
            if (userInfoInstance.getExternalId() != null) {
                // A cached external id takes precedence: the request goes to LOGINEX_URL_2 with
                // loginInfo even if an activation code was passed, so the code is not sent on this
                // path.
                loginInfo.put("id", userInfoInstance.getExternalId()); // 외부 진입 로그인 아이디 String
                loginInfo.put("type", userInfoInstance.getExternalType()); // 계정 Type String

                argsObj.put("loginInfo", loginInfo);

                // idsInfo reuses the external id as open_id and is attached only when an IDS
                // session id is also cached.
                if (userInfoInstance.getIDSSessionId() != null) {
                    idsInfo.put("game_id", userInfoInstance.getIDSGameId());
                    idsInfo.put("open_id", userInfoInstance.getExternalId());
                    idsInfo.put("sessionid", userInfoInstance.getIDSSessionId());
                    idsInfo.put("market", selvasAppInfoInstance.getStoreType());

                    argsObj.put("idsInfo", idsInfo);
                }

                paramsObj.put("object", Constants.ApiURL.LOGINEX_URL_2);
            } else {
                if (activationCode == null) { // 일반 로그인
                    paramsObj.put("object", Constants.ApiURL.LOGINEX_URL_2);
                } else { // 사전등록 로그인
                    argsObj.put("activation_code", activationCode);
                    paramsObj.put("object", Constants.ApiURL.LOGINEX_URL_2_CODE);
                }
            }

            paramsObj.put("argument", argsObj);
            paramsObj.put("method", "POST");
            paramsObj.put("isAttachToken", false);

            RequestHandler.getInstance().request(paramsObj, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int statusCode, String responseString) {

                    // Any non-200 status is handed to callbackRequestError without parsing the
                    // body; the server's own error code is read only from a 200 reply.
                    if (statusCode != HttpURLConnection.HTTP_OK) {

                        Selvas.getInstance().callbackRequestError(statusCode, responseString, listener);

                    } else {

                        try {
                            JSONObject responseMessage = new JSONObject(responseString);

                            // getInt throws when the error field is missing or not numeric;
                            // control then moves to the catch below and the listener gets the JSON
                            // exception callback.
                            int errorCode = responseMessage.getInt("error");

                            // 에러 필드 제거
                            responseMessage.remove("error");

                            // 1000 is the success code; any other value is passed to onError
                            // unchanged, together with the remaining response fields.
                            if (1000 == errorCode) {

                                // responseMessage -> result
                                JSONObject resultMessage = responseMessage.getJSONObject("result");
                                // resultMessage is the same object held inside responseMessage, so
                                // the user_id rewrites below are what the listener later receives
                                // in onSuccess.
                                String getUserId = resultMessage.getString("user_id");

                                if (getUserId != null && !getUserId.isEmpty()) {
                                    // A missing shard_id is treated as 0, which still yields four
                                    // trailing zeros, e.g. user "42" becomes "420000".
                                    int shardId = resultMessage.optInt("shard_id", 0);

                                    String userIdStr = getUserIdWithShardId(getUserId, shardId);

                                    // user_id 변경
                                    resultMessage.put("user_id", userIdStr);
                                    // user_id2 carries the same value as a long; if user_id is not
                                    // a decimal number, parseLong throws and the outer catch
                                    // reports a JSON exception instead of success.
                                    resultMessage.put("user_id2", getLongUserIdWithShardId(getUserId, shardId));

                                    // The comparison must run before setUserid overwrites the
                                    // cache, and it compares against the raw server id, not the
                                    // shard-qualified string, because only the raw id is stored.
                                    String cachedUserIdStr = userInfoInstance.getUserId();
                                    if (cachedUserIdStr != null && !cachedUserIdStr.equals(getUserId)) {
                                        // 캐싱된 유저 아이디와 다를 때 캐싱 값을 리셋한다.
                                        SelvasStatisticsV2Custom.getInstance().setChannel(null);
                                        SelvasSessionHandler.getInstance().resetSession();
                                        EvraRenFCMManager.getInstance().deleteFCMInstance();
                                    }

                                    userInfoInstance.setUserid(getUserId); // 결과값 중 user_id만 저장한다.
                                    userInfoInstance.setIsInternalUser(resultMessage.optBoolean("access", false)); // Selvas 내부자 여부
                                    // Both tokens are required: getString throws when either one
                                    // is absent, and control moves to the catch below.
                                    userInfoInstance.setAccessToken(resultMessage.getString("access_token")); // 셀바스로 부터 받은 accessToken 저장
                                    userInfoInstance.setRefreshToken(resultMessage.getString("refresh_token")); // 셀바스로 부터 받은 refreshToken 저장

                                    // optString returns an empty string for a missing country, so
                                    // the length check keeps the cached country in that case.
                                    String getCountryStr = resultMessage.optString("country");
                                    if (getCountryStr != null && getCountryStr.length() > 0)
                                        userInfoInstance.setCountry(getCountryStr);

                                    // 닉네임, 성별, 나이
                                    userInfoInstance.setUserNick(resultMessage.optString("nick_name", null));
                                    userInfoInstance.setUserGender(resultMessage.optString("gender", null));
                                    // -1 is stored when age is absent; level below uses the same
                                    // default.
                                    userInfoInstance.setUserAge(resultMessage.optInt("age", -1));

                                    // 레벨
                                    userInfoInstance.setLevel(resultMessage.optInt("level", -1));

                                    // 사전 등록 로그인이 아닐 때에만 funnel, session을 기록한다.
                                    if (activationCode == null) {
                                        // The branches differ only in the logs they send. A newly
                                        // created account gets a funnel log (utm source, or
                                        // "none") plus a session log, and the new-account flag is
                                        // set. Existing accounts and activation-code logins get
                                        // only the session log.
                                        boolean creation = resultMessage.optBoolean("creation", false);
                                        // 계정 생성 시 user > funnel, session > session
                                        if (creation) {
                                            String funnelValue;
                                            if (userInfoInstance.getUtmSource() == null)
                                                funnelValue = "none";
                                            else
                                                funnelValue = userInfoInstance.getUtmSource();

                                            // If building either log fails, both sends are
                                            // skipped, but setIsNewAccount below still runs.
                                            try {
                                                SelvasStatisticsV2Log funnelLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.FUNNEL).setTarget(funnelValue).build();
                                                SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).setTarget(SelvasStatisticsV2Log.getScreen()).build();
                                                SelvasStatisticsV2.getInstance().sendLog(funnelLog);
                                                SelvasStatisticsV2.getInstance().sendLog(sessionLog);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            userInfoInstance.setIsNewAccount(true);
                                        } else {
                                            try {
                                                SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).setTarget(SelvasStatisticsV2Log.getScreen()).build();
                                                SelvasStatisticsV2.getInstance().sendLog(sessionLog);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        try {
                                            SelvasStatisticsV2Log statisticsV2Log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).setTarget(SelvasStatisticsV2Log.getScreen()).build();
                                            SelvasStatisticsV2.getInstance().sendLog(statisticsV2Log);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The RTT log is sent on every successful login with the
                                    // request's elapsed time; it sits outside the try blocks, so a
                                    // JSONException from it falls to the outer catch before the
                                    // listener is called.
                                    SelvasStatisticsV2Log statisticsV2Log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Misc.RTT).setTarget("login").setValue(elapsedTime).build();
                                    SelvasStatisticsV2.getInstance().sendLog(statisticsV2Log);

                                    // Cleared only after a successful login, so a failed attempt
                                    // leaves the first-install state as it was.
                                    selvasAppInfoInstance.setIsFirstInstalled(false);

                                    // onSuccess fires before FCM registration, the chat connection
                                    // and checkRecommendCode, so the caller's handler runs before
                                    // those follow-up steps start.
                                    if (listener != null) listener.onSuccess(statusCode, 1000, responseMessage);

                                    // FCM registration is skipped entirely when isFunPlus reports
                                    // true.
                                    if (!selvasAppInfoInstance.isFunPlus())
                                        EvraRenFCMManager.getInstance().registerFCMToken(InternalContext.getInstance().getApplicationContext());

                                    // 게임 챗 설정이 되었으면 자동연결
                                    if (selvasAppInfoInstance.isEnabledChat()) {
                                        // connect is called with null, and only when chat is
                                        // enabled for the app.
                                        SelvasXmppConnectManager.getInstance().connect(null);
                                    }

                                    checkRecommendCode();

                                } else {
                                    // user_id 가 없는 경우 예외처리
                                    JSONObject json = new JSONObject();
                                    // A present but empty user_id is answered with error code 3000
                                    // and message 12 from SelvasString; tokens and profile fields
                                    // are not stored on this path.
                                    json.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));

                                    if (listener != null) listener.onError(statusCode, 3000, json);
                                }
                            } else {
                                if (listener != null) listener.onError(statusCode, errorCode, responseMessage);
                            }

                        } catch (Exception e) {
                            // Any exception while handling a 200 reply is reported the same way as
                            // a malformed JSON body. This covers parse errors, missing required
                            // keys and failures in the follow-up steps.
                            Selvas.getInstance().sendJsonExceptionCallback(listener);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            // Only failures while building the request reach here; errors in the reply are handled
            // inside the listener.
            Selvas.getInstance().sendJsonExceptionCallback(listener);
        }
    }

    /**
     * Appends the shard id zero-padded to four digits: user "12345" with shard 7 gives
     * "123450007". Locale.ROOT keeps the padding in ASCII digits whatever the device locale is.
     */
    private String getUserIdWithShardId(String userId, int shardId) {
        String s = userId + String.format(Locale.ROOT, "%04d", shardId);
        try {
            // The parse result is discarded; it only checks that the joined string is numeric. On
            // failure a DEBUG event with the inputs and the current locale is logged, and the
            // string is still returned unchanged.
            Long.parseLong(s);
        } catch (Exception e) {
            try {
                SelvasStatisticsV2Log statisticsV2Log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT).setAction("sh_userlog").setTarget("DEBUG").setValue("s: " + s + ", userId: " + userId + ", shardId: " + shardId + ", locale: " + getCurrentLocale()).build();
                SelvasStatisticsV2.getInstance().sendLog(statisticsV2Log);
            } catch (JSONException e2) {
                // logging failure is ignored
            }
        }
        return s;
    }

    // long 타입 user id (user id * 10000 + shard id)
    private long getLongUserIdWithShardId(String userId, int shardId) throws Exception {
        return Long.parseLong(userId) * 10000 + shardId;
    }

    private Locale getCurrentLocale() {
        Context context = InternalContext.getInstance().getApplicationContext();
        Locale locale = null;

        // API 24 added the locale list, whose first entry is the primary locale; older releases
        // expose only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        return locale;
    }
}
