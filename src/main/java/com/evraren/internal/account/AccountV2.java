/*
 * Performs the login flow for the AccountV2 singleton by building JSON request descriptors,
 * sending them through RequestHandler and reacting to the asynchronous responses. _login is the
 * entry point. With no external id set, it first asks the server about a previous guest account
 * for this device, and the returned error code decides whether it logs in directly or shows a
 * dialog. Each dialog button sends an update request, with reset false or true, before the login
 * proceeds. __login builds the payload from app, device, user and session state, stores the
 * returned user data in SelvasUserInfoClass, sends statistics logs, registers for push, optionally
 * connects chat and finally calls checkRecommendCode. Every failure is reported through the
 * caller's SelvasResponseListener.
 */
package com.evraren.internal.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represent Selvas account.
 * It initiate {@link com.evraren.internal.account.AccountV2} and manage logic for login.
 *
 */
public class AccountV2 extends Account {
    /**
     * The single shared instance, created lazily on the first getInstance call and null until
     * then.
     */
    private static AccountV2 sInstance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private AccountV2() {}

    /**
     * Create or Get instance of AccountV2.<br>
     *
     * If created instance exists, return created instance instead of creating new instance.<br>
     *
     * @return Return instance of Account as AccountV2.
     */
    public static AccountV2 getInstance() {
        // Only the first call creates the object; every later call returns that same instance.
        if (sInstance == null) {
            sInstance = new AccountV2();
        }
        return sInstance;
    }

