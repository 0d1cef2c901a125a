/*
 * Exposes static entry points that the Unity side calls to drive the Selvas SDK, and sends every
 * asynchronous result back to Unity with UnitySendMessage. initialize must run first. It stores
 * the main receiver name in mCallback and the SDK instance in mSelvas, and nearly every other
 * method checks mSelvas before doing anything. A typical call is posted to the activity's UI
 * thread and handed to mSelvas with a SelvasResponseListener. The reply has its status code added
 * by setSelvasStatus and goes to Unity as a JSON string, addressed to one of three receivers:
 * mCallback, mIABCallback set by IABInit, or mChattingCallback set by registerChattingCallback.
 */
package com.evraren.unity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.Selvas.HTTP_METHOD;
import com.evraren.api.Selvas.SNS_TYPE;
import com.evraren.api.Selvas.STORE_TYPE;
import com.evraren.api.Selvas.SelvasChatListener;
import com.evraren.api.Selvas.SelvasGameHelperListener;
import com.evraren.api.Selvas.SelvasNewChatListener;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasManager;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.push.SelvasDateTimeClass;
import com.evraren.internal.push.SelvasNotiOption;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.OperatorData;
import com.evraren.internal.util.SelvasLog;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SkuDetails;
import com.evraren.referrer.FunnelReferrer;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every call from Unity shares one Selvas instance and the same receiver
 * names until initialize, IABInit or registerChattingCallback overwrite them.
 */
public class EvraRenBridge {

    private static final String TAG = "EvraRenBridge";
    /**
     * Assigned only in initialize, from SelvasManager.getSelvas, and null until then. Every "SDK
     * not initialized" guard in this class tests this field, and a second initialize replaces the
     * instance.
     */
    private static Selvas mSelvas;
    /**
     * Name of the Unity GameObject that receives general results such as login, web API, social
     * and push messages. initialize writes it before the SDK is started, so the Play Games
     * listener and the initialize callbacks already have a target.
     */
    private static String mCallback;
    /**
     * Receiver for chat events from enterRoom, leaveRoom and registerNewMessageHandler; it is null
     * until registerChattingCallback stores a name.
     */
    private static String mChattingCallback;
    /**
     * Receiver for billing results; assigned in IABInit before SelvasIabInit runs, so the init
     * reply and all later purchase, consume and inventory replies go to the same object.
     */
    private static String mIABCallback;
    /**
     * Buffers setEnabled calls so they can be replayed once mSelvas exists. initialize reads only
     * the "timelinechat" entry, expects a Boolean there, and then clears the whole map, so any
     * other key is discarded.
     */
    private static HashMap<String, Object> mSettingHash = new HashMap<String, Object>();

    /**
     * Room name put into chat payloads when the caller passed a null roomName, so every room_name
     * value built in the chat handlers is non-null and Unity can key its rooms on it.
     */
    private static final String PUBLIC_CHATTING_ROOM_NAME = "public_room_key_for_selavs_cahtting_room";

    /**
     * Forwards straight to SelvasManager and does not touch mSelvas, so it does not depend on
     * initialize having run.
     */
    public static void setHubUrl(final String hubUrl) {
        SelvasManager.setHubURL(hubUrl);
    }

    /**
     * Like setHubUrl, it works at the statistics-module level with no mSelvas check.
     */
    public static void setHubStatUrl(final String statUrl) {
        SelvasStatisticsV2.setHubStatUrl(statUrl);
    }

    /**
     * Has no null guard, unlike most entry points, so it needs initialize to have set mSelvas
     * first.
     */
    public static void setPushId(final String pushID) {
        mSelvas.setPushId(pushID);
    }

    /**
     * Reads the music stream volume from AudioManager on the caller's thread and returns it as a
     * fraction of the stream's maximum.
     */
    public static float getMusicVolumeRatio() {
        SelvasLog.d(TAG, "[getMusicVolumeRatio]");
        AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);

        float cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Both operands are floats, so the result keeps its fraction; for example a volume of 7
        // with a maximum of 15 gives about 0.467, where integer division would give 0.
        float ratio = cur / max;

