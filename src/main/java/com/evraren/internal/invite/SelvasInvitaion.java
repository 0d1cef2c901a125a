/*
 * Requests invitation links from the invitation API and reports the outcome through a
 * Selvas.SelvasResponseListener. Public entry points turn an SNS type or a FunnelReferrer into a
 * URL-encoded referrer and append it to the API URL as query parameters. They then pass it to
 * requestInvitationUrl, which describes a POST for RequestHandler and handles the asynchronous
 * reply. The reply is split first on HTTP status and then on the JSON "error" field. Error code
 * 5101 also refreshes the invitation list kept by SelvasFriendsEX and SharedUtil.
 */
package com.evraren.internal.invite;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.friends.SelvasContacts;
import com.evraren.internal.friends.SelvasFriendsEX;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;
import com.evraren.referrer.FunnelReferrer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasInvitaion {

    private static final String TAG = "SelvasInvitaion";

    /**
     * Created on the first getInstance call; the class keeps no other state.
     */
    private static SelvasInvitaion sInstance = null;

    private SelvasInvitaion() {
    }

    public static SelvasInvitaion getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasInvitaion();
        }
        return sInstance;
    }

    public void storeLinkUrlWithMakeReferrer(final String medium, final String phoneNumber,
                                             Boolean isWithMessage, final Selvas.SelvasResponseListener listener) {
        // The SNS medium becomes the referrer, and the campaign is always "recommend_code"; no
        // recommend text is passed on, so the body carries only the optional hashed phone number,
        // package, market and, when asked, country.
        FunnelReferrer referrer = new FunnelReferrer(medium);
        referrer.setUtmCampaign("recommend_code");
        storeLinkUrlWithSearch(null, phoneNumber, isWithMessage, referrer, listener);
    }

    public void storeLinkUrlWithSearch(String text, String contact, Boolean isWithMessage,
            FunnelReferrer referrer, final Selvas.SelvasResponseListener listener) {
        // Stays null when no referrer is given, and invitationUrl then leaves the referrer
        // parameter out of the query.
        String encodeReferrer = null;
        try {
            if (referrer != null) {
                // Encoded only here; invitationUrl appends the value as it is.
                encodeReferrer = URLEncoder.encode(referrer.getUrl(), "UTF-8");
                SelvasLog.d(TAG, "reffererurl : " + referrer.getUrl());
                SelvasLog.d(TAG, "reffererurl encoding : " + encodeReferrer);
            }
            invitationUrl(text, contact, encodeReferrer, isWithMessage, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An encoding failure is reported as HTTP 200 with code 6009 and no data, the same as
            // in getShortMarketUrl.
            listener.onError(200, 6009, null);
        }
    }

    public void getShortMarketUrl(FunnelReferrer referrer, final Selvas.SelvasResponseListener listener) {
        String encodeReferrer = null;
        try {
            String url = Constants.getInstance().getApiUrl(Constants.ApiURL.INVITATION_URL);
            url += "?code=" + false;
            // Unlike storeLinkUrlWithSearch, referrer is used without a null check, so a null
            // referrer is not handled here.
            encodeReferrer = URLEncoder.encode(referrer.getUrl(), "UTF-8");
            url += "&referrer=" + encodeReferrer;
            // With text and contact null and isWithMessage false, the body holds only package_name
            // and market.
            requestInvitationUrl(null, null, url, false, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            listener.onError(200, 6009, null);
        }
    }

    public void invitationUrl(final String text, final String contact, final String referrer,
                              final boolean isWithMessage, final Selvas.SelvasResponseListener listener) {
        String url = Constants.getInstance().getApiUrl(Constants.ApiURL.INVITATION_URL);
        // Built by concatenation, for example base + "?code=true&referrer=" + encoded referrer,
        // whereas getShortMarketUrl sends code=false.
        url += "?code=" + true;
        if (referrer != null) {
            url += "&referrer=" + referrer;
        }
        requestInvitationUrl(text, contact, url, isWithMessage, listener);
    }

    private void requestInvitationUrl(final String text, final String contact, final String url, boolean isWithMessage,
                                      final Selvas.SelvasResponseListener listener) {
        // inputData is the request description RequestHandler takes: object, url, method, argument
        // (the POST body) and header.
        JSONObject inputData = new JSONObject();
        JSONObject args = new JSONObject();
        JSONObject header = new JSONObject();
        try {
            header.put("x-profile", "v1n");
            if(text != null){
                args.put("recommend_code", text);
            }
            if(contact != null){
                // The contact goes out only as its MD5 hash from Util.getMD5HashValue.
                args.put("hash_phone_number", Util.getMD5HashValue(contact));
            }
            args.put("package_name", InternalContext.getInstance().getApplicationContext().getPackageName());
            args.put("market", SelvasAppInfoClass.getInstance().getStoreType());
            
            // 초대메시지 사용 시 국가 정보 보냄
            if(isWithMessage){
            	args.put("country", SelvasUserInfoClass.getInstance().getCountry());
            }

            inputData.put("object", Constants.ApiURL.INVITATION_URL);
            inputData.put("url", url);
            inputData.put("method", "POST");
            inputData.put("argument", args);
            inputData.put("header", header);
        } catch (JSONException e1) {
            // A failure while building is only printed; the request is still sent with whatever
            // fields were already put.
            e1.printStackTrace();
        }
        RequestHandler.getInstance().request(inputData, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int httpStatus, String response) {
                if (httpStatus == 200) {
                    try {
                        JSONObject data = new JSONObject(response);
                        int errorCode = data.getInt("error");
                        // Removing "error" leaves the listener only the payload fields.
                        data.remove("error");
                        if (errorCode == 1000) {
                            listener.onSuccess(httpStatus, errorCode, data);
                        } else {
                            if (errorCode == 5101) {
                                setInstalledUser(Util.getMD5HashValue(contact));
                            }
                            listener.onError(httpStatus, errorCode, data);
                        }

                    } catch (JSONException e) {
                    	// Malformed JSON or a missing "error" key is reported with status 0, code
                    	// 40 and a "result" message.
                    	JSONObject errorData = new JSONObject();
                    	try {
                            errorData.put("result", "Json parsing error");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    	listener.onError(0, 40, errorData);
                    }
                } else {
                	// Every status other than 200 goes to Selvas.callbackRequestError, which is
                	// left to notify the listener.
                	Selvas.getInstance().callbackRequestError(httpStatus, response, listener);
                }
            }
        });
    }

    //연락처 설치자관리
    private synchronized void setInstalledUser(String hashphonenumber) {
        // Synchronized so that overlapping response callbacks update the invitation list one at a
        // time; the single value is wrapped in a list for SelvasContacts.getNotInstalledUser, and
        // the same result goes to both SelvasFriendsEX and SharedUtil.
        ArrayList<String> contactList = new ArrayList<String>();
        contactList.add(hashphonenumber);
        JSONArray datalist = SelvasContacts.getInstance().getNotInstalledUser(contactList);
        SelvasFriendsEX.getInstance().setInvitationListEx(datalist);
        SharedUtil.getInstance().putInvitationListEx(datalist,false);
    }

    /**
     * sns 별 추천코드 생성 순서
     */
    public void storeLinkUrlForSNS( Selvas.SNS_TYPE sns, Boolean isWithMessage, final Selvas.SelvasResponseListener listener) {
        // A null type fails at once with code 902 and the message from SelvasString index 9,
        // before any request is made.
        if (sns == null) {
            JSONObject object = new JSONObject();
            try {
                object.put("result", SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(200, 902, object);
        } else {
            StringBuilder sb = new StringBuilder();
            if (sns == Selvas.SNS_TYPE.FACEBOOK) {
                sb.append("sh_facebook");
            } else if (sns == Selvas.SNS_TYPE.KAKAO) {
                sb.append("sh_kakao");
            } else if (sns == Selvas.SNS_TYPE.LINE) {
                sb.append("sh_line");
            } else if (sns == Selvas.SNS_TYPE.EMAIL) {
                sb.append("sh_email");
            } else if (sns == Selvas.SNS_TYPE.WECHAT) {
                sb.append("sh_wechat");
            } else {
                // Any SNS_TYPE not matched above, not only WhatsApp, maps to "sh_whatsapp".
                sb.append("sh_whatsapp");
            }
            // For example KAKAO gives medium "sh_kakao" with no phone number.
            getInstance().storeLinkUrlWithMakeReferrer(sb.toString(), null, isWithMessage, listener);
        }
    }


}
