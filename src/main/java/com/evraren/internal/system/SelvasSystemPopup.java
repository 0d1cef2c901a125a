/*
 * Runs the pre-game server checks: activation code validation, login popup list, client version
 * popup and system inspection, each reporting through a Selvas response listener. Internal users
 * skip the network for the last three and get canned success results. The three popup checks share
 * one private request method. It sends client credentials and device details without the user
 * token and turns failures into one error shape. It also records the activation flag from each
 * successful reply, which getIsActivatedACTCode exposes.
 */
package com.evraren.internal.system;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasSystemPopup {
    /**
     * Updated only by the private checkSystemPopup on a success reply; stays false until such a
     * reply arrives.
     */
    private boolean mIsActiavedACTCode = false;

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static SelvasSystemPopup sInstance = null;
    public static SelvasSystemPopup getInstance(){
        if(sInstance == null){
            sInstance = new SelvasSystemPopup();
        }

        return sInstance;
    }

    public boolean getIsActivatedACTCode() {
        return mIsActiavedACTCode;
    }

    /**
     * Sends the code as a GET argument. A non-200 HTTP status is reported as error 600 with a
     * localized message. A 200 reply counts as success only when its error field equals 1000, and
     * the reply is passed on with that field removed.
     */
    public void checkActivationCode(String code, final Selvas.SelvasResponseListener listener) {
        try {
            JSONObject actArgs = new JSONObject();
            JSONObject actParam = new JSONObject();

            actArgs.put("code", code);

            actParam.put("object", Constants.ApiURL.ACTIVATION_CHECK2_URL);
            actParam.put("method", "GET");
            actParam.put("argument", actArgs);

            RequestHandler.getInstance().request(actParam, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int status, String response) {
                    if(status != 200){
                        JSONObject result = new JSONObject();
                        try {
                            result.put("result", SelvasString.getString(13));
                        } catch (JSONException ignored) {}
                        listener.onError(status, 600, result);
                    }else{
                        try {
                            JSONObject actCodeRespone = new JSONObject(response);
                            int error = (int)actCodeRespone.remove("error");
                            if(error == 1000){
                                listener.onSuccess(status, error, actCodeRespone);
                            }else{
                                listener.onError(status, error, actCodeRespone);
                            }
                        } catch (JSONException ignored) {}
                    }
                }
            });
        }catch(JSONException ignored){
        }
    }

    /**
     * Success always reports 200 and 1000 with the popup_list array under result; internal users
     * get an empty array. If the reply lacks popup_list, putting the null removes result, so the
     * listener sees an empty object.
     */
    public void loginPopup(final Selvas.SelvasResponseListener listener){
        if(SelvasUserInfoClass.getInstance().getIsInternalUser()){
            JSONObject result = new JSONObject();
            try {
                result.put("result", new JSONArray());
            } catch (JSONException ignored) {}
            listener.onSuccess(200, 1000, result);
        }else {
            // The multi-language setting picks the endpoint here and also decides whether language
            // and package name are sent.
            checkSystemPopup("GET",
                    Constants.getIsMultiLang() ? Constants.ApiURL.LOGIN_POPUP_URL_EX : Constants.ApiURL.LOGIN_POPUP_URL,
                    new Selvas.SelvasResponseListener() {
                @Override
                public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
                    JSONObject popupList = new JSONObject();
                    try {
                        popupList.put("result", result.optJSONArray("popup_list"));
                    } catch (JSONException ignored) {}
                    listener.onSuccess(200, 1000, popupList);
                }

                @Override
                public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                    listener.onError(httpStatus, selvasStatus, result);
                }
            });
        }
    }

    /**
     * Reduces the reply to the first popup_list entry, the only one this method passes on.
     */
    public void checkClientVersion(final Selvas.SelvasResponseListener listener) {
        if(SelvasUserInfoClass.getInstance().getIsInternalUser()){
            listener.onSuccess(200, 1000, new JSONObject());
        }else{
            checkSystemPopup("GET",
                    Constants.getIsMultiLang() ? Constants.ApiURL.CHECK_VERSION_URL_EX : Constants.ApiURL.CHECK_VERSION_URL,
                    new Selvas.SelvasResponseListener() {
                        @Override
                        public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
                            JSONObject popupInfo = new JSONObject();
                            try {
                                // optJSONObject(0) yields null on an empty array, which leaves
                                // result unset in popupInfo.
                                popupInfo.put("result", result.optJSONArray("popup_list").optJSONObject(0));
                            } catch (JSONException ignored) {
                            }
                            listener.onSuccess(200, 1000, popupInfo);
                        }

                        @Override
                        public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                            listener.onError(httpStatus, selvasStatus, result);
                        }
                    });
        }
    }

    /**
     * Converts the inspection reply into a one-element list under result, with channelId fixed at
     * 1. Internal users always see isCheckSystem false.
     */
    public void checkSystemPopup(final Selvas.SelvasResponseListener listener){
        if(SelvasUserInfoClass.getInstance().getIsInternalUser()){
            JSONObject result = new JSONObject();
            JSONArray systemInfoList = new JSONArray();
            JSONObject systemInfo = new JSONObject();
            try {
                systemInfo.put("channelId",1);
                systemInfo.put("isCheckSystem",false);
                systemInfoList.put(systemInfo);
                result.put("result",systemInfoList);
                listener.onSuccess(200, 1000, result);
            } catch (JSONException ignored) {}
        }else {
            checkSystemPopup("POST", Constants.ApiURL.INSPECT_SYSTEM_URL, new Selvas.SelvasResponseListener() {
                @Override
                public void onSuccess(int httpStatus, int selvasStatus, JSONObject inspectResult) {
                    JSONObject result = new JSONObject();
                    JSONArray systemInfoList = new JSONArray();
                    JSONObject systemInfo = new JSONObject();
                    // A missing or zero system_popup_id means no inspection notice. Any other id
                    // adds its title and content with isCheckSystem true.
                    int popupId = inspectResult.optInt("system_popup_id", 0);
                    try {
                        systemInfo.put("channelId", 1);
                        if (popupId == 0) {
                            systemInfo.put("isCheckSystem", false);
                        } else {
                            systemInfo.put("isCheckSystem", true);
                            systemInfo.put("title", inspectResult.optString("system_popup_title"));
                            systemInfo.put("content", inspectResult.optString("system_popup_content"));
                        }
                        systemInfoList.put(systemInfo);
                        result.put("result", systemInfoList);
                    } catch (JSONException ignored) {
                    }
                    // Unlike the login and version wrappers, this passes through the received HTTP
                    // and server statuses instead of fixing them to 200 and 1000.
                    listener.onSuccess(httpStatus, selvasStatus, result);
                }

                @Override
                public void onError(int httpStatus, int selvasStatus, JSONObject result) {
                    listener.onError(httpStatus, selvasStatus, result);
                }
            });
        }
    }

    /**
     * Shared request path for the three popup checks. Callers get the reply's result object on
     * success, and on failure either the full reply or a status-600 message.
     */
    private void checkSystemPopup(String method,Constants.ApiURL url, final Selvas.SelvasResponseListener listener){
        JSONObject inspectArgs = new JSONObject();
        JSONObject inspectParam = new JSONObject();
        JSONObject inspectHeader = new JSONObject();
        try {
            inspectHeader.put("x-profile", "v1n");
            SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
            DeviceUtils deviceUtils = DeviceUtils.getInstance();
            SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
            // The Authorization header carries the client id and secret key as quoted key-value
            // pairs, taken from the app info singleton.
            inspectHeader.put("Authorization", "client_id=\"" + appInfo.getGameClientId() + "\",secret_key=\"" + appInfo.getGameSecretKey() + "\"");

            inspectArgs.put("client_id", appInfo.getGameClientId());
            inspectArgs.put("app_version", appInfo.getAppVersion());
            inspectArgs.put("device_model", deviceUtils.getDevice_model());
            inspectArgs.put("os_name", deviceUtils.getOs());
            inspectArgs.put("country", userInfo.getCountry());
            inspectArgs.put("market", appInfo.getStoreType());

            if (Constants.getIsMultiLang()) {
                inspectArgs.put("language", userInfo.getInternalLanguage());
                inspectArgs.put("package_name", InternalContext.getInstance().getApplicationContext().getPackageName());
            }

            inspectParam.put("object", url);
            inspectParam.put("method", method);
            inspectParam.put("argument", inspectArgs);
            inspectParam.put("header", inspectHeader);
            // Asks RequestHandler not to attach the access token; identification travels in the
            // Authorization header instead.
            inspectParam.put("isAttachToken", false);

            RequestHandler.getInstance().request(inspectParam, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String requestId, int status, String response) {
                    if(status != 200){
                        JSONObject result = new JSONObject();
                        try {
                            result.put("result", SelvasString.getString(13));
                        } catch (JSONException ignored) {}
                        listener.onError(status, 600, result);
                    }else {
                        try {
                            JSONObject inspectRespone = new JSONObject(response);
                            // The error field is removed so listeners receive only the remaining
                            // payload; 1000 is the only code treated as success.
                            int error = (int)inspectRespone.remove("error");
                            if (error == 1000) {
                                JSONObject inspectResult = inspectRespone.optJSONObject("result");
                                // The activation flag is removed from the result before it reaches
                                // the listener, so callers read it through getIsActivatedACTCode
                                // instead.
                                mIsActiavedACTCode = (boolean)inspectResult.remove("activation");
                                listener.onSuccess(status, error, inspectResult);
                            } else {
                                listener.onError(status, error, inspectRespone);
                            }
                        } catch (JSONException e) {
                            Selvas.getInstance().sendJsonExceptionCallback(listener);
                        }
                    }
                }
            });
        } catch (JSONException ignored) {
        }
    }
}