        SelvasLog.d(TAG, "[getMusicVolumeRatio] ratio : " + ratio);
        return ratio;

    }

    /**
     * Gives other Java code the shared instance; it is null before initialize.
     */
    public static Selvas getSelvas() {
        return mSelvas;
    }


    /**
     * Kept only so existing callers still link; the argument is ignored.
     */
    @Deprecated
    public static void setGCMProjectId(String name) {
        // deprecated
    }

    /**
     * True once an activity exists and initialize has stored a receiver name. It does not report
     * whether the asynchronous SDK initialize has finished or succeeded.
     */
    public static boolean isConnectedToGameObject() {
        return UnityPlayer.currentActivity != null && mCallback != null;
    }

    /**
     * Device identifiers come from DeviceUtils directly and do not need initialize.
     */
    public static String getGAId() {
        return DeviceUtils.getInstance().getAdid();
    }

    public static String getAndroidId() {
        return DeviceUtils.getInstance().getAndroidId();
    }

    /**
     * Uses the application context of the current activity, so an activity must exist when this is
     * called.
     */
    public static String getMACAddress() {
        return DeviceUtils.getInstance().getMACAddress(UnityPlayer.currentActivity.getApplicationContext());
    }

    public static String getMCCCode() {
        OperatorData operatorData = DeviceUtils.getMccCode(UnityPlayer.currentActivity.getApplicationContext());

        // DeviceUtils may return no operator data, in which case the caller gets null rather than
        // an empty string.
        return operatorData == null ? null : operatorData.getMcc();
    }

    public static String getDeviceCountry() {
        // Like getMCCCode it reads from the current activity's application context and does not go
        // through mSelvas.
        return DeviceUtils.getDeviceCoutnry(UnityPlayer.currentActivity.getApplicationContext());
    }

    /**
     * Hands a push payload to Unity's onAndroidPushMessage on the UI thread. If initialize has not
     * stored a receiver, the message is dropped without a log.
     */
    public static void sendPushMessage(final String msg) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tested inside the Runnable, so what counts is mCallback as it is when the UI
                // thread runs the task, not when the push arrived.
                if (mCallback != null) {
                    UnityPlayer.UnitySendMessage(mCallback, "onAndroidPushMessage", msg);
                }
            }
        });
    }


    /**
     * Sets the API domain on SelvasManager; since it does not use mSelvas it can run before
     * initialize.
     */
    public static void setApiDomain(final String domain) {
        SelvasManager.setApiDomainName(domain);
    }

    /**
     * Older signature without a store argument; it fixes the store to "GOOGLE" and delegates,
     * passing the Play Games flag through unchanged.
     */
    @Deprecated
    public static void initialize(final String gameObj, final String clientId, final String secretKey, final String appVersion, final boolean agreed, final boolean isReigsterPlayGamesCallback) {
        initialize(gameObj, clientId, secretKey, "GOOGLE", appVersion, agreed, isReigsterPlayGamesCallback);
    }

    /**
     * Binds the SDK to the current activity and reports the outcome to gameObj. Order matters:
     * mCallback is set first, then mSelvas is obtained, the optional Play Games listener is
     * registered, buffered settings are applied, and only then is the asynchronous SDK initialize
     * posted to the UI thread. Unity finally gets onInitialize with an empty string, or
     * onFailedToInitialize with the SDK's JSON.
     */
    public static void initialize(final String gameObj, final String clientId, final String secretKey, final String storeTypeStr, final String appVersion, final boolean agreed, final boolean isRegisterPlayGamesCallback) {
        SelvasLog.d(TAG, "[initialize] isRegisterPlayGamesCallback : " + isRegisterPlayGamesCallback);

        // With no activity the SDK cannot be obtained. mCallback is not updated on this path, so
        // the failure message is addressed to whatever receiver an earlier initialize stored.
        if (UnityPlayer.currentActivity == null) {
            SelvasLog.e("log", "currentActivity is null");
            UnityPlayer.UnitySendMessage(mCallback, "onFailedToInitialize", "UnityPlayer.currentActivity is null");

        } else {
            // Stored before anything else because the listeners created below read mCallback when
            // they fire.
            mCallback = gameObj;
            // Every other method reads this field, so once it is set their init guards pass even
            // though the SDK initialize below is still pending.
            mSelvas = SelvasManager.getSelvas(UnityPlayer.currentActivity, clientId, secretKey);

            // 현재 플랫폼의 game service 사용 여부에 따른 callback 셋팅
            if (isRegisterPlayGamesCallback) {
                // Forwards Play Games sign-in results from the SDK: a player id goes to
                // onSuccessExternalLogin as a plain string, and a failure goes to
                // onFailedExternalLogin as {result, statusCode}. signInGooglePlayGame sends the
                // same shapes, so Unity handles both with one pair of methods.
                mSelvas.registerGooglePlayGameListener(new SelvasGameHelperListener() {

                    @Override
                    public void onSignInSucceeded(String playerId) {
                        SelvasLog.d(TAG, "[onSignInSucceeded] playerId : " + playerId);
                        UnityPlayer.UnitySendMessage(mCallback, "onSuccessExternalLogin", playerId);
                    }

                    @Override
                    public void onSignInFailed(int errorCode, String result) {
                        SelvasLog.d(TAG, "[onSignInFailed] errorCode: " + errorCode + ", msg: " + result);

                        // Built by hand instead of with setSelvasStatus because the failure
                        // arrives as a message string and an int code, not as a JSON result.
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("result", result);
                            jsonObj.put("statusCode", errorCode);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        UnityPlayer.UnitySendMessage(mCallback, "onFailedExternalLogin", jsonObj.toString());

                    }

                });
            }

            // Replays settings that setEnabled buffered before mSelvas existed. Exceptions and
            // Errors are caught, so a bad entry never stops the SDK initialize that follows.
            try {
                // 기존 설정값 셋팅
                for (String key : mSettingHash.keySet()) {
                    // Only this key is recognised. A non-Boolean value throws ClassCastException
                    // inside the try, and the clear after the loop is then skipped, so the map
                    // keeps its contents.
                    if ("timelinechat".equals(key)) {
                        boolean isEnable = ((Boolean) mSettingHash.get(key)).booleanValue();
                        mSelvas.setEnabled("timelinechat", isEnable);
                    }
                }

                // 기존 설정 해시 clean
                mSettingHash.clear();

            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

            // Locks on the instance while the store type is chosen and the initialize task is
            // posted. When the caller is not on the UI thread, runOnUiThread only queues the task,
            // so the lock is released before the SDK initialize actually starts.
            synchronized (mSelvas) {

                STORE_TYPE storeType;

                // Maps Unity's store name to STORE_TYPE with exact, case-sensitive matching. Any
                // unknown or null name falls back to GOOGLE; for example "ONE_STORE" gives
                // ONESTORE, while "onestore" gives GOOGLE.
                if ("GOOGLE".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.GOOGLE;
                } else if ("ONE_STORE".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.ONESTORE;
                } else if ("T_STORE".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.TSTORE;
                } else if ("N_STORE".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.NSTORE;
                } else if ("OLLEH".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.OLLEH;
                } else if ("GOOGLE".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.GOOGLE;
                } else if ("QIHOO".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.QIHOO;
                } else if ("ND".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.ND;
                } else if ("UC".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.UC;
                } else if ("BAIDU".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.BAIDU;
                } else if ("XIAOMI".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.XIAOMI;
                } else if ("IAPPPAY".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.IAPPPAY;
                } else if ("LENOVO".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.LENOVO;
                } else if ("GFAN".equals(storeTypeStr)) {
                    storeType = Selvas.STORE_TYPE.GFAN;

                } else {
                    // default type google
                    storeType = Selvas.STORE_TYPE.GOOGLE;
                }


                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The agreed flag and appVersion go to the SDK unchanged. Success reports
                        // only an empty string, while failure forwards the SDK's JSON as it is.
                        mSelvas.initialize(UnityPlayer.currentActivity, agreed, appVersion, storeType, new SelvasResponseListener() {

                            @Override
                            public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                                // Re-posted to the UI thread so that every message this method
                                // sends to Unity comes from that thread, whatever thread the SDK
                                // uses for the callback.
                                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(mCallback, "onInitialize", "");
                                    }
                                });
                            }

                            @Override
                            public void onError(int httpResult, final int statusCode, final JSONObject result) {

                                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Logged and forwarded raw, without setSelvasStatus, so
                                        // this failure payload has no statusCode key added by the
                                        // bridge.
                                        SelvasLog.e(TAG, result.toString());
                                        UnityPlayer.UnitySendMessage(mCallback, "onFailedToInitialize", result.toString());
                                    }
                                });

                            }
                        });
                    }
                });

            }

        }

    }

    /**
     * Starts billing with the store's public key and the test flag, then reports onIABInit or
     * onFailedToIABInit to gameObj. It needs initialize first; when mSelvas is null, even the
     * receiver name is not stored.
     */
    public static void IABInit(final String gameObj, final String base64PublicKey, final boolean isTest) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            // Set before the asynchronous init, so this reply and all later purchase, consume and
            // inventory replies go to the same object.
            mIABCallback = gameObj;
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.SelvasIabInit(base64PublicKey, isTest, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            // setSelvasStatus adds statusCode to the SDK's object in place and
                            // returns it, so this is the same JSON the SDK passed in. A null
                            // object is replaced by a new one holding a default result message.
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onIABInit", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToIABInit", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * General passthrough for server calls from Unity. The url "playGamesLogin" is intercepted and
     * starts Play Games sign-in instead of a request. Otherwise the parameter string is parsed,
     * the method name is mapped to HTTP_METHOD, an optional requestId is taken out, and the reply
     * goes to onWebApi. Success and failure use that same method name, so Unity tells them apart
     * only by statusCode.
     */
    public static void webApi(final String url, final String method, final String jsonParamStr) {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            // url is dereferenced directly here, so a null url throws before any request is made.
            if (url.equals("playGamesLogin")) {
                signInGooglePlayGame();
            } else {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject param = null;
                        try {
                            SelvasLog.i(TAG, "url:" + url + "  method:" + method + "    param:" + jsonParamStr);
                            // A null parameter string, or one that fails to parse, becomes an
                            // empty object, so the request still goes out, just with no
                            // parameters.
                            if (jsonParamStr == null) {
                                param = new JSONObject();
                            } else {
                                param = new JSONObject(jsonParamStr);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            param = new JSONObject();
                        }

                        HTTP_METHOD http_method = null;

                        // Only these exact upper-case names are accepted. Anything else, such as
                        // "get" or "PATCH", is logged and the call ends with no callback to Unity.
                        if ("GET".equals(method)) {
                            http_method = Selvas.HTTP_METHOD.GET;
                        } else if ("POST".equals(method)) {
                            http_method = Selvas.HTTP_METHOD.POST;
                        } else if ("DELETE".equals(method)) {
                            http_method = Selvas.HTTP_METHOD.DELETE;
                        } else if ("PUT".equals(method)) {
                            http_method = Selvas.HTTP_METHOD.PUT;
                        } else {
                            SelvasLog.e(TAG, "In webApi , http method param is invalid.  method:" + method);
                            return;
                        }

                        // requestId lets Unity match replies to concurrent requests: it is removed
                        // from the outgoing parameters and put back into the reply. optLong gives
                        // 0 when the key is missing or not numeric, so 0 means "no id" and cannot
                        // itself be used as one.
                        final long requestId = param.optLong("requestId"); //requestId 값을 추출함
                        if (requestId != 0) {// requestId 의 key, value 값은 삭제하고 보냄
                            param.remove("requestId");
                        }

                        mSelvas.WebApi(url, http_method, param, new SelvasResponseListener() {
                            @Override
                            public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                                final JSONObject resultJson = setSelvasStatus(statusCode, result);

                                // Echoes the caller's id; for example {"requestId":42,"page":1}
                                // sends only page to the server, and the onWebApi payload then
                                // carries requestId 42 next to statusCode.
                                if (requestId != 0) {
                                    try {
                                        resultJson.put("requestId", requestId);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(mCallback, "onWebApi", resultJson.toString());
                                    }
                                });
                            }

                            @Override
                            public void onError(int httpResult, final int statusCode, final JSONObject result) {
                                final JSONObject resultJson = setSelvasStatus(statusCode, result);

                                // The same echo on the error path, so failed requests can also be
                                // matched to their caller.
                                if (requestId != 0) {
                                    try {
                                        resultJson.put("requestId", requestId);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(mCallback, "onWebApi", resultJson.toString());
                                    }
                                });
                            }
                        });
                    }
                });
            }


        }

    }


    // 해당 기능이 빠져 있음.
    public static void uploadProfileImageFromPicker() {

        // Apart from the log line when uninitialized, the method performs no action and sends
        // nothing to Unity.
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        }
    }

    /**
     * Opens the SDK's account setting UI. Both success and error go to onShowAccountSettingPage,
     * so Unity must read statusCode to tell them apart.
     */
    public static void showAccountSettingPage() {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.showAccountSetting(new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowAccountSettingPage", resultJson.toString());
                                }
                            });

                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowAccountSettingPage", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });

        }

    }

    /**
     * Opens the SDK's login guide UI; as with the account page, both outcomes share
     * onShowLoginGuidePage and differ only in statusCode.
     */
    public static void showLoginGuidePage() {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.showLoginGuide(new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowLoginGuidePage", resultJson.toString());
                                }
                            });

                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowLoginGuidePage", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });

        }
    }


    /**
     * Requests an SMS authentication code for phoneNumber. The SDK is called on the caller's
     * thread, not posted to the UI thread, and only the replies to Unity are posted there.
     */
    public static void getSmsAuthCode(final String phoneNumber) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.getSmsAuthenticationCode(phoneNumber, new SelvasResponseListener() {
                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onGetSmsAuthCode", resultJson.toString());
                        }
                    });

                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToGetSmsAuthCode", resultJson.toString());
                        }
                    });

                }
            });

        }

    }

    /**
     * Needs initialize even though it uses only the activity. A long toast is shown when
     * isLongMessage is true, otherwise a short one, and nothing is reported back.
     */
    public static void showToast(final String message, final boolean isLongMessage) {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (isLongMessage) {
                        Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

    }


    /**
     * Submits smsCode to the SDK on the caller's thread; the result goes to onVerifySmsCode or
     * onFailedToVerifySmsCode.
     */
    public static void verifySmsCode(final String smsCode) {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.verifySmsAuthenticationCode(smsCode, new SelvasResponseListener() {

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onVerifySmsCode", resultJson.toString());
                        }
                    });

                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToVerifySmsCode", resultJson.toString());
                        }
                    });
                }
            });

        }
    }


    /**
     * Asks the SDK for a recommend code from SMS/MMS and sends success and failure to separate
     * Unity methods, each with statusCode added.
     */
    public static void getRecommendCodeFromSMSMMS() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.getRecommendCodeFromSMSMMS(new SelvasResponseListener() {

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onGetRecommendCodeFromSMSMMS", resultJson.toString());
                        }
                    });

                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToGetRecommendCodeFromSMSMMS", resultJson.toString());
                        }
                    });


                }
            });

        }

    }

    /**
     * Only logs appId; no SDK call is made and Unity gets no reply.
     */
    public static void fbActiveApp(String appId) {

        SelvasLog.i(TAG, "fbActiveApp called appId:" + appId);

    }

    /**
     * Releases the billing service binding through the SDK on the UI thread. No result is reported
     * to Unity.
     */
    public static void unbindService() {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.SelvasIabUnbindService();
                }
            });
        }

    }

    /**
     * Ignores its argument; billing logging is not changed by this call.
     */
    public static void IABEnableLogging(boolean enableLogging) {
    }

    /**
     * Answers synchronously. It returns false both when subscriptions are unsupported and when
     * initialize has not run, so the two cases look the same to the caller.
     */
    public static boolean areSubscriptionsSupported() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return false;
        }

        return mSelvas.areSubscriptionsSupported();
    }

    /**
     * Looks up product details for the pending-purchase check. skus is one string of ids joined by
     * ListDataInterface.SPLIT_STRING. The reply's SkuDetails objects are converted to JSON
     * together with isEmptyPendingList and sent to onQueryInventoryForPendingList; failures go to
     * onFailedToQueryInventory, the same method queryInventory uses.
     */
    public static void queryInventoryForPendingList(final String skus) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            // split takes a regular expression, but the separator is all letters, so it matches
            // literally: "gem_10skuSpliteStringgem_50" becomes ["gem_10", "gem_50"].
            final String[] skuList = skus.split(ListDataInterface.SPLIT_STRING);
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.SelvasIabQueryInventoryForPendingList(skuList, new SelvasResponseListener() {
                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            // If IABInit never stored a billing receiver, the reply is only logged
                            // and Unity gets nothing.
                            if (mIABCallback == null) {
                                SelvasLog.i(TAG, "iabcallback is null");
                            } else {
                                SelvasLog.i(TAG, "queryInventory onSuccess:" + result);

                                JSONObject ret = new JSONObject();
                                JSONObject resultObj;

                                try {

                                    JSONArray skuDetailJsonArray = new JSONArray();
                                    JSONObject items = new JSONObject();
                                    // The SDK places live Java objects inside result, not JSON: a
                                    // List of SkuDetails under "skuinfo". They are cast back here
                                    // and copied field by field into plain JSON.
                                    resultObj = result.getJSONObject("result");

                                    List<SkuDetails> skuDetailList = (List<SkuDetails>) resultObj.get("skuinfo");
                                    for (SkuDetails skuDetail : skuDetailList) {
                                        JSONObject skuDetailObj = new JSONObject();
                                        skuDetailObj.put("productId", skuDetail.getSku());
                                        skuDetailObj.put("type", skuDetail.getType());
                                        skuDetailObj.put("price", skuDetail.getPrice());
                                        // The long micro-unit price is sent as a string; for
                                        // example a price of 1.99 arrives as "1990000".
                                        skuDetailObj.put("priceAmountMicros", String.valueOf(skuDetail.getPriceAmountMicros()));
                                        skuDetailObj.put("title", skuDetail.getTitle());
                                        skuDetailObj.put("currency", skuDetail.getCurrency());
                                        skuDetailObj.put("description", skuDetail.getDescription());
                                        skuDetailJsonArray.put(skuDetailObj);
                                    }
                                    // Defaults to true when the SDK omits the flag, so a missing
                                    // value is reported as an empty pending list.
                                    items.put("isEmptyPendingList", resultObj.optBoolean("isEmptyPendingList", true));
                                    items.put("skuinfo", skuDetailJsonArray);
                                    ret.put("result", items);


                                } catch (JSONException e) {
                                }

                                // Sent directly from the listener's thread, without the UI-thread
                                // re-post queryInventory uses. If the conversion above threw, ret
                                // may lack the result key but the success method is still called.
                                final JSONObject resultJson = setSelvasStatus(statusCode, ret);
                                UnityPlayer.UnitySendMessage(mIABCallback, "onQueryInventoryForPendingList", resultJson.toString());
                            }
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {

                            SelvasLog.i(TAG, "queryInventory onError:" + result);

                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            if (mIABCallback == null) {
                                SelvasLog.i(TAG, "iabcallback is null");
                            } else {

                                UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToQueryInventory", resultJson.toString());
                            }

                        }
                    });
                }
            });
        }
    }

    /**
     * Queries product details and owned purchases for a SPLIT_STRING-joined SKU list. On success
     * it builds {result:{purchase:[...], skuinfo:[...]}, statusCode} from the SDK's SkuDetails and
     * Purchase objects. isEx chooses both the raw JSON field (originalJsonEx or originalJson) and
     * the Unity method names (the Ex or the plain variants).
     */
    public static void queryInventory(final String skus, final boolean isEx) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            final String[] skuList = skus.split(ListDataInterface.SPLIT_STRING);

            SelvasLog.i(TAG, "queryInventory called skus:" + skus + ", isEx : " + isEx);
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.SelvasIabQueryInventory(skuList, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            if (mIABCallback == null) {
                                SelvasLog.i(TAG, "iabcallback is null");
                            } else {
                                SelvasLog.i(TAG, "queryInventory onSuccess:" + result);

                                JSONObject ret = new JSONObject();
                                JSONObject resultObj;

                                try {

                                    JSONArray purchaseJsonArray = new JSONArray();
                                    JSONArray skuDetailJsonArray = new JSONArray();
                                    JSONObject items = new JSONObject();
                                    resultObj = result.getJSONObject("result");

                                    List<SkuDetails> skuDetailList = (List<SkuDetails>) resultObj.get("skuinfo");
                                    for (int i = 0; i < skuDetailList.size(); i++) {
                                        SkuDetails skuDetail = skuDetailList.get(i);
                                        JSONObject skuDetailObj = new JSONObject();
                                        skuDetailObj.put("productId", skuDetail.getSku());
                                        skuDetailObj.put("type", skuDetail.getType());
                                        skuDetailObj.put("price", skuDetail.getPrice());
                                        skuDetailObj.put("priceAmountMicros", String.valueOf(skuDetail.getPriceAmountMicros()));
                                        skuDetailObj.put("title", skuDetail.getTitle());
                                        skuDetailObj.put("currency", skuDetail.getCurrency());
                                        skuDetailObj.put("description", skuDetail.getDescription());
                                        skuDetailJsonArray.put(skuDetailObj);
                                    }

                                    // Owned purchases arrive as a List of Purchase objects under
                                    // "purchase". Each becomes one JSON object with the same keys
                                    // the purchase methods produce, so Unity can parse both with
                                    // one model.
                                    List<Purchase> purchaseList = (List<Purchase>) resultObj.get("purchase");
                                    for (int i = 0; i < purchaseList.size(); i++) {
                                        Purchase purchase = purchaseList.get(i);
                                        JSONObject purchaseJsonObj = new JSONObject();
                                        purchaseJsonObj.put("orderId", purchase.getOrderId());
                                        purchaseJsonObj.put("packageName", purchase.getPackageName());
                                        purchaseJsonObj.put("productId", purchase.getSku());
                                        purchaseJsonObj.put("purchaseTime", purchase.getPurchaseTime());
                                        purchaseJsonObj.put("purchaseState", purchase.getPurchaseState());
                                        purchaseJsonObj.put("developerPayload", purchase.getDeveloperPayload());
                                        purchaseJsonObj.put("purchaseToken", purchase.getToken());
                                        purchaseJsonObj.put("itemType", purchase.getItemType());
                                        purchaseJsonObj.put("signature", purchase.getSignature());
                                        purchaseJsonObj.put("originalDeveloperPayload", purchase.getOriginalDeveloperPayload());
                                        // Exactly one of originalJsonEx or originalJson is
                                        // included for each purchase, chosen by isEx.
                                        if (isEx) {
                                            purchaseJsonObj.put("originalJsonEx", purchase.getOriginalJsonEx());
                                        } else {
                                            purchaseJsonObj.put("originalJson", purchase.getOriginalJson());
                                        }
                                        purchaseJsonObj.put("marketType", purchase.getMarket());
                                        purchaseJsonArray.put(purchaseJsonObj);
                                    }

                                    items.put("purchase", purchaseJsonArray);
                                    items.put("skuinfo", skuDetailJsonArray);
                                    ret.put("result", items);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // ret is sent even if the conversion threw part-way, in which case
                                // Unity may receive a success call whose result key is missing.
                                final JSONObject resultJson = setSelvasStatus(statusCode, ret);
                                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isEx) {
                                            UnityPlayer.UnitySendMessage(mIABCallback, "onQueryInventoryEx", resultJson.toString());
                                        } else {
                                            UnityPlayer.UnitySendMessage(mIABCallback, "onQueryInventory", resultJson.toString());
                                        }
                                        SelvasLog.i(TAG, "queryInventory callback send to Unity :" + resultJson.toString());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {

                            SelvasLog.i(TAG, "queryInventory onError:" + result);

                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            // Errors are posted to the UI thread here, unlike the pending-list
                            // query, which sends its error straight from the listener.
                            if (mIABCallback == null) {
                                SelvasLog.i(TAG, "iabcallback is null");
                            } else {
                                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isEx) {
                                            UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToQueryInventoryEx", resultJson.toString());
                                        } else {
                                            UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToQueryInventory", resultJson.toString());
                                        }
                                        SelvasLog.i(TAG, "queryInventory callback send to Unity :" + resultJson.toString());
                                    }
                                });
                            }

                        }
                    });
                }
            });

        }

    }

    /**
     * Still forwards to the SDK; results go to onOldUser or onFailedToOldUser on the UI thread.
     */
    @Deprecated
    public static void oldUser() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.oldUser(new SelvasResponseListener() {

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onOldUser", resultJson.toString());
                        }
                    });

                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToOldUser", resultJson.toString());
                        }
                    });


                }
            });
        }

    }

    /**
     * Sends an analytics event with no callback to Unity. A null mapAsJson passes null params to
     * the SDK, while malformed JSON passes an empty object, so the two inputs reach the SDK
     * differently.
     */
    public static void userLog(String category, String action, String label, String mapAsJson) {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {

            JSONObject params = null;

            if (mapAsJson != null) {
                try {
                    params = new JSONObject(mapAsJson);
                } catch (JSONException e) {
                    params = new JSONObject();
                }
            }

            mSelvas.userLog(category, action, label, params);
        }

    }

    /**
     * Passes all four values to the SDK unchanged; Unity gets no reply.
     */
    public static void createEvent(String id, final String location, final String event, long timestamp) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.createEvent(id, location, event, timestamp);
        }

    }

    /**
     * Only event reaches the SDK; id, location and timestamp are accepted and ignored.
     */
    public static void firstTimeExperienceEvent(String id, final String location, final String event, long timestamp) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.firstTimeExpEvent(event);
        }

    }

    /**
     * Stores a recommendation link together with funnel referrer fields built from the five
     * strings. On success the nested result gains target "unknown", the same shape storeLinkUrl
     * produces. Both replies are sent straight from the listener's thread, not re-posted to the UI
     * thread.
     */
    public static void storeLinkUrlEx(final String recommendCode, final String source, final String medium,
                                      final String term, final String content, final String name) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            FunnelReferrer funnelReferrer = new FunnelReferrer(source, medium, term, content, name);
            mSelvas.storeLinkUrlEx(recommendCode, funnelReferrer, new SelvasResponseListener() {

                @Override
                public void onError(int httpResult, int statusCode, JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToStoreLinkUrl", resultJson.toString());

                }

                @Override
                public void onSuccess(int httpResult, int statusCode, JSONObject result) {
                    // If the reply has no "result" object, the exception is printed and the reply
                    // goes out without a target key.
                    try {
                        JSONObject obj = result.getJSONObject("result");
                        obj.put("target", "unknown");
                        result.put("result", obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.UnitySendMessage(mCallback, "onStoreLinkUrl", resultJson.toString());
                }
            });
        }

    }

    /**
     * Starts a purchase of sku from the current activity. On success the SDK returns a Purchase
     * object under result.purchase, which is flattened into {result:{purchase:{...}}, statusCode}
     * for onPurchaseProduct on the billing receiver. Failures forward the SDK's own JSON to
     * onFailedToPurchaseProduct.
     */
    public static void purchaseProduct(final String sku) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.SelvasIabPurchaseProduct(UnityPlayer.currentActivity, sku, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            JSONObject item = new JSONObject();
                            JSONObject ret = new JSONObject();
                            JSONObject purchaseJsonObj;
                            try {
                                purchaseJsonObj = new JSONObject();
                                // result holds a Java Purchase object rather than JSON fields, so
                                // its getters are copied into a new object instead of forwarding
                                // result itself.
                                Purchase purchase = (Purchase) result.getJSONObject("result").get("purchase");
                                purchaseJsonObj.put("orderId", purchase.getOrderId());
                                purchaseJsonObj.put("packageName", purchase.getPackageName());
                                purchaseJsonObj.put("productId", purchase.getSku());
                                purchaseJsonObj.put("purchaseTime", purchase.getPurchaseTime());
                                purchaseJsonObj.put("purchaseState", purchase.getPurchaseState());
                                purchaseJsonObj.put("developerPayload", purchase.getDeveloperPayload());
                                purchaseJsonObj.put("purchaseToken", purchase.getToken());
                                purchaseJsonObj.put("itemType", purchase.getItemType());
                                purchaseJsonObj.put("signature", purchase.getSignature());
                                purchaseJsonObj.put("originalJson", purchase.getOriginalJson());
                                purchaseJsonObj.put("marketType", purchase.getMarket());
                                purchaseJsonObj.put("originalDeveloperPayload", purchase.getOriginalDeveloperPayload());
                                item.put("purchase", purchaseJsonObj);
                                ret.put("result", item);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // If the copy threw part-way, ret is sent as far as it got, possibly
                            // without a result key.
                            final JSONObject resultJson = setSelvasStatus(statusCode, ret);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onPurchaseProduct", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToPurchaseProduct", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Same flow as purchaseProduct(sku), with developerPayload passed to the SDK. It uses the same
     * Unity method names, so Unity cannot tell which overload produced a reply.
     */
    public static void purchaseProduct(final String sku, final String developerPayload) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mSelvas.SelvasIabPurchaseProduct(UnityPlayer.currentActivity, sku, developerPayload,
                            new SelvasResponseListener() {

                                @Override
                                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                                    JSONObject item = new JSONObject();
                                    JSONObject ret = new JSONObject();
                                    JSONObject purchaseJsonObj;
                                    try {
                                        purchaseJsonObj = new JSONObject();
                                        Purchase purchase = (Purchase) result.getJSONObject("result").get("purchase");
                                        purchaseJsonObj.put("orderId", purchase.getOrderId());
                                        purchaseJsonObj.put("packageName", purchase.getPackageName());
                                        purchaseJsonObj.put("productId", purchase.getSku());
                                        purchaseJsonObj.put("purchaseTime", purchase.getPurchaseTime());
                                        purchaseJsonObj.put("purchaseState", purchase.getPurchaseState());
                                        purchaseJsonObj.put("developerPayload", purchase.getDeveloperPayload());
                                        purchaseJsonObj.put("purchaseToken", purchase.getToken());
                                        purchaseJsonObj.put("itemType", purchase.getItemType());
                                        purchaseJsonObj.put("signature", purchase.getSignature());
                                        purchaseJsonObj.put("originalJson", purchase.getOriginalJson());
                                        purchaseJsonObj.put("marketType", purchase.getMarket());
                                        purchaseJsonObj.put("originalDeveloperPayload",
                                                purchase.getOriginalDeveloperPayload());
                                        item.put("purchase", purchaseJsonObj);
                                        ret.put("result", item);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    final JSONObject resultJson = setSelvasStatus(statusCode, ret);
                                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UnityPlayer.UnitySendMessage(mIABCallback, "onPurchaseProduct", resultJson.toString());
                                        }
                                    });
                                }

                                @Override
                                public void onError(int httpResult, final int statusCode, final JSONObject result) {

                                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToPurchaseProduct", resultJson.toString());
                                        }
                                    });

                                }
                            });
                }
            });
        }
    }

    /**
     * Variant taking separate market and game SKUs plus a payload. The success reply carries
     * originalJsonEx in place of originalJson and goes to onPurchaseProductEx; failures go to
     * onFailedToPurchaseProductEx.
     */
    public static void purchaseProductEx(final String marketSku, final String gameSku, final String purchasePayload) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    mSelvas.SelvasIabPurchaseProductEx(UnityPlayer.currentActivity, marketSku, gameSku, purchasePayload, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            JSONObject item = new JSONObject();
                            JSONObject ret = new JSONObject();
                            JSONObject purchaseJsonObj;
                            try {
                                purchaseJsonObj = new JSONObject();
                                Purchase purchase = (Purchase) result.getJSONObject("result").get("purchase");
                                purchaseJsonObj.put("orderId", purchase.getOrderId());
                                purchaseJsonObj.put("packageName", purchase.getPackageName());
                                purchaseJsonObj.put("productId", purchase.getSku());
                                purchaseJsonObj.put("purchaseTime", purchase.getPurchaseTime());
                                purchaseJsonObj.put("purchaseState", purchase.getPurchaseState());
                                purchaseJsonObj.put("developerPayload", purchase.getDeveloperPayload());
                                purchaseJsonObj.put("purchaseToken", purchase.getToken());
                                purchaseJsonObj.put("itemType", purchase.getItemType());
                                purchaseJsonObj.put("signature", purchase.getSignature());
                                purchaseJsonObj.put("originalJsonEx", purchase.getOriginalJsonEx());
                                purchaseJsonObj.put("marketType", purchase.getMarket());
                                purchaseJsonObj.put("originalDeveloperPayload",
                                        purchase.getOriginalDeveloperPayload());
                                item.put("purchase", purchaseJsonObj);
                                ret.put("result", item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            final JSONObject resultJson = setSelvasStatus(statusCode, ret);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onPurchaseProductEx", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {

                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToPurchaseProductEx", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });
        }
    }

    /**
     * Consumes one owned item; isConsume is passed to the SDK unchanged. The consumed Purchase
     * comes back under result.purchase and is flattened like the purchase replies, except that
     * originalDeveloperPayload is not included.
     */
    public static void consumeProduct(final String sku, final boolean isConsume) {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mSelvas.SelvasIabConsumeProduct(sku, isConsume, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            JSONObject item = new JSONObject();
                            JSONObject ret = new JSONObject();
                            JSONObject purchaseJsonObj;
                            try {
                                purchaseJsonObj = new JSONObject();
                                Purchase purchase = (Purchase) result.getJSONObject("result").get("purchase");
                                purchaseJsonObj.put("orderId", purchase.getOrderId());
                                purchaseJsonObj.put("packageName", purchase.getPackageName());
                                purchaseJsonObj.put("productId", purchase.getSku());
                                purchaseJsonObj.put("purchaseTime", purchase.getPurchaseTime());
                                purchaseJsonObj.put("purchaseState", purchase.getPurchaseState());
                                purchaseJsonObj.put("developerPayload", purchase.getDeveloperPayload());
                                purchaseJsonObj.put("purchaseToken", purchase.getToken());
                                purchaseJsonObj.put("itemType", purchase.getItemType());
                                purchaseJsonObj.put("signature", purchase.getSignature());
                                purchaseJsonObj.put("originalJson", purchase.getOriginalJson());
                                purchaseJsonObj.put("marketType", purchase.getMarket());
                                item.put("purchase", purchaseJsonObj);
                                ret.put("result", item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            final JSONObject resultJson = setSelvasStatus(statusCode, ret);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onConsumeProduct", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {

                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToConsumeProduct", resultJson.toString());
                                }
                            });

                        }
                    });


                }
            });


        }
    }

    /**
     * Shorthand that passes isConsume as true.
     */
    public static void consumeProduct(final String sku) {
        consumeProduct(sku, true);
    }

    /**
     * Consumes several SKUs in one call. messageStr is a JSON object mapping each SKU to a flag;
     * for example {"gem_10":true,"gem_50":false} adds gem_10 as a paid-user item and gem_50 as
     * not. Results go to onConsumeProducts or onFailedToConsumeProducts, the same methods
     * consumeProducts uses.
     */
    public static void consumeProductsV2(final String messageStr) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = null;
                    try {
                        // Malformed JSON becomes an empty object, so the SDK is still called, with
                        // no items.
                        jsonObject = new JSONObject(messageStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonObject = new JSONObject();
                    }

                    SelvasLog.i(TAG, "consumeProductV2 message:" + jsonObject.toString());

                    Iterator<String> keysIter = jsonObject.keys();
                    SelvasConsumeClass scc = new SelvasConsumeClass();
                    while (keysIter.hasNext()) {
                        String sku = keysIter.next();
                        // optBoolean gives false for a missing or non-boolean value, so a value
                        // such as "yes" counts as false.
                        boolean isPaidUserItem = jsonObject.optBoolean(sku);
                        scc.putConsumeItem(sku, isPaidUserItem);
                    }

                    mSelvas.SelvasIabConsumeProduct(scc, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onConsumeProducts", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToConsumeProducts", resultJson.toString());
                                }
                            });

                        }
                    });

                }
            });


        }

    }

    /**
     * Multi-SKU form that takes the SPLIT_STRING-joined list and sends no per-item flag; it shares
     * its Unity callbacks with consumeProductsV2.
     */
    public static void consumeProducts(final String skus) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            final String[] skuList = skus.split(ListDataInterface.SPLIT_STRING);
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mSelvas.SelvasIabConsumeProduct(skuList, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onConsumeProducts", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mIABCallback, "onFailedToConsumeProducts", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });

        }

    }


    /**
     * Adds statusCode to obj and returns the same object, so the caller's JSON is changed in place
     * and an existing statusCode key is overwritten. A null obj is replaced by a new object whose
     * result is SelvasString.getString(SelvasString.se_str_ERROR), so Unity still finds a result key.
     */
    private static JSONObject setSelvasStatus(int status, JSONObject obj) {
        if (obj == null) {
            try {
                obj = new JSONObject();
                obj.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
            } catch (JSONException e) {
                e.printStackTrace();
                // Returned without statusCode only when even the default message could not be
                // stored.
                return obj;
            }
        }

        try {
            obj.put("statusCode", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Opens url in the SDK's web page view. Both listener methods are empty, so Unity is never
     * told whether the page opened, failed or closed.
     */
    public static void showWebPage(final String url) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "[showWebPage]. SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mSelvas.showWebURLPage(url, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, int statusCode, JSONObject result) {

                        }

                        @Override
                        public void onError(int httpResult, int statusCode, JSONObject result) {

                        }
                    });
                }
            });

        }

    }


    /**
     * Passes shardId to the SDK on the caller's thread. On error, statusCode is added inside the
     * UI-thread task rather than before posting it.
     */
    public static void setShardId(final String shardId) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "[modifyNickName] SDK not initialized.  call initialize.");
        } else {
            mSelvas.setShardID(shardId, new SelvasResponseListener() {

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onSetShardId", resultJson.toString());
                        }
                    });

                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedSetShardId", setSelvasStatus(statusCode, result).toString());
                        }
                    });

                }
            });
        }
    }

    /**
     * Asks the SDK for country information. On failure it falls back to the device country: if
     * DeviceUtils yields one, Unity gets a success-shaped reply; only an empty device country
     * sends onFailedGetCountryList. Both paths send straight from the listener's thread.
     */
    public static void getCountryList() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "[modifyNickName] SDK not initialized.  call initialize.");
        } else {
            mSelvas.getCountryList(new SelvasResponseListener() {

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.UnitySendMessage(mCallback, "onGetCountryList", resultJson.toString());
                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {

                    // Uses InternalContext's application context here, not the current activity as
                    // getDeviceCountry does.
                    String deviceCountry = DeviceUtils.getDeviceCoutnry(InternalContext.getInstance().getApplicationContext());

                    if (TextUtils.isEmpty(deviceCountry)) {
                        UnityPlayer.UnitySendMessage(mCallback, "onFailedGetCountryList", setSelvasStatus(statusCode, result).toString());
                    } else {

                        try {
                            JSONObject respResult = new JSONObject();
                            respResult.put("ip_country", "");
                            respResult.put("mcc_country", "");
                            respResult.put("device_country", deviceCountry);

                            JSONObject sucessResult = new JSONObject();
                            sucessResult.put("result", respResult);
                            // 1000 is the value randomGameUserList treats as success, so Unity
                            // takes its normal path. The payload becomes {result:{ip_country:"",
                            // mcc_country:"", device_country:<value from DeviceUtils>},
                            // statusCode:1000}.
                            final JSONObject resultJson = setSelvasStatus(1000, sucessResult);
                            UnityPlayer.UnitySendMessage(mCallback, "onGetCountryList", resultJson.toString());

                        } catch (JSONException e) {

                        }


                    }

                }
            });
        }
    }

    /**
     * nickname and type go to the SDK unchanged; replies reach onModifyNickName or
     * onFailedToModifyNickName on the UI thread.
     */
    public static void modifyNickName(final String nickname, final int type) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "[modifyNickName] SDK not initialized.  call initialize.");
        } else {
            mSelvas.modifyNickName(nickname, type, new SelvasResponseListener() {

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onModifyNickName", resultJson.toString());
                        }
                    });

                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToModifyNickName", setSelvasStatus(statusCode, result).toString());
                        }
                    });

                }
            });
        }
    }


    /**
     * Logs in with an external type and user id through loginV2WithShardId. It reports through
     * onLogin or onFailedToLogin, the same methods as every other login variant, sent directly
     * from the listener's thread.
     */
    public static void externalLogin(String externalType, String externalUserId) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "[externalLogin] SDK not initialized.  call initialize.");
        } else {
            mSelvas.loginV2WithShardId(UnityPlayer.currentActivity, externalType, externalUserId,
                    new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult,
                                              final int statusCode, final JSONObject result) {

                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.UnitySendMessage(mCallback, "onLogin", resultJson.toString());
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToLogin", resultJson.toString());
                        }
                    });
        }
    }

    /**
     * Returns 0 before initialize; otherwise whatever code checkLoginType gives, so a 0 can also
     * mean no SDK.
     */
    public static int getLoginType() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "[getLoginType] SDK not initialized.  call initialize.");
            return 0;

        } else {
            return mSelvas.checkLoginType();
        }

    }

    /**
     * Logs in with an activation code; the reply is sent from the listener's thread to the shared
     * onLogin or onFailedToLogin methods.
     */
    public static void login(final String activationCode) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "[login] SDK not initialized.  call initialize.");
        } else {
            mSelvas.loginV2(UnityPlayer.currentActivity, activationCode, new SelvasResponseListener() {

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.UnitySendMessage(mCallback, "onLogin", resultJson.toString());
                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {

                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToLogin", resultJson.toString());
                }
            });
        }
    }


    /**
     * Shard-aware login without an external identity; it shares onLogin and onFailedToLogin with
     * the other variants.
     */
    public static void loginWithShardId() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "[loginWithShardId] SDK not initialized.  call initialize.");
        } else {
            SelvasLog.i(TAG, "login");
            mSelvas.loginV2WithShardId(UnityPlayer.currentActivity, new SelvasResponseListener() {

                @Override
                public void onSuccess(int httpResult,
                                      final int statusCode, final JSONObject result) {

                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.UnitySendMessage(mCallback, "onLogin", resultJson.toString());
                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToLogin", resultJson.toString());
                }
            });
        }
    }

    /**
     * All login entry points report to onLogin or onFailedToLogin, so Unity cannot tell from the
     * method name which one produced a reply.
     */
    public static void login() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "[] SDK not initialized.  call initialize.");
        } else {
            SelvasLog.i(TAG, "login");

            mSelvas.loginV2(UnityPlayer.currentActivity, new SelvasResponseListener() {

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.UnitySendMessage(mCallback, "onLogin", resultJson.toString());
                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToLogin", resultJson.toString());
                }
            });
        }
    }

    /**
     * loginType, nickName 파라미터는 사용하지 않음. login()과 동일.
     */
    @Deprecated
    public static void login(String loginType, String nickName) {
        login();
    }


    /**
     * Logs out through the SDK on the UI thread and reports onLogout or onFailedToLogout.
     */
    public static void logout() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {


            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mSelvas.logout(new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onLogout", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToLogout", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });

        }

    }

    /**
     * Unregisters the account through the SDK on the UI thread; results go to onUnRegister or
     * onFailedToUnRegister.
     */
    public static void unRegister() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.unregister(new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToUnRegister", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onUnRegister", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });

        }
    }

    /**
     * The argument order differs from the SDK call: message is passed last to mSelvas.sendMessage,
     * after alert, androidTickerText and groupId. Keep this order in mind when changing either
     * signature.
     */
    public static void sendMessage(String friendId, String message, String alert, String androidTickerText,
                                   String groupId) {


        // Logged before the init check, so the friend id and payload appear in the log even when
        // the call is rejected.
        SelvasLog.d(TAG, "sendMessage called userId:" + friendId + " payload:" + message);
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.sendMessage(friendId, alert, androidTickerText, groupId, message, new SelvasResponseListener() {

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendMessage", resultJson.toString());
                        }
                    });
                }

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onSendMessage", resultJson.toString());
                        }
                    });
                }
            });
        }

    }

    /**
     * Fetches the friend list on the UI thread; replies go to onFriends or onFailedToFriends with
     * statusCode added.
     */
    public static void friends() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.friends(new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFriends", resultJson.toString());
                                }
                            });

                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToFriends", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });

        }

    }

    /**
     * Still forwards to the SDK on the UI thread; results go to onInviteBySms or
     * onFailedToInviteBySms.
     */
    @Deprecated
    public static void inviteBySms(final String phoneNumber, final String messageText) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.inviteBySms(phoneNumber, messageText, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onInviteBySms", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToInviteBySms", resultJson.toString());
                                }
                            });


                        }
                    });
                }
            });

        }

    }

    /**
     * Maps "start" to a session start with the current activity and "stop" to a session stop; any
     * other value, null included, does nothing. The effect matches selvasStartSession and
     * selvasStopSession.
     */
    public static void sendStatistics(final String action) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "in localUser(), Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("start".equals(action)) {
                        mSelvas.SelvasStartSession(UnityPlayer.currentActivity);
                    } else if ("stop".equals(action)) {
                        mSelvas.SelvasStopSession();
                    }
                }
            });


        }

    }

    /**
     * Accepts and ignores both arguments.
     */
    public static void sendStatisticsCode(String id, String code) {
    }

    /**
     * Opens an article by category and content id; both outcomes go to onShowArticleContentPage
     * and differ only in statusCode.
     */
    public static void showArticleContentPage(final int category, final int contentId) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.showArticleContentPage(category, contentId, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowArticleContentPage", resultJson.toString());
                                }
                            });

                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowArticleContentPage", resultJson.toString());
                                }
                            });
                        }
                    });

                }
            });

        }
    }


    /**
     * Opens the article list for category; both outcomes share onShowArticlePage.
     */
    public static void showArticlePage(final int category) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.showArticlePage(category, new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowArticlePage", resultJson.toString());
                                }
                            });

                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowArticlePage", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });

        }
    }


    /**
     * Opens the SDK profile page; success and error share onShowProfilePage.
     */
    public static void showProfilePage() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.showProfilePage(new SelvasResponseListener() {

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowProfilePage", resultJson.toString());
                                }
                            });

                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowProfilePage", resultJson.toString());
                                }
                            });


                        }
                    });
                }
            });

        }

    }

    /**
     * Answers through two Unity methods, each with an empty string: onValidSession or
     * onInvalidSession. The status and body are dropped, so any error callback from the SDK reads
     * as an invalid session.
     */
    public static void isValidSession() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "in isValidSession(), Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.checkValidSession(new SelvasResponseListener() {
                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onValidSession", "");
                                }
                            });

                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onInvalidSession", "");
                                }
                            });

                        }
                    });
                }
            });


        }

    }


    /**
     * Fetches the local user's data; replies go to onLocalUser or onFailedToLocalUser with
     * statusCode added.
     */
    public static void localUser() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "in localUser(), Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.localUser(new SelvasResponseListener() {
                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onLocalUser", resultJson.toString());
                                }
                            });


                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToLocalUser", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });

        }

    }

    /**
     * Sends recommendCode to the SDK on the caller's thread; the results are posted to the UI
     * thread for Unity.
     */
    public static void queryUserForReward(String recommendCode) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "In queryUserForReward(), Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.queryUserForReward(recommendCode, new SelvasResponseListener() {
                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onQueryUserForReward", resultJson.toString());
                        }
                    });


                }

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);

                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToQueryUserForReward", resultJson.toString());
                        }
                    });
                }
            });
        }

    }


    /**
     * Plain dialog with one OK button; it needs no initialize and reports nothing back to Unity.
     */
    public static void showDialog(final String title, final String message) {


        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).create();
                dialog.show();
            }
        });
    }


    /**
     * Sends "yes" or "no" to onShowYesNoDialog on mCallback. No cancel listener is set, so closing
     * the dialog another way, such as with the back key, sends nothing.
     */
    public static void showYesNoDialog(final String title, final String message) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UnityPlayer.UnitySendMessage(mCallback, "onShowYesNoDialog", "yes");

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UnityPlayer.UnitySendMessage(mCallback, "onShowYesNoDialog", "no");
                            }
                        }).create();
                dialog.show();
            }

        });

    }


    /**
     * Returns null before initialize.
     */
    public static String getGuestNickName() {
        String gustNick = null;
        if (mSelvas == null) {
            SelvasLog.e(TAG, "In getGuestNickName(), Error! . SDK not initialized.  call initialize.");
        } else {
            gustNick = mSelvas.getGuestNick();
        }
        return gustNick;
    }


    /**
     * False before initialize; otherwise whatever isAuthenticated reports.
     */
    public static boolean hasToken() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "in hasToken(), Error! . SDK not initialized.  call initialize.");
            return false;
        }
        return mSelvas.isAuthenticated();
    }


    /**
     * Returns false before initialize or for a negative stage; 0 and above are forwarded, and the
     * SDK's result is returned.
     */
    @Deprecated
    public static boolean setStage(int stage) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return false;
        }

        if (stage < 0) {
            SelvasLog.e(TAG, "stage value is must higher than 0.  stage:" + stage);
            return false;

        } else {
            return mSelvas.setStage(stage);
        }

    }

    /**
     * Returns 0 before initialize, which cannot be told apart from a stored stage of 0.
     */
    @Deprecated
    public static int getStage() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return 0;
        }
        return mSelvas.getStage();
    }


    /**
     * Accepts and ignores both arguments.
     */
    public static void registSocailId(String friendId, String callback) {
    }


    /**
     * Accepts and ignores the list.
     */
    public static void setSocialFriends(String friendsList) {
    }


    /**
     * Treats the cached Facebook friend list as fresh for 30 minutes after its stored timestamp.
     * It checks only the time, not whether a cache exists; hasFBFriendsCache answers that.
     */
    public static boolean isValidFBFriendsCache() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return false;
        }

        // 캐시 유효시간은 30분
        long cacheTimeStamp = mSelvas.getSharedUtil().getSocialFriendCachedTime("facebook");
        long currentTimeStamp = System.currentTimeMillis();

        // Milliseconds are turned into whole seconds; integer division truncates, so 1,799,999 ms
        // counts as 1799 s.
        long timeGap = (currentTimeStamp - cacheTimeStamp) / 1000L;

        // 30 * 60 = 1800 seconds, and the comparison is strict: a gap of 1500 s returns true,
        // while exactly 1800 s returns false.
        if (timeGap < (30 * 60)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * True when any cached Facebook friends string exists, regardless of its age.
     */
    public static boolean hasFBFriendsCache() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return false;

        } else {
            String friendsCache = mSelvas.getSharedUtil().getSocialFriendsCache("facebook");
            if (friendsCache == null) {
                return false;
            } else {
                return true;
            }

        }
    }


    /**
     * Returns null before initialize, or when getLanguageInfo throws, since the exception is
     * swallowed.
     */
    public static String getLanguage() {
        String message = null;

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            try {
                message = mSelvas.getLanguageInfo();
            } catch (Exception e) {
            }

        }
        return message;
    }


    /**
     * Passes langCode through unchanged; both log lines show whether the init check was passed.
     */
    public static void setLanguage(String langCode) {

        SelvasLog.i(TAG, "setLanguage:" + langCode);
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            SelvasLog.i(TAG, "setLanguage2:" + langCode);
            mSelvas.setLanguage(langCode);
        }

    }

    /**
     * Like getLanguage, it gives null before initialize or when the SDK call throws.
     */
    public static String getCountry() {
        String countryCode = null;
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            try {
                countryCode = mSelvas.getCountryInfo();
            } catch (Exception e) {
            }

        }
        return countryCode;

    }

    /**
     * Returns null before initialize; otherwise the SDK's current token, unchanged.
     */
    public static String getAccessToken() {
        String token = null;
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            token = mSelvas.getAccessToken();
        }
        return token;
    }

    /**
     * Sends its own POST through RequestHandler to the user-list URL from Constants, with an
     * x-profile header; mSelvas is only used as a gate. The raw response is parsed here: an
     * "error" field of 1000 sends the result object to onRandomGameUserList, and any other value
     * sends the result string to onFailedToRandomGameUserList.
     */
    public static void randomGameUserList() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {

            JSONObject jsonParam = new JSONObject();

            try {
                // RequestHandler is given a description object: the target URL under "url", the
                // verb under "method" and the headers by name.
                JSONObject header = new JSONObject();
                header.put("x-profile", "v1n");

                String url = Constants.getInstance().getUrl("/account/idp/", "/m/test/userlist");

                jsonParam.put("url", url);
                jsonParam.put("method", "POST");
                jsonParam.put("header", header);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestHandler.getInstance().request(jsonParam, new ResponseListener() {

                @Override
                public void onResponse(String elapsedTime, String requestId, int status, String response) {

                    if (status != 200) { //서버 에러인 경우 처리
                        JSONObject errorResulst = new JSONObject();
                        try {
                            errorResulst.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        UnityPlayer.UnitySendMessage(mCallback, "onFailedToRandomGameUserList", setSelvasStatus(600, errorResulst).toString());
                        return;
                    }

                    try {
                        JSONObject respJson = new JSONObject(response); //JSON 형식의 String을 json Object로 변환
                        // optInt gives 0 when "error" is missing, which is not 1000 and so is
                        // handled as a failure.
                        int hubError = respJson.optInt("error");//hubServer error 존재
                        JSONObject resultJson = new JSONObject();

                        if (1000 == hubError) {
                            // A missing or non-object result on success becomes {}, so Unity gets
                            // an object either way.
                            JSONObject ret = respJson.optJSONObject("result");
                            if (ret == null) {
                                ret = new JSONObject();
                            }
                            resultJson.put("result", ret);

                        } else {
                            // On failure the server's result is forwarded as text; optString gives
                            // "" when it is absent.
                            String retString = respJson.optString("result");
                            resultJson.put("result", retString);
                        }

                        // The hub error code, not the HTTP status, becomes statusCode, so a
                        // successful reply carries 1000.
                        final JSONObject finalJson = setSelvasStatus(hubError, resultJson);

                        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (1000 == hubError) {
                                    UnityPlayer.UnitySendMessage(mCallback, "onRandomGameUserList", finalJson.toString());
                                } else {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToRandomGameUserList", finalJson.toString());
                                }
                            }
                        });


                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                }
            });

        }
    }

    /**
     * Still forwards to the SDK; the result goes to onRequestGameFriend or
     * onFailedToRequestGameFriend.
     */
    @Deprecated
    public static void requestGameFriend(String friendId) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.requestGameFriend(friendId, new SelvasResponseListener() {

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToRequestGameFriend", resultJson.toString());
                        }
                    });


                }

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onRequestGameFriend", resultJson.toString());
                        }
                    });

                }
            });
        }

    }

    /**
     * Accepts a friend request through the SDK; replies are posted to the UI thread for
     * onAcceptFriend or onFailedToAcceptFriend.
     */
    @Deprecated
    public static void acceptFriend(String friendId) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.acceptFriend(friendId, new SelvasResponseListener() {

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToAcceptFriend", resultJson.toString());
                        }
                    });


                }

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onAcceptFriend", resultJson.toString());
                        }
                    });
                }
            });
        }

    }

    /**
     * Refuses a friend request; the result goes to onRefuseFriend or onFailedToRefuseFriend.
     */
    @Deprecated
    public static void refuseFriend(final String friendId) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.refuseFriend(friendId, new SelvasResponseListener() {

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToRefuseFriend", resultJson.toString());
                        }
                    });
                }

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onRefuseFriend", resultJson.toString());
                        }
                    });

                }
            });
        }
    }


    /**
     * Fetches pending friend requests; the reply goes to onGetFriendRequestList or
     * onFailedToGetFriendRequestList.
     */
    @Deprecated
    public static void getFriendRequestList() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.getFriendRequestList(new SelvasResponseListener() {

                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {

                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToGetFriendRequestList", resultJson.toString());
                        }
                    });

                }

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onGetFriendRequestList", resultJson.toString());
                        }
                    });
                }
            });
        }

    }

    /**
     * The third SDK argument is fixed to false, and nothing is reported back to Unity.
     */
    public static void showEventPopupPage(final boolean isShowBottomFlag, final int category) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.showEventPopupPage(UnityPlayer.currentActivity, isShowBottomFlag, false,
                            category);
                }
            });
        }

    }

    /**
     * Opens the article page for clanId; success and error share onShowClanArticlePage.
     */
    public static void showClanArticlePage(final String clanId) {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.showClanArticlePage(clanId, new SelvasResponseListener() {
                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowClanArticlePage", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onShowClanArticlePage", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });
        }


    }

    /**
     * Accepts and ignores all three values.
     */
    public static void selvasPurchaseComplete(String productId, double price, String currency) {

    }


    /**
     * Stores a recommendation link. A successful reply gains target "unknown" in its nested
     * result, like storeLinkUrlEx, and goes to onStoreLinkUrl on the UI thread.
     */
    public static void storeLinkUrl(final String recommendCode) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.storeLinkUrl(recommendCode, new SelvasResponseListener() {
                @Override
                public void onError(int httpResult, final int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToStoreLinkUrl", resultJson.toString());
                        }
                    });
                }

                @Override
                public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {

                    try {

                        JSONObject resultObj = result.getJSONObject("result");
                        resultObj.put("target", "unknown");
                        result.put("result", resultObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onStoreLinkUrl", resultJson.toString());
                        }
                    });

                }
            });
        }

    }

    /**
     * Success and error both go to onCheckExternalAccountStatus, so only statusCode tells them
     * apart. Its arguments are (userId, type), the opposite order to externalLogin's (type,
     * userId).
     */
    public static void checkExternalAccountStatus(String externalUserId, String externalType) {
        SelvasLog.d(TAG, "[checkExternalAccountStatus] externalId : " + externalUserId + ", externalType: " + externalType);
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

        } else {
            mSelvas.checkExternalAccountStatus(externalUserId, externalType, new SelvasResponseListener() {

                @Override
                public void onError(int httpResult, int statusCode, JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    SelvasLog.d(TAG, "[checkExternalAccountStatus][onError] resultJson : " + resultJson);
                    UnityPlayer.UnitySendMessage(mCallback, "onCheckExternalAccountStatus", resultJson.toString());
                }

                @Override
                public void onSuccess(int httpResult, int statusCode, JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    SelvasLog.d(TAG, "[checkExternalAccountStatus][onSuccess] resultJson : " + resultJson);
                    UnityPlayer.UnitySendMessage(mCallback, "onCheckExternalAccountStatus", resultJson.toString());
                }
            });

        }

    }


    /**
     * isUnregister is forwarded as-is; both outcomes go to onRegisterExternalAccount and are sent
     * from the listener's thread.
     */
    public static void registerExternalAccount(String externalUserId, String externalType, boolean isUnregister) {
        SelvasLog.d(TAG, "[registerExternalAccount] externalId : " + externalUserId + ", externalType: " + externalType + ", isUnregister: " + isUnregister);

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");

        } else {
            mSelvas.registerExternalAccount(externalUserId, externalType, isUnregister, new SelvasResponseListener() {

                @Override
                public void onError(int httpResult, int statusCode, JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    SelvasLog.d(TAG, "[registerExternalAccount][onError] resultJson : " + resultJson);
                    UnityPlayer.UnitySendMessage(mCallback, "onRegisterExternalAccount", resultJson.toString());
                }

                @Override
                public void onSuccess(int httpResult, int statusCode, JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    SelvasLog.d(TAG, "[registerExternalAccount][onSuccess] resultJson : " + resultJson);
                    UnityPlayer.UnitySendMessage(mCallback, "onRegisterExternalAccount", resultJson.toString());
                }
            });
        }
    }


    /**
     * User-started Play Games sign-in, also reached through webApi("playGamesLogin", ...). Its
     * replies use the same onSuccessExternalLogin and onFailedExternalLogin shapes as the listener
     * registered in initialize, and the trailing true is passed to the SDK unchanged.
     */
    public static void signInGooglePlayGame() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.GooglePlayGameBeginUserInitiatedSignIn(new SelvasGameHelperListener() {
                        @Override
                        public void onSignInFailed(int errorCode, String result) {
                            SelvasLog.d(TAG, "[onSignInFailed] errorCode: " + errorCode + ", msg: " + result);
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("result", result);
                                jsonObj.put("statusCode", errorCode);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            UnityPlayer.UnitySendMessage(mCallback, "onFailedExternalLogin", jsonObj.toString());
                        }

                        @Override
                        public void onSignInSucceeded(String playerId) {
                            SelvasLog.d(TAG, "[onSignInSucceeded] playerId : " + playerId);
                            UnityPlayer.UnitySendMessage(mCallback, "onSuccessExternalLogin", playerId);
                        }

                    }, true);
                }
            });
        }
    }

    /**
     * Sends an SMS through the SDK using the current activity; results go to onSendSms or
     * onFailedToSendSms.
     */
    public static void sendSms(final String phoneNumber, final String message) {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    mSelvas.sendSMS(UnityPlayer.currentActivity, phoneNumber, message, new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendSms", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onSendSms", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });

        }
    }


    /**
     * Returns false in every case; it only logs when uninitialized.
     */
    @Deprecated
    public static boolean isEmailLoggedin() {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        }

        return false;
    }

    /**
     * This class has no lifecycle hooks of its own, so the SDK's start handling runs only when
     * Unity calls this method.
     */
    public static void googlePlayOnStart() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.onStart(UnityPlayer.currentActivity, true);
                }
            });
        }
    }

    /**
     * Counterpart to googlePlayOnStart; it runs the SDK's destroy handling on the UI thread.
     */
    public static void googlePlayOnDestroy() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.onDestroy();
                }
            });
        }
    }


    /**
     * Fetches the rejoin timestamp; the reply goes to onGetRejoinTimestamp or
     * onFailedToGetRejoinTimestamp.
     */
    public static void getRejoinTimestamp() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.rejoinTimeStamp(new SelvasResponseListener() {
                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToGetRejoinTimestamp", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onGetRejoinTimestamp", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });

        }

    }


    /**
     * Neither this nor the other group and night push accessors below check mSelvas, so they need
     * initialize to have run.
     */
    public static boolean getGroupPushOnOff(int groupId) {
        return mSelvas.getGroupPushOnOff(groupId);
    }


    /**
     * Copies the SDK's List<Integer> into an int[] for the Unity side; an empty list gives an
     * empty array, and a null element would throw on unboxing.
     */
    public static int[] getGroupPushOffList() {
        List<Integer> offList = mSelvas.getGroupPushOffList();
        int[] offArray = new int[offList.size()];

        for (int i = 0; i < offArray.length; i++) {
            offArray[i] = offList.get(i);
        }

        return offArray;

    }


    /**
     * Writes the flag for one group straight to the SDK, with no reply.
     */
    public static void setGroupPushOnOff(int groupId, boolean isOn) {
        mSelvas.setGroupPushOnOff(groupId, isOn);
    }

    /**
     * Reads the night-push block flag directly from the SDK.
     */
    public static boolean getIsBlockNightPush() {
        return mSelvas.getIsBlockNightPush();
    }


    public static void setIsBlockNightPush(boolean isOn) {
        mSelvas.setIsBlockNightPush(isOn);
    }

    /**
     * Schedules a local notification from a JSON option string and returns the SDK's id as a
     * double. For example {"AfterTimeSecond":60,"alert":"Hi"} sets only the delay and content,
     * leaving year, month, day, hour and minute at -1.
     */
    public static double setLocalPush(String option) {

        // Returned unchanged when uninitialized or when option is not valid JSON, so -1.0 means
        // nothing was scheduled.
        double localPushId = -1.0;
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            try {
                JSONObject jsonObj = new JSONObject(option);
                SelvasLog.i(TAG, "setLocalPush option jsonObj:" + jsonObj.toString());
                SelvasDateTimeClass setTime = new SelvasDateTimeClass();
                setTime.setAfterTime(jsonObj.optInt("AfterTimeSecond", -1));
                setTime.setYear(jsonObj.optInt("Year", -1));
                setTime.setMonth(jsonObj.optInt("Month", -1));
                setTime.setDay(jsonObj.optInt("Day", -1));
                // The key is "Hours" (plural) while the other time keys are singular; Unity must
                // send exactly these names.
                setTime.setHour(jsonObj.optInt("Hours", -1));
                setTime.setMinute(jsonObj.optInt("Minute", -1));

                SelvasNotiOption notiOption = new SelvasNotiOption();
                // notiType defaults to 0, push_category and group_id to -1, and the three booleans
                // to false.
                notiOption.setNotiType(jsonObj.optInt("notiType", 0));
                notiOption.setCategory(jsonObj.optInt("push_category", -1));
                notiOption.setVibrate(jsonObj.optBoolean("vibrate", false));
                notiOption.setRinging(jsonObj.optBoolean("sound", false));
                notiOption.setIsPopup(jsonObj.optBoolean("push_popup_yn", false));
                // With a null fallback, optString gives null rather than "" when a text key is
                // absent.
                notiOption.setContent(jsonObj.optString("alert", null));
                notiOption.setTicker(jsonObj.optString("android_ticker", null));
                notiOption.setTitle(jsonObj.optString("android_title", null));
                notiOption.setImage(jsonObj.optString("push_image_url", null));
                notiOption.setGameLogo(jsonObj.optString("push_popuptitle_image_url", null));
                notiOption.setGroupId(jsonObj.optInt("group_id", SelvasNotiOption.NOTI_OPTION_DEFAULT_GROUP_ID));

                localPushId = mSelvas.setLocalPush(setTime, notiOption);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return localPushId;
    }


    /**
     * Takes the double returned by setLocalPush and narrows it to int; fractions are truncated,
     * for example 12.0 becomes 12.
     */
    public static void cancelLocalPush(double localPushId) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.cancelLocalPush((int) localPushId);
        }
    }

    /**
     * Cancels every scheduled local push through the SDK, with no reply to Unity.
     */
    public static void cancelAllLocalPush() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {

            mSelvas.cancelAllLocalPush();
        }

    }


    /**
     * False before initialize; otherwise the SDK's push on/off state.
     */
    public static boolean isPushEnabled() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return false;
        } else {
            return mSelvas.getPushOnOff();
        }
    }


    /**
     * Writes the push flag through the SDK; calls before initialize are logged and dropped.
     */
    public static void setPushEnabled(boolean isPushOn) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.setPushOnOff(isPushOn);
        }
    }

    /**
     * Starts an SDK session with the current activity on the UI thread.
     */
    public static void selvasStartSession() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.SelvasStartSession(UnityPlayer.currentActivity);
                }
            });
        }
    }

    /**
     * Stops the SDK session on the UI thread; no reply is sent.
     */
    public static void selvasStopSession() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.SelvasStopSession();
                }
            });
        }
    }


    /**
     * Passes the interval in seconds to the SDK unchanged.
     */
    public static void setSelvasSessionInterval(final int second) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mSelvas.setSelvasSessionInterval(second);
                }
            });

        }
    }


    /**
     * Both outcomes go to onQueryInvitedUserReward and differ only in statusCode.
     */
    public static void queryInvitedUserReward() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mSelvas.queryInvitedUserReward(new SelvasResponseListener() {
                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onQueryInvitedUserReward", resultJson.toString());
                                }
                            });

                        }

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onQueryInvitedUserReward", resultJson.toString());
                                }
                            });
                        }
                    });

                }
            });

        }
    }

    /**
     * Fetches the extended friend list; replies go to onGetFriendsEx or onFailedToGetFriendsEx.
     */
    public static void getFriendsEx() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.getFriendsEX(new SelvasResponseListener() {

                        @Override
                        public void onError(int statusNo, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToGetFriendsEx", resultJson.toString());
                                }
                            });

                        }

                        @Override
                        public void onSuccess(int statusNo, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onGetFriendsEx", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });


        }
    }


    /**
     * Asks the SDK for the registered phone info; the results are posted to the UI thread for
     * Unity.
     */
    public static void queryRegistedPhoneInfo() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.queryRegistedPhoneInfo(new SelvasResponseListener() {
                        @Override
                        public void onError(int statusNo, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToQueryRegistedPhoneInfo", resultJson.toString());
                                }
                            });

                        }

                        @Override
                        public void onSuccess(int statusNo, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onQueryRegistedPhoneInfo", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });

        }
    }


    /**
     * Registers phoneNumber through the SDK; replies go to onRegistPhoneNumber or
     * onFailedToRegistPhoneNumber.
     */
    public static void registPhoneNumber(String phoneNumber) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.registPhoneNumber(phoneNumber, new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToRegistPhoneNumber", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onRegistPhoneNumber", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });

        }
    }


    /**
     * Normalises the reply to {result:{isExist:boolean}, statusCode}. A failed request reports
     * isExist false through the same onHasNewClanArticle method, so Unity must check statusCode to
     * tell a failure from "no new article".
     */
    public static void hasNewClanArticle(String clanId) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.hasNewClanArticle(clanId, new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, final JSONObject result) {
                            SelvasLog.i(TAG, "hasNewClanArticle requestfailed. status:" + statusCode + "result:" + result.toString());
                            JSONObject ret = new JSONObject();
                            JSONObject retResult = new JSONObject();
                            try {
                                ret.put("isExist", false);
                                retResult.put("result", ret);
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                            final JSONObject resultJson = setSelvasStatus(statusCode, retResult);
                            UnityPlayer.UnitySendMessage(mCallback, "onHasNewClanArticle", resultJson.toString());

                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, final JSONObject result) {
                            // The SDK returns the flag directly as result; optBoolean gives false
                            // when it is missing.
                            boolean isExist = result.optBoolean("result");
                            JSONObject ret = new JSONObject();
                            JSONObject retResult = new JSONObject();
                            try {
                                ret.put("isExist", isExist);
                                retResult.put("result", ret);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            final JSONObject resultJson = setSelvasStatus(statusCode, retResult);
                            UnityPlayer.UnitySendMessage(mCallback, "onHasNewClanArticle", resultJson.toString());

                        }
                    });
                }
            });

        }
    }

    /**
     * Same normalisation as hasNewClanArticle, with the reply sent to onHasNewArticle.
     */
    public static void hasNewArticle() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.hasNewArticle(new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, final JSONObject result) {
                            SelvasLog.i(TAG, "hasNewArticle requestfailed. status:" + statusCode + "result:" + result.toString());
                            JSONObject ret = new JSONObject();
                            JSONObject retResult = new JSONObject();
                            try {
                                ret.put("isExist", false);
                                retResult.put("result", ret);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            final JSONObject resultJson = setSelvasStatus(statusCode, retResult);
                            UnityPlayer.UnitySendMessage(mCallback, "onHasNewArticle", resultJson.toString());

                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, final JSONObject result) {
                            // An explicit false fallback here, with the same effect as the
                            // one-argument optBoolean in hasNewClanArticle.
                            boolean isExist = result.optBoolean("result", false);
                            JSONObject ret = new JSONObject();
                            JSONObject retResult = new JSONObject();
                            try {
                                ret.put("isExist", isExist);
                                retResult.put("result", ret);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            final JSONObject resultJson = setSelvasStatus(statusCode, retResult);
                            UnityPlayer.UnitySendMessage(mCallback, "onHasNewArticle", resultJson.toString());
                        }
                    });
                }
            });

        }
    }


    /**
     * Toggles SDK debug logging globally through SelvasManager; no initialize needed.
     */
    public static void setDebugMode(boolean mode) {
        SelvasManager.setDebugLog(mode);
    }

    /**
     * Each success sends onRefreshTimeline with an empty string, and errors are dropped;
     * closeRefreshTimeline is the counterpart.
     */
    public static void openRefreshTimeline() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.openRefreshTimeline(new SelvasResponseListener() {
                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            UnityPlayer.UnitySendMessage(mCallback, "onRefreshTimeline", "");
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {

                        }
                    });
                }
            });


        }
    }

    /**
     * Stops the timeline refresh started by openRefreshTimeline; no reply.
     */
    public static void closeRefreshTimeline() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.closeRefreshTimeline();
                }
            });

        }
    }

    /**
     * Takes two listeners. The first reports new-timeline notices and sends onNewTimeline only
     * when result is true. The second reports the session set-up as onInitTimeline, with a fixed
     * "init complete" or "init failed" text plus statusCode.
     */
    public static void initTimelineSession(String clanId) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.initTimeLineSession(clanId, new SelvasResponseListener() {
                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            // optBoolean with a false fallback means a missing or non-boolean
                            // result sends nothing.
                            boolean ret = result.optBoolean("result", false);
                            if (ret == true) {
                                UnityPlayer.UnitySendMessage(mCallback, "onNewTimeline", "");
                            }
                        }

                        @Override
                        public void onError(int httpResult, final int statusCode, final JSONObject result) {

                        }
                    }, new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, final JSONObject result) {
                            JSONObject retResult = new JSONObject();
                            try {
                                retResult.put("result", "init failed");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            final JSONObject resultJson = setSelvasStatus(statusCode, retResult);
                            UnityPlayer.UnitySendMessage(mCallback, "onInitTimeline", resultJson.toString());
                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, final JSONObject result) {
                            JSONObject retResult = new JSONObject();
                            try {
                                retResult.put("result", "init complete");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            final JSONObject resultJson = setSelvasStatus(statusCode, retResult);
                            UnityPlayer.UnitySendMessage(mCallback, "onInitTimeline", resultJson.toString());
                        }
                    });
                }
            });

        }
    }

    /**
     * Tears down the timeline session on the UI thread; no reply.
     */
    public static void destroyTimelineSession() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.destroyTimeLineSession();
                }
            });

        }
    }

    /**
     * Success replaces the SDK body with a fixed "request success" result; errors forward the
     * SDK's JSON to onFailedToSendTimelineMessage.
     */
    public static void sendTimelineMessage(String message) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.sendTimeLineMessage(message, new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, final JSONObject result) {
                            SelvasLog.i(TAG, "hasNewArticle requestfailed. status:" + statusCode + "result:" + result.toString());
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendTimelineMessage", resultJson.toString());
                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, final JSONObject result) {
                            JSONObject retResult = new JSONObject();
                            try {
                                retResult.put("result", "request success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            final JSONObject resultJson = setSelvasStatus(statusCode, retResult);
                            UnityPlayer.UnitySendMessage(mCallback, "onSendTimelineMessage", resultJson.toString());
                        }
                    });
                }
            });

        }
    }

    /**
     * On error Unity still receives onGetTimelineList, with an empty timelineList, so it must look
     * at statusCode to detect the failure.
     */
    public static void getTimelineList() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.getTimeLineList(new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, final JSONObject result) {
                            SelvasLog.i(TAG, "onfailedToGetTimelineList result:" + result.toString());
                            JSONObject ret = new JSONObject();
                            JSONObject retResult = new JSONObject();
                            try {
                                ret.put("timelineList", new JSONArray());
                                retResult.put("result", ret);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            final JSONObject resultJson = setSelvasStatus(statusCode, retResult);
                            UnityPlayer.UnitySendMessage(mCallback, "onGetTimelineList", resultJson.toString());
                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onGetTimelineList", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });

        }
    }

    /**
     * Passes the interval to the SDK on the UI thread with no reply.
     */
    public static void setTimelineCheckInterval(int interval) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.setTimeLineCheckInterval(interval);
                }
            });

        }
    }

    /**
     * Checks the client version on the caller's thread; results are posted to the UI thread for
     * onCheckClientVersion or onFailedToCheckClientVersion.
     */
    public static void checkClientVersion() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.checkClientVersion(new SelvasResponseListener() {

                @Override
                public void onError(int httpResult, int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToCheckClientVersion", resultJson.toString());
                        }
                    });

                }

                @Override
                public void onSuccess(int httpResult, int statusCode, final JSONObject result) {
                    try {
                        // A reply with no keys gets an empty result object before statusCode is
                        // added, so Unity's handler finds a result key.
                        JSONObject reply = result == null ? new JSONObject() : result;
                        if (reply.length() < 1) {
                            reply.put("result", new JSONObject());
                        }

                        final JSONObject resultJson = setSelvasStatus(statusCode, reply);

                        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UnityPlayer.UnitySendMessage(mCallback, "onCheckClientVersion", resultJson.toString());
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                }
            });
        }

    }


    /**
     * Asks the SDK whether a login popup applies; replies go to onCheckLoginPopup or
     * onFailedToCheckLoginPopup.
     */
    public static void checkLoginPopup() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.checkLoginPopup(new SelvasResponseListener() {

                @Override
                public void onError(int httpResult, int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToCheckLoginPopup", resultJson.toString());
                        }
                    });
                }

                @Override
                public void onSuccess(int httpResult, int statusCode, final JSONObject result) {
                    final JSONObject resultJson = setSelvasStatus(statusCode, result);
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(mCallback, "onCheckLoginPopup", resultJson.toString());
                        }
                    });
                }
            });
        }
    }


    /**
     * Registers a process-wide listener on SelvasManager rather than on mSelvas, so it needs no
     * initialize. Each success sends onSystemPopup with no payload, errors are ignored, and
     * messages go to mCallback as it is when they fire.
     */
    public static void setSystemPopupListener() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SelvasManager.setSystemPopupListener(new SelvasResponseListener() {

                    @Override
                    public void onError(int httpResult, int statusCode, JSONObject result) {

                    }

                    @Override
                    public void onSuccess(int httpResult, int statusCode, JSONObject result) {
                        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UnityPlayer.UnitySendMessage(mCallback, "onSystemPopup", "");
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * Uses the WeChat bridge directly, with no initialize check.
     */
    public static boolean canOpenWechat() {
        return EvraRenWeChatBridge.getInstance(UnityPlayer.currentActivity).isAvailableWeChat();
    }


    /**
     * Only failures are reported, to onFailedToSendInvitationMessage, which WhatsApp, LINE and
     * email invitations share; success produces no callback. The failure keeps only the result
     * text from the SDK's JSON.
     */
    public static void inviteByWechat(String title, String message, String thumbImage) {
        EvraRenWeChatBridge.getInstance(UnityPlayer.currentActivity).sendWeChatLink(title, message, thumbImage, new SelvasResponseListener() {

            @Override
            public void onError(int httpResult, int statusCode, JSONObject result) {
                JSONObject returnObj = new JSONObject();
                try {
                    returnObj.put("result", result.optString("result"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final JSONObject resultJson = setSelvasStatus(statusCode, returnObj);
                UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendInvitationMessage", resultJson.toString());
            }

            @Override
            public void onSuccess(int httpResult, int statusCode, JSONObject result) {

            }

        });
    }

    /**
     * False before initialize or when the SDK reports WhatsApp unavailable.
     */
    public static boolean canOpenWhatsapp() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {

            return mSelvas.isAvailableWhatsApp();

        }
        return false;
    }

    /**
     * Like the other invitation senders, only a failure reaches Unity, as
     * onFailedToSendInvitationMessage with the SDK's result text.
     */
    public static void inviteByWhatsapp(final String message) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.sendWhatsAppMessage(message, new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, JSONObject result) {
                            JSONObject returnObj = new JSONObject();
                            try {
                                returnObj.put("result", result.optString("result"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            final JSONObject resultJson = setSelvasStatus(statusCode, returnObj);
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendInvitationMessage", resultJson.toString());
                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, JSONObject result) {

                        }
                    });
                }
            });

        }
    }

    /**
     * Stores a link for userId through the SDK; a successful reply is tagged with target "sms"
     * before it reaches onStoreLinkUrl.
     */
    public static void storeLinkUrlForSMS(String userId) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.storeLinkUrlForSMS(userId, new SelvasResponseListener() {
                        @Override
                        public void onError(int httpResult, int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToStoreLinkUrl", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, final JSONObject result) {

                            try {
                                JSONObject resultObj = result.getJSONObject("result");
                                resultObj.put("target", "sms");
                                result.put("result", resultObj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onStoreLinkUrl", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });

        }
    }

    /**
     * Accepts the lower-case names kakao, facebook, line, email, wechat and whatsapp; anything
     * else passes a null SNS_TYPE to the SDK. The type string itself, not the enum, is echoed as
     * target, so "line" gives target "line".
     */
    public static void storeLinkUrlForSNS(final String type) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SNS_TYPE snsType = null;
                    if ("kakao".equals(type)) {
                        snsType = SNS_TYPE.KAKAO;
                    } else if ("facebook".equals(type)) {
                        snsType = SNS_TYPE.FACEBOOK;
                    } else if ("line".equals(type)) {
                        snsType = SNS_TYPE.LINE;
                    } else if ("email".equals(type)) {
                        snsType = SNS_TYPE.EMAIL;
                    } else if ("wechat".equals(type)) {
                        snsType = SNS_TYPE.WECHAT;
                    } else if ("whatsapp".equals(type)) {
                        snsType = SNS_TYPE.WHATSAPP;
                    }

                    mSelvas.storeLinkUrlForSNS(snsType, new SelvasResponseListener() {
                        @Override
                        public void onError(int httpResult, int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onFailedToStoreLinkUrl", resultJson.toString());
                                }
                            });

                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, final JSONObject result) {
                            try {
                                JSONObject resultObj = result.getJSONObject("result");
                                resultObj.put("target", type);
                                result.put("result", resultObj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onStoreLinkUrl", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });

        }

    }

    /**
     * False before initialize or when the SDK reports LINE messaging unavailable.
     */
    public static boolean canOpenLine() {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {

            return mSelvas.isAvailableLineMessage();


        }
        return false;
    }


    /**
     * Only failures are reported, through the shared onFailedToSendInvitationMessage.
     */
    public static void inviteByLine(final String message) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.sendLineMessage(message, new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, JSONObject result) {
                            JSONObject returnObj = new JSONObject();
                            try {
                                returnObj.put("result", result.optString("result"));

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }

                            final JSONObject resultJson = setSelvasStatus(statusCode, returnObj);
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendInvitationMessage", resultJson.toString());

                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, JSONObject result) {

                        }
                    });
                }
            });

        }
    }


    /**
     * addressTo is split on commas, so "first,second" becomes two recipients; spaces after commas
     * stay in each entry. A null addressTo passes a null array to the SDK.
     */
    public static void sendEmail(final String addressTo, final String title, final String message) {

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String[] addresses = null;
                    if (addressTo != null) {
                        // Only failures are reported to Unity for email, as for the other
                        // invitation senders.
                        addresses = addressTo.split(",");

                    }
                    mSelvas.sendEmail(addresses, title, message, new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, JSONObject result) {
                            JSONObject returnObj = new JSONObject();
                            try {
                                returnObj.put("result", result.optString("result"));

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }

                            final JSONObject resultJson = setSelvasStatus(statusCode, returnObj);
                            UnityPlayer.UnitySendMessage(mCallback, "onFailedToSendInvitationMessage", resultJson.toString());
                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, JSONObject result) {

                        }
                    });
                }
            });

        }
    }


    /**
     * Does nothing and takes no arguments.
     */
    public static void openUrl() {

    }


    /**
     * Only buffers the flag; it takes effect at the next initialize, and only for the
     * "timelinechat" key.
     */
    public static void setEnabled(String apiCode, boolean isUse) {
        mSettingHash.put(apiCode, isUse);
    }

    /**
     * Resets the SDK's extended friend cache time on the UI thread, with no reply.
     */
    public static void resetFriendExCacheTime() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.resetFriendsExCacheTime();
                }
            });

        }
    }

    /**
     * Holds the literal separator that must join SKU lists into one string for queryInventory,
     * queryInventoryForPendingList and consumeProducts.
     */
    private static final class ListDataInterface {

        public static final String SPLIT_STRING = "skuSpliteString";

    }

    /**
     * A null name is rejected with a log, and the previous receiver is kept.
     */
    public static void registerChattingCallback(String callback) {
        if (callback != null) {
            mChattingCallback = callback;
        } else {
            SelvasLog.e(TAG, "registerChattingCallback function name is null");
        }
    }

    /**
     * Joins a chat room and routes four kinds of event to mChattingCallback: incoming message
     * batches (onIncomingMessage), disconnects (onDisconnectedRoom), reconnects
     * (onReconnectedRoom) and the join result (onEnterRoom or onFailedToEnterRoom). Every payload
     * carries room_name, with a null roomName reported as PUBLIC_CHATTING_ROOM_NAME.
     */
    public static void enterRoom(final String roomName) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SelvasLog.i(TAG, "enterRoom param name:" + roomName);
                    mSelvas.enterChatRoom(roomName, new SelvasChatListener() {

                        @Override
                        public void onChatMessage(final ArrayList<JSONObject> chatMessage) {
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    JSONObject resultJson = new JSONObject();
                                    JSONArray chatJsonArray = new JSONArray();
                                    try {
                                        // A null batch is still sent, with an empty message_list,
                                        // rather than skipped.
                                        if (chatMessage != null) {

                                            for (int i = 0; i < chatMessage.size(); i++) {
                                                chatJsonArray.put(chatMessage.get(i));
                                            }
                                        }
                                        String roomNameForResult;
                                        if (roomName == null) {
                                            roomNameForResult = PUBLIC_CHATTING_ROOM_NAME;
                                        } else {
                                            roomNameForResult = roomName;
                                        }

                                        resultJson.put("room_name", roomNameForResult);
                                        resultJson.put("message_list", chatJsonArray);
                                    } catch (JSONException e) {
                                    }
                                    UnityPlayer.UnitySendMessage(mChattingCallback, "onIncomingMessage", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onDisconnected() {

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    JSONObject resultJson = new JSONObject();
                                    try {
                                        String roomNameForResult;
                                        if (roomName == null) {
                                            roomNameForResult = PUBLIC_CHATTING_ROOM_NAME;
                                        } else {
                                            roomNameForResult = roomName;
                                        }

                                        resultJson.put("room_name", roomNameForResult);
                                    } catch (JSONException e) {
                                    }
                                    UnityPlayer.UnitySendMessage(mChattingCallback, "onDisconnectedRoom", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onReconnected() {

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject resultJson = new JSONObject();
                                    try {
                                        String roomNameForResult;
                                        if (roomName == null) {
                                            roomNameForResult = PUBLIC_CHATTING_ROOM_NAME;
                                        } else {
                                            roomNameForResult = roomName;
                                        }

                                        resultJson.put("room_name", roomNameForResult);
                                    } catch (JSONException e) {
                                    }
                                    UnityPlayer.UnitySendMessage(mChattingCallback, "onReconnectedRoom", resultJson.toString());
                                }

                            });
                        }

                    }, new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, JSONObject result) {
                            // The failure reply keeps the SDK's fields and statusCode and gains
                            // room_name inside the UI-thread task.
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        String roomNameForResult;
                                        if (roomName == null) {
                                            roomNameForResult = PUBLIC_CHATTING_ROOM_NAME;
                                        } else {
                                            roomNameForResult = roomName;
                                        }

                                        resultJson.put("room_name", roomNameForResult);
                                    } catch (JSONException e) {
                                    }
                                    UnityPlayer.UnitySendMessage(mChattingCallback, "onFailedToEnterRoom", resultJson.toString());
                                }
                            });
                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, JSONObject result) {
                            // Success discards the SDK body; Unity receives only room_name.
                            final JSONObject resultJson = new JSONObject();
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String roomNameForResult;
                                        if (roomName == null) {
                                            roomNameForResult = PUBLIC_CHATTING_ROOM_NAME;
                                        } else {
                                            roomNameForResult = roomName;
                                        }

                                        resultJson.put("room_name", roomNameForResult);
                                    } catch (JSONException e) {
                                    }
                                    UnityPlayer.UnitySendMessage(mChattingCallback, "onEnterRoom", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });

        }
    }


    /**
     * Only success is reported, as onLeaveRoom with room_name; errors are only logged and Unity
     * gets nothing.
     */
    public static void leaveRoom(final String roomName) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.leaveChatRoom(roomName, new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, JSONObject result) {
                            SelvasLog.i(TAG, "leaveRoom onError status:" + statusCode + "  result:" + result);
                        }

                        @Override
                        public void onSuccess(int httpResult, int statusCode, JSONObject result) {
                            final JSONObject resultJson = new JSONObject();
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String roomNameForResult;
                                        if (roomName == null) {
                                            roomNameForResult = PUBLIC_CHATTING_ROOM_NAME;
                                        } else {
                                            roomNameForResult = roomName;
                                        }

                                        resultJson.put("room_name", roomNameForResult);
                                    } catch (JSONException e) {
                                    }
                                    UnityPlayer.UnitySendMessage(mChattingCallback, "onLeaveRoom", resultJson.toString());
                                }
                            });
                        }
                    });
                }

            });

        }

    }

    /**
     * Sends the message through the SDK on the UI thread; this method reports nothing back to
     * Unity.
     */
    public static void sendChatMessage(final String roomName, final String message) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mSelvas.sendChatMessage(roomName, message);
                }
            });


        }
    }


    /**
     * Sends onNewMessage with only room_name each time the SDK signals new messages for roomName;
     * unregisterNewMessageHandler removes the listener.
     */
    public static void registerNewMessageHandler(final String roomName) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.registerNewChatMessageListener(roomName, new SelvasNewChatListener() {

                        @Override
                        public void onHasNewChatListener() {
                            final JSONObject resultJson = new JSONObject();
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String roomNameForResult;
                                        if (roomName == null) {
                                            roomNameForResult = PUBLIC_CHATTING_ROOM_NAME;
                                        } else {
                                            roomNameForResult = roomName;
                                        }

                                        resultJson.put("room_name", roomNameForResult);
                                    } catch (JSONException e) {
                                    }
                                    UnityPlayer.UnitySendMessage(mChattingCallback, "onNewMessage", resultJson.toString());
                                }
                            });
                        }
                    });
                }
            });

        }
    }

    /**
     * Removes the listener registered for roomName, with no reply to Unity.
     */
    public static void unregisterNewMessageHandler(final String roomName) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.unregisterNewChatMessageListener(roomName);
                }
            });

        }
    }


    /**
     * Passes the room name and the interval in seconds to the SDK unchanged.
     */
    public static void setIncomingMessageInterval(final String roomName, final int second) {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.setChatNotifyInterval(roomName, second);
                }
            });

        }
    }


    /**
     * Errors are dropped; only success reaches onGetInflowFriends.
     */
    public static void getInflowFriends() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.getInflowFriends(new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, JSONObject result) {

                        }

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);

                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onGetInflowFriends", resultJson.toString());
                                }
                            });

                        }
                    });
                }
            });

        }
    }

    /**
     * As with getInflowFriends, only success reaches Unity, here as onGetInvitationList.
     */
    public static void getInvitationList() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelvas.getInvitationList(new SelvasResponseListener() {

                        @Override
                        public void onError(int httpResult, int statusCode, JSONObject result) {

                        }

                        @Override
                        public void onSuccess(int httpResult, final int statusCode, final JSONObject result) {
                            final JSONObject resultJson = setSelvasStatus(statusCode, result);
                            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(mCallback, "onGetInvitationList", resultJson.toString());
                                }
                            });
                        }

                    });
                }
            });

        }
    }


    /**
     * False before initialize; otherwise the SDK's signed-in state for Play Games.
     */
    public static boolean isConnectGooglePlayGames() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return false;
        } else {
            return mSelvas.GooglePlayGameIsSignedIn();
        }
    }

    /**
     * Runs on the caller's thread rather than being posted to the UI thread, with no reply.
     */
    public static void googlePlayGameSignOut() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
        } else {
            mSelvas.GooglePlayGameSignOut();
        }

    }

    /**
     * Queries the SDK twice, once for the log line and once for the return value.
     */
    public static boolean isInvitationFromFacebook() {
        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return false;
        } else {
            SelvasLog.i(TAG, "isInvitationFromFacebook:" + mSelvas.isInvitationFromFacebook());
            return mSelvas.isInvitationFromFacebook();
        }
    }


    /**
     * Tells Unity through onReconnectRequired with an empty payload; if no receiver is stored yet,
     * it only logs.
     */
    public static void notifyReconnectRequered() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    UnityPlayer.UnitySendMessage(mCallback, "onReconnectRequired", "");
                } else {
                    SelvasLog.i(TAG, "reconnectRequired callback object is null");
                }
            }
        });

    }

    /**
     * Collects Serializable values under string keys and sends them as one JSON object to the
     * named Unity handler and method.
     */
    static class UnityMessage {
        private String handlerName;
        private String methodName;
        /**
         * A raw Map, so it can be passed straight to the JSONObject(Map) constructor when sending.
         */
        private Map params = new HashMap();

        public UnityMessage(String handlerName, String methodName) {
            this.handlerName = handlerName;
            this.methodName = methodName;
        }

        public void put(String key, Serializable value) {
            params.put(key, value);
        }

        /**
         * Sends only when both names are set; otherwise it logs and drops the message.
         */
        public void send() {
            if (methodName != null && handlerName != null) {
                String json = new JSONObject(params).toString();
                SelvasLog.d(TAG, "sending to Unity (" + handlerName + ") " + methodName + "(" + json + ")");
                UnityPlayer.UnitySendMessage(handlerName, methodName, json);
            } else {
                SelvasLog.e(TAG, "callback param are not defined  method:" + methodName + "  handler:" + handlerName);
            }

        }
    }


}
