/*
 * Submits a recommend code to claim a reward. queryUserForReward marks the singleton busy, checks
 * the code with isAvailableCheckRecommendCode, then POSTs the code and a channel and maps the
 * server's "error" value to onSuccess or onError. Along the way it updates SelvasUserInfoClass,
 * marking the reward query as done and clearing the UTM campaign, which makes later calls fail the
 * check. mIsProcessing stays true from entry until a listener call or a caught exception ends the
 * request, and isProcessing exposes that state.
 */
package com.evraren.internal.friends;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;

import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasRegisterRecommendCode {
    private static SelvasRegisterRecommendCode sInstance = null;
    /**
     * True while a reward query is in flight. Every exit path of queryUserForReward sets it back
     * to false before calling the listener.
     */
    private boolean mIsProcessing = false;

    private SelvasRegisterRecommendCode() {}

    public static SelvasRegisterRecommendCode getInstance() {
        if (sInstance == null)
            sInstance = new SelvasRegisterRecommendCode();

        return sInstance;
    }

    public boolean isProcessing() {return mIsProcessing;}

    public void queryUserForReward(final String source, String code, final Selvas.SelvasResponseListener listener)
    {
        mIsProcessing = true;
        // A rejected code is reported as status 200, error 902, with SelvasString entry 9 and no
        // request sent.
        if(!isAvailableCheckRecommendCode(code))
        {
            JSONObject result = new JSONObject();
            try {
                result.put("result",SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
                mIsProcessing = false;
                listener.onError(200, 902, result);
            }catch (JSONException e) {e.printStackTrace();}

            return;
        }

        JSONObject rewardParam = new JSONObject();
        JSONObject rewardHeader = new JSONObject();
        JSONObject rewardArgs = new JSONObject();
        try {
            rewardHeader.put("x-profile", "v1n");
            rewardArgs.put("recommend_code", code);
            // A null source means the channel falls back to the UTM source already stored for the
            // user.
            if(source == null) {
                rewardArgs.put("channel", SelvasUserInfoClass.getInstance().getUtmSource());
            }
            else {
                rewardArgs.put("channel", source);
            }
            rewardParam.put("object", Constants.ApiURL.REWARD_CODE_URL);
            rewardParam.put("method", "POST");
            rewardParam.put("header", rewardHeader);
            rewardParam.put("argument", rewardArgs);
        } catch (JSONException e) { e.printStackTrace();}

        RequestHandler.getInstance().request(rewardParam, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200) {
                    callbackRequestError(status, response, listener);
                } else {
                    try {
                        final JSONObject rewardResp = new JSONObject(response);

                        // The "error" field is read and then removed, so listeners only see the
                        // remaining fields.
                        final int error = rewardResp.optInt("error");
                        rewardResp.remove("error");
                        String friendsId = null;
                        // Code 1000 counts as a success only if "fr_user_id" is non-empty.
                        // optString returns "" when the key is absent, so that case lands in the
                        // onError branch with code 1000.
                        if (error == 1000) {
                            JSONObject rewardResult = rewardResp.optJSONObject("result");
                            if(rewardResult != null)
                            {
                                friendsId = rewardResult.optString("fr_user_id");
                            }

                            if(friendsId == null || friendsId.isEmpty()) {
                                //빈칸으로 넘어오면 안됨
                                SelvasUserInfoClass.getInstance().setIsQueryUserForReward(true);
                                SelvasUserInfoClass.getInstance().setUtmCampaign(null);
                                rewardResp.remove("error");
                                mIsProcessing = false;
                                listener.onError(status, error, rewardResp);
                            }
                            else
                            {
                                // On success the query is recorded and the campaign cleared. The
                                // explicit source, if one was given, is stored, and the user is
                                // marked as an invitee.
                                SelvasUserInfoClass.getInstance().setIsQueryUserForReward(true);
                                SelvasUserInfoClass.getInstance().setUtmCampaign(null);

                                if(source != null)  SelvasUserInfoClass.getInstance().setUtmSource(source);
                                SelvasUserInfoClass.getInstance().setInviteesStatus(SelvasUserInfoClass.INVITEES_STATUS.INVITEES_USER);
                                mIsProcessing = false;
                                listener.onSuccess(status, error, rewardResp);
                            }
                        } else {
                            // Codes 5502 and 5500 also mark the query as done and clear the
                            // campaign. Any other code leaves those values as they were, so a
                            // later call can still pass the check.
                            if(error == 5502)
                            {
                                JSONObject rewardResult = rewardResp.optJSONObject("result");
                                if(rewardResult != null)
                                {
                                    friendsId = rewardResult.optString("fr_user_id");
                                }

                                SelvasUserInfoClass.getInstance().setIsQueryUserForReward(true);
                                SelvasUserInfoClass.getInstance().setUtmCampaign(null);
                            }
                            else if(error == 5500)
                            {
                                SelvasUserInfoClass.getInstance().setIsQueryUserForReward(true);
                                SelvasUserInfoClass.getInstance().setUtmCampaign(null);
                            }

                            mIsProcessing = false;
                            listener.onError(status, error, rewardResp);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackRequestError(status, null, listener);
                    } catch (Exception e) {mIsProcessing = false; e.printStackTrace();}
                }
            }
        });
    }

    /**
     * Returns true only when the code is non-empty, the account is new, no reward query has been
     * recorded, and a "wlan" interface exists. A new, unqueried account without one is marked as
     * queried and its campaign cleared, so a later call with Wi-Fi present still returns false.
     */
    private boolean isAvailableCheckRecommendCode(String code)
    {
        boolean bRet = false;
        boolean bWlan = hasWlanNetworkInterfaces();
        if (code != null && !code.isEmpty()) {
            if(SelvasUserInfoClass.getInstance().getIsNewAccount() && !SelvasUserInfoClass.getInstance().getIsQueryUserForReward()) {
                if(bWlan) {
                    bRet = true;
                }
                else {
                    SelvasUserInfoClass.getInstance().setIsQueryUserForReward(true);
                    SelvasUserInfoClass.getInstance().setUtmCampaign(null);
                }
            }
        }

        return bRet;
    }

    /**
     * Matches interface names that contain "wlan", ignoring case. If enumerating the interfaces
     * throws, the exception is caught and the result stays false.
     */
    private boolean hasWlanNetworkInterfaces() {
        boolean bWlan = false;
        try {
            for (NetworkInterface netInt : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (netInt.getName().toLowerCase().contains("wlan")) {
                    bWlan = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bWlan;
    }

    /**
     * A null or unparseable body gives error 600 with SelvasString entry 13. Otherwise the body is parsed, and
     * the server's own "error" value becomes the error code, with that field removed from the
     * result.
     */
    private void callbackRequestError(int status, String response, Selvas.SelvasResponseListener listener)
    {
        if (response == null)
        {
            JSONObject resultObj = new JSONObject();
            try {
                resultObj.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
            } catch (JSONException e) {e.printStackTrace();}

            mIsProcessing = false;
            listener.onError(status, 600, resultObj);
        }
        else
        {
            try {
                final JSONObject result = new JSONObject(response);
                final int error = result.optInt("error");

                result.remove("error");
                mIsProcessing = false;
                listener.onError(status, error, result);
            }catch (JSONException e) { e.printStackTrace(); callbackRequestError(status, null, listener);}
        }
    }
}