    /**
     * Sends a POST to the update URL that identifies this device by client id, android id, serial
     * and udid, with reset taken from the dialog button chosen in _login. When the response
     * carries error 1000, it continues into __login with the same activation code, so the server
     * applies the guest-account choice before the login request is built. Any other error code
     * goes to the listener together with the remaining response fields.
     */
    private void updatePreveGuestAccount(final Selvas.SelvasResponseListener listener,
                                         boolean reset,
                                         final String activationCode) {
        try {
            DeviceUtils deviceUtils = DeviceUtils.getInstance();

            // args holds the device identity fields, and request wraps them with the endpoint,
            // HTTP method and token flag in the descriptor shape that RequestHandler.request
            // takes.
            JSONObject args = new JSONObject();
            JSONObject request = new JSONObject();

            args.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
            args.put("android_id", deviceUtils.getAndroidId());
            args.put("serial_key", deviceUtils.getSerial());
            args.put("udid", deviceUtils.getUdid());
            args.put("reset", reset);
            args.put("type", "guest");

            request.put("object", Constants.ApiURL.UPDATE_LOGINEX_2_URL);
            request.put("method", "POST");
            request.put("argument", args);
            // isAttachToken is false for every request built in this class.
            request.put("isAttachToken", false);

            RequestHandler.getInstance().request(request, new ResponseListener() {
                @Override
                public void onResponse(String responseTime, String requestId, int responseCode, String msg) {
                    // A non-200 HTTP status goes to callbackRequestError, and the body is never
                    // parsed.
                    if (responseCode != 200) {
                        Selvas.getInstance().callbackRequestError(responseCode, msg, listener);
                    } else {
                        try {
                            JSONObject response = new JSONObject(msg);

                            // remove both returns the error value and drops the key, so a response
                            // forwarded to onError holds only the other fields; the cast expects
                            // the value to have been parsed as an Integer.
                            int error = (Integer) response.remove("error");
                            if (error == 1000) {
                                __login(listener, activationCode);
                            } else {
                                listener.onError(responseCode, error, response);
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON is reported through
                            // sendJsonExceptionCallback rather than onError.
                            Selvas.getInstance().sendJsonExceptionCallback(listener);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // If building the request throws, the exception is only printed and the listener is
            // never called.
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET to the check URL with the same identity fields as updatePreveGuestAccount, but
     * without reset. The raw response goes unchanged to the caller's ResponseListener, which in
     * _login interprets the error code.
     */
    private void checkPrevGuestAccount(final ResponseListener listener) {
        try {
            DeviceUtils deviceUtils = DeviceUtils.getInstance();

            JSONObject args = new JSONObject();
            JSONObject request = new JSONObject();

            args.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
            args.put("android_id", deviceUtils.getAndroidId());
            args.put("serial_key", deviceUtils.getSerial());
            args.put("udid", deviceUtils.getUdid());
            args.put("type", "guest");

            request.put("object", Constants.ApiURL.CHECK_LOGINEX_2_URL);
            request.put("method", "GET");
            request.put("argument", args);
            request.put("isAttachToken", false);

            RequestHandler.getInstance().request(request, listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and sends the login request. gameInfo, deviceInfo and filterInfo are always included.
     * With an external id set, loginInfo (plus idsInfo when an IDS session id exists) is added and
     * the request goes to LOGINEX_URL_2. With no external id and a null code, the same URL is used
     * with device data only. Otherwise activation_code is added and LOGINEX_URL_2_CODE is used.
     * The response handler reuses code to choose which statistics logs to send.
     */
    private void __login(final Selvas.SelvasResponseListener listener, final String code) {
        try {
            // The application context supplies the package name sent in gameInfo.
            Context app = InternalContext.getInstance().getApplicationContext();
            JSONObject request = new JSONObject();
            JSONObject argument = new JSONObject();
            JSONObject gameInfo = new JSONObject();
            JSONObject loginInfo = new JSONObject();
            JSONObject deviceInfo = new JSONObject();
            JSONObject idsInfo = new JSONObject();
            JSONObject filterInfo = new JSONObject();

            final SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
            gameInfo.put("client_id", appInfo.getGameClientId());
            gameInfo.put("secret_key", appInfo.getGameSecretKey());
            gameInfo.put("package_name", app.getPackageName());
            gameInfo.put("app_ver", appInfo.getAppVersion());
            // hub_ver is a fixed literal rather than a value read from appInfo.
            gameInfo.put("hub_ver", "3.3.2.0001");
            gameInfo.put("market", appInfo.getStoreType());
            argument.put("gameInfo", gameInfo);

            DeviceUtils deviceUtils = DeviceUtils.getInstance();
            deviceInfo.put("udid", deviceUtils.getUdid());
            deviceInfo.put("device_model", deviceUtils.getDevice_model());
            deviceInfo.put("os_name", deviceUtils.getOs());
            deviceInfo.put("os_version", deviceUtils.getAndroidVersion());
            deviceInfo.put("android_id", deviceUtils.getAndroidId());
            deviceInfo.put("serial_key", deviceUtils.getSerial());
            deviceInfo.put("adid", deviceUtils.getAdid());
            final SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
            deviceInfo.put("country", userInfo.getCountry());
            deviceInfo.put("language", userInfo.getInternalLanguage());
            argument.put("deviceInfo", deviceInfo);

            // filterInfo carries the UTM referrer, screen, CPU, memory, core and network details,
            // plus the current session id from SelvasSessionHandler.
            filterInfo.put("user_referrer", userInfo.getUtmSource());
            filterInfo.put("device_screen", deviceUtils.getDisplayInfo());
            filterInfo.put("device_cpu", deviceUtils.getMaxFreq());
            filterInfo.put("device_memory", deviceUtils.getTotalMem());
            filterInfo.put("device_core", deviceUtils.getCpuCores());
            filterInfo.put("device_network", deviceUtils.checkNetworkStatus());
            filterInfo.put("session_id", SelvasSessionHandler.getInstance().getSessionId());
            argument.put("filterInfo", filterInfo);

            // An external id takes priority over the activation code: when it is set, code plays
            // no part in choosing the endpoint or building the payload.
            if (userInfo.getExternalId() != null) {
                loginInfo.put("id", userInfo.getExternalId());
                loginInfo.put("type", userInfo.getExternalType());
                argument.put("loginInfo", loginInfo);

                // idsInfo is added only when an IDS session id exists, and it reuses the external
                // id as open_id.
                if(userInfo.getIDSSessionId() != null) {
                    idsInfo.put("game_id", userInfo.getIDSGameId());
                    idsInfo.put("open_id", userInfo.getExternalId());
                    idsInfo.put("sessionid", userInfo.getIDSSessionId());
                    idsInfo.put("market", appInfo.getStoreType());
                    argument.put("idsInfo", idsInfo);
                }
                request.put("object", Constants.ApiURL.LOGINEX_URL_2);
            } else if (code == null) {
                request.put("object", Constants.ApiURL.LOGINEX_URL_2);
            } else {
                argument.put("activation_code", code);
                request.put("object", Constants.ApiURL.LOGINEX_URL_2_CODE);
            }
            request.put("argument", argument);
            request.put("method", "POST");
            request.put("isAttachToken", false);

            RequestHandler.getInstance().request(request, new ResponseListener() {
                @Override
                public void onResponse(String responseTime, String requestId, int responseCode, String msg) {
                    if (responseCode != 200) {
                        Selvas.getInstance().callbackRequestError(responseCode, msg, listener);
                    } else {
                        try {
                            JSONObject response = new JSONObject(msg);
                            JSONObject result;
                            JSONObject callbackMessage;

                            // error is read with getInt and then removed, so a missing or
                            // non-numeric value throws into the catch below.
                            int error = response.getInt("error");
                            response.remove("error");

                            if (1000 == error) {
                                result = response.getJSONObject("result");
                                String userid = result.getString("user_id");
                                // An empty user_id is not stored; it is reported to onError with
                                // code 3000 and a SelvasString message, even though the HTTP call
                                // succeeded.
                                if (userid == null || userid.isEmpty()) {
                                    callbackMessage = new JSONObject();
                                    callbackMessage.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
                                    if (listener != null) listener.onError(responseCode, 3000, callbackMessage);
                                } else {
                                    // When a different user was stored before, the statistics
                                    // channel, session and FCM instance are reset before the new
                                    // id is saved. For example, old "a" and new "b" triggers the
                                    // reset, while an old null (first login) or the same id leaves
                                    // them untouched.
                                    String old = userInfo.getUserId();
                                    if (old != null && !old.equals(userid)) {
                                        SelvasStatisticsV2Custom.getInstance().setChannel(null);
                                        SelvasSessionHandler.getInstance().resetSession();
                                        EvraRenFCMManager.getInstance().deleteFCMInstance();
                                    }
                                    userInfo.setUserid(userid);
                                    userInfo.setIsInternalUser(result.optBoolean("access", false));
                                    // access_token and refresh_token are required, because
                                    // getString throws when either is absent and control lands in
                                    // the catch below. The later fields use opt defaults instead.
                                    userInfo.setAccessToken(result.getString("access_token"));
                                    userInfo.setRefreshToken(result.getString("refresh_token"));
                                    // optString yields an empty string when the key is absent, so
                                    // the stored country is replaced only by a non-empty server
                                    // value.
                                    String country = result.optString("country");
                                    if (country != null && country.length() > 0) {
                                        userInfo.setCountry(country);
                                    }
                                    userInfo.setUserNick(result.optString("nick_name", null));
                                    userInfo.setUserGender(result.optString("gender", null));
                                    // Age and level fall back to -1 when the server omits them.
                                    userInfo.setUserAge(result.optInt("age", -1));
                                    userInfo.setLevel(result.optInt("level", -1));

                                    // Without an activation code and with creation true, a FUNNEL
                                    // log targeted at the UTM source (or "none") and a SESSION log
                                    // are sent, and the account is marked new. Every other case
                                    // sends only the SESSION log.
                                    if (code == null) {
                                        boolean creation = result.optBoolean("creation", false);
                                        if (creation) {
                                            SelvasStatisticsV2Log log;
                                            String user_referer = "none";
                                            if (userInfo.getUtmSource() != null) {
                                                user_referer = userInfo.getUtmSource();
                                            }
                                            try {
                                                // Both logs are built before either is sent, so a
                                                // failure while building sends neither, yet
                                                // setIsNewAccount still runs.
                                                log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.FUNNEL).setTarget(user_referer).build();
                                                SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).setTarget(SelvasStatisticsV2Log.getScreen()).build();
                                                SelvasStatisticsV2.getInstance().sendLog(log);
                                                SelvasStatisticsV2.getInstance().sendLog(sessionLog);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            userInfo.setIsNewAccount(true);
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
                                            SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).setTarget(SelvasStatisticsV2Log.getScreen()).build();
                                            SelvasStatisticsV2.getInstance().sendLog(sessionLog);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The RTT log records the responseTime passed in by
                                    // RequestHandler under the target "login". A JSONException
                                    // here is not caught locally and reaches the outer catch after
                                    // the user data has already been stored.
                                    SelvasStatisticsV2Log rttLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Misc.RTT).setTarget("login").setValue(responseTime).build();
                                    SelvasStatisticsV2.getInstance().sendLog(rttLog);

                                    // Cleared on every successful login.
                                    appInfo.setIsFirstInstalled(false);
                                    if (listener != null) {
                                        // The success callback receives the response without its
                                        // error key, and it runs before push registration, the
                                        // chat connect and checkRecommendCode.
                                        listener.onSuccess(responseCode, 1000, response);
                                    }

                                    EvraRenFCMManager.getInstance().registerFCMToken(InternalContext.getInstance().getApplicationContext());
                                    // Chat connects only when appInfo has it enabled.
                                    if(appInfo.isEnabledChat()) {
                                        SelvasXmppConnectManager.getInstance().connect(null);
                                    }
                                    checkRecommendCode();
                                }
                            } else {
                                if (listener != null) {
                                    // Any error code other than 1000 is forwarded with the
                                    // response minus its error field.
                                    listener.onError(responseCode, error, response);
                                }
                            }
                        } catch (Exception e) {
                            // This catch also covers exceptions thrown by onSuccess and by the
                            // steps after it, and all of them are reported as a JSON exception
                            // callback.
                            Selvas.getInstance().sendJsonExceptionCallback(listener);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            // A failure while building the payload is reported to the listener here, whereas the
            // two other request builders only print it.
            Selvas.getInstance().sendJsonExceptionCallback(listener);
        }
    }

    /**
     * Devices without an external id go through the previous-guest check first, while the others
     * go straight to __login.
     */
    @Override
    protected void _login(final Activity activity, final Selvas.SelvasResponseListener listener, final String code) {
        if (SelvasUserInfoClass.getInstance().getExternalId() == null) {
            checkPrevGuestAccount(new ResponseListener() {
                @Override
                public void onResponse(String responseTime, String requestId, int responseCode, String msg) {
                    if (responseCode != 200) {
                        Selvas.getInstance().callbackRequestError(responseCode, msg, listener);
                    } else {
                        try {
                            JSONObject response = new JSONObject(msg);
                            int error = (Integer) response.remove("error");
                            // Error codes 1000 and 5100 both log in at once, 5101 asks the user
                            // through a dialog, and any other code goes to onError.
                            if (error == 1000
                                    || error == 5100) {
                                __login(listener, code);
                            } else if (error == 5101) {
                                // runOnUiThread posts the dialog to the activity's UI thread,
                                // where Android dialogs must be created and shown.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // setCancelable(false) means the dialog can only close
                                        // through a button. Positive calls updatePreveGuestAccount
                                        // with reset false and negative with reset true, and both
                                        // continue into __login when that update returns error
                                        // 1000.
                                        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setCancelable(false)
                                                .setMessage(SelvasString.getString(SelvasString.se_str_PREV_ACCOUNT_CONTENT))
                                                .setPositiveButton(SelvasString.getString(SelvasString.se_str_USE_PREV_ACCOUNT), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        updatePreveGuestAccount(listener, false, code);
                                                    }
                                                })
                                                .setNegativeButton(SelvasString.getString(SelvasString.se_str_CREATE_NEW_ACCOUNT), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        updatePreveGuestAccount(listener, true, code);
                                                    }
                                                }).create().show();
                                    }
                                });
                            } else {
                                listener.onError(responseCode, error, response);
                            }
                        } catch (Exception e) {
                            Selvas.getInstance().sendJsonExceptionCallback(listener);
                        }
                    }
                }
            });
        } else {
            // With an external id set, no previous-guest check is made.
            __login(listener, code);
        }
    }
}
