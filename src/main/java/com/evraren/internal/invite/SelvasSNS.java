/*
 * Finds referral codes in the device's recent SMS and MMS inbox messages and sends invitation text
 * by SMS, by share intents aimed at a fixed messaging package, or by e-mail. The code search first
 * fetches a rule from the server: a list of tokens every message must contain, plus start and end
 * markers around the code. The SMS and MMS searches then append matches to one shared JSON array,
 * which is sorted newest first and returned. Share and e-mail paths fetch a default invitation
 * text through SelvasInvitaion when the caller passes no message. The e-mail path caches a
 * preferred mail package in instance fields, so the singleton carries that state between calls.
 */
package com.evraren.internal.invite;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasSNS {
    /**
     * Created lazily by getInstance and never reset, so the e-mail fields below persist for the
     * life of the process.
     */
    private static SelvasSNS sInstance = null;
    private String TAG = "SelvasSMS";

    /**
     * Package names from the server, set by getEmailPackageNameList. Stays null when the reply
     * lacks the key.
     */
    private JSONArray mEmailPackageList = null;
    /**
     * The first installed handler whose package appears in mEmailPackageList. Once set, it is
     * never cleared, and later e-mails are pinned to it.
     */
    private String mEmailPackageName = null;

    /**
     * Set true on the first e-mail launch, so sendEmailWithMessage skips the server fetch of the
     * package list from then on.
     */
    private boolean mIsSendedEmail = false;

    private SelvasSNS() {
    }

    /**
     * Unsynchronized lazy creation. All callers share the one instance and its cached e-mail
     * state.
     */
    public static SelvasSNS getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasSNS();
        }
        return sInstance;
    }

    @Deprecated
    public void inviteBySms(String phoneNumber, String messgae, final Selvas.SelvasResponseListener listener) {
    }

    /**
     * Does nothing when listener is null, since the result can only be delivered through it. On
     * success the listener gets {"result":{"recommend_code":[...]}}, where each entry holds name,
     * number, code and date.
     */
    public void getRecommendCodeFromSMSMMS(final Selvas.SelvasResponseListener listener) {

        if (listener != null) {
            JSONObject queryParam = new JSONObject();
            try {
                queryParam.put("object", Constants.ApiURL.FIND_RECOMMEND_CODE_RULE_URL);
                queryParam.put("method", "GET");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestHandler.getInstance().request(queryParam, new ResponseListener() {
                public void onResponse(String elapsedTime, String requestId, int status, String response) {
                    try {
                        // Any non-200 status goes to the shared error callback without touching
                        // the inbox.
                        if (status != 200) {
                            Selvas.getInstance().callbackRequestError(status, response, listener);
                        } else {
                            Context context = InternalContext.getInstance().getApplicationContext();
                            JSONArray resultJsonArray = new JSONArray();

                            JSONObject resultJsonObj = new JSONObject(response);
                            // A reply without a "rule" array makes ruleArray null. The length call
                            // then throws, and the outer catch reports it with onError code 904.
                            JSONArray ruleArray = resultJsonObj.optJSONArray("rule");
                            // Each rule element must be an object with a "token" string. A message
                            // counts only if it contains every token. An empty rule array lets
                            // every message through to marker extraction.
                            String[] ruleTokens = new String[ruleArray.length()];
                            for (int r = 0; r < ruleArray.length(); r++) {
                                JSONObject rule_obj = (JSONObject) ruleArray.get(r);
                                ruleTokens[r] = rule_obj.getString("token");
                            }
                            String start_char = resultJsonObj.getString("start_char");
                            String end_char = (resultJsonObj.getString("end_char"));
                            // Both searches append to the same resultJsonArray, SMS matches first
                            // and then MMS, so the sort below merges them.
                            searchSMSMessage(context, resultJsonArray, ruleTokens, start_char, end_char);
                            searchMMSMessage(context, resultJsonArray, ruleTokens, start_char, end_char);

                            // Sorting is skipped for zero or one match, where order cannot change.
                            if (resultJsonArray.length() > 1) {
                                // newest first
                                resultJsonArray = Util.sortJSONArray(resultJsonArray, new Comparator() {
                                    @Override
                                    public int compare(Object a, Object b) {
                                        String valA = "";
                                        String valB = "";

                                        // Dates are compared as strings. Both searches store
                                        // millisecond values, so string order matches numeric
                                        // order only while the compared strings have the same
                                        // number of digits. A missing date sorts as "" and ends up
                                        // last.
                                        valA = ((JSONObject) a).optString("date", "");
                                        valB = ((JSONObject) b).optString("date", "");

                                        valA = valA.toLowerCase();
                                        valB = valB.toLowerCase();

                                        // Arguments are reversed (b against a) to give descending
                                        // order.
                                        return valB.compareTo(valA);
                                    }
                                });
                            }
                            JSONObject result = new JSONObject();
                            JSONObject obj = new JSONObject();
                            obj.put("recommend_code", resultJsonArray);
                            result.put("result", obj);

                            // The array is returned even when empty. Finding no codes is still a
                            // success with code 1000.
                            listener.onSuccess(status, 1000, result);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        JSONObject result = new JSONObject();
                        try {
                            result.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
                        } catch (JSONException ee) {
                        }
                        listener.onError(0, 904, result);
                    }
                }
            });
        }
    }

    /**
     * Looks at inbox SMS from the last seven days, newest first. For each body that holds every
     * rule token, it takes the text between the first start_char and the first end_char and
     * appends it to results.
     */
    private void searchSMSMessage(Context context, JSONArray results, String[] rule, String start_char, String end_char) {
        Uri message = Uri.parse("content://sms/inbox");
        ContentResolver cr = context.getContentResolver();
        // Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in an int
        // before widening to long.
        long limit_day = 1000 * 60 * 60 * 24 * 7;
        long whereMs = Calendar.getInstance().getTimeInMillis() - limit_day;

        String[] projection = {"type", "address", "date", "body"};
        // The SMS provider stores date in milliseconds, so the cutoff compares directly with no
        // unit change.
        String whereStr = "date > " + String.valueOf(whereMs);
        String orderStr = "date DESC";
        Cursor c = cr.query(message, projection, whereStr, null, orderStr);
        // The count is read once and the loop steps the cursor manually, so it visits exactly that
        // many rows.
        int totalSMSCount = c.getCount();

        if (c.moveToFirst()) {
            for (int i = 0; i < totalSMSCount; i++) {

                String body = c.getString(c.getColumnIndexOrThrow("body"));
                boolean isExistRule = true;
                for (String r : rule) {
                    // Token checks are case-sensitive substring matches, and the first missing
                    // token rejects the message.
                    if (body.indexOf(r) == -1) {
                        isExistRule = false;
                        break;
                    }
                }

                if (isExistRule) {
                    // Both markers are the first occurrence in the whole body. Example: body "code
                    // [ABC123] here" with markers "[" and "]" gives startIndex 5 and endIndex 12,
                    // so substring(6, 12) is "ABC123".
                    int startIndex = body.indexOf(start_char);
                    int endIndex = body.indexOf(end_char);
                    // Skips a body where either marker is missing or the end marker comes first.
                    // Equal indexes cannot pass, since start < end is required.
                    if (startIndex < endIndex && startIndex != -1 && endIndex != -1) {
                        // If start_char is longer than one character and overlaps end_char, start
                        // + length could pass endIndex. Here, one-character markers are assumed by
                        // the arithmetic.
                        String code = body.substring(startIndex + start_char.length(), endIndex);
                        String number = c.getString(c.getColumnIndexOrThrow("address"));
                        // Resolves the sender to a contact name through Util. The raw address is
                        // stored too, so the entry is still useful when no contact matches.
                        String name = Util.getContactNameViaNumber(context, number);
                        // Kept as the provider's millisecond string, which the caller's comparator
                        // sorts lexicographically.
                        String date = c.getString(c.getColumnIndexOrThrow("date"));

                        JSONObject objResult = new JSONObject();
                        try {
                            objResult.put("name", name);
                            objResult.put("number", number);
                            objResult.put("code", code);
                            objResult.put("date", date);
                            results.put(objResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Advances even when the row was rejected, so every counted row is visited once.
                c.moveToNext();
            }
        }
        c.close();
    }

    /**
     * Works in two passes. The first gathers the ids and dates of recent inbox MMS. The second
     * queries their parts with one OR-joined selection, and each text/plain part goes through the
     * same token and marker extraction as SMS.
     */
    private void searchMMSMessage(Context context, JSONArray results, String[] rule, String start_char, String end_char) {
        Uri message = Uri.parse("content://mms/inbox");
        Uri message_part = Uri.parse("content://mms/part");

        String[] projection = {"_id", "date"};
        String[] projection_part = {"mid", "ct", "text"};

        // Maps each MMS _id to its date converted to milliseconds, so entries from both searches
        // sort on the same scale.
        HashMap<String, String> map = new HashMap<String, String>();

        long limit_day = 1000 * 60 * 60 * 24 * 7;
        long whereMs = Calendar.getInstance().getTimeInMillis() - limit_day;

        // MMS dates are stored in seconds
        String whereStr = "date > " + String.valueOf(whereMs / 1000);
        String orderStr = "date DESC";


        // With the cutoff in seconds, an MMS at now minus three days passes, because its stored
        // seconds exceed (now - 604,800,000 ms) / 1000.
        Cursor c = context.getContentResolver().query(message, projection, whereStr, null, orderStr);
        int totalSMSCount = c.getCount();

        // whereStr is reused to build the part selection. Example: ids 12 and 15 produce "mid = 12
        // or mid = 15".
        whereStr = "";
        if (c.moveToFirst()) {
            for (int i = 0; i < totalSMSCount; i++) {
                if (whereStr.length() > 0)
                    whereStr += " or ";

                String strInboxID = c.getString(c.getColumnIndexOrThrow("_id"));
                long lInboxDate = c.getLong(c.getColumnIndexOrThrow("date"));

                whereStr += "mid = " + strInboxID;

                // MMS dates are seconds. Multiplying by 1000 gives 1,700,000,000 →
                // 1,700,000,000,000, which matches the SMS millisecond format.
                map.put(strInboxID, String.valueOf(lInboxDate * 1000));

                c.moveToNext();
            }
        }
        c.close();

        // An empty selection means no recent MMS, so the part query is skipped entirely. That
        // avoids querying every part in the store.
        if (whereStr.length() > 0) {
            c = context.getContentResolver().query(message_part, projection_part, whereStr, null, null);
            totalSMSCount = c.getCount();

            if (c.moveToFirst()) {
                for (int i = 0; i < totalSMSCount; i++) {
                    String mime = c.getString(c.getColumnIndexOrThrow("ct"));

                    // Only plain-text parts are searched. Images, SMIL and other parts of the same
                    // message are ignored.
                    if (mime.compareTo("text/plain") == 0) {
                        String body = c.getString(c.getColumnIndexOrThrow("text"));
                        boolean isExistRule = true;
                        for (String r : rule) {
                            if (body.indexOf(r) == -1) {
                                isExistRule = false;
                                break;
                            }
                        }

                        if (isExistRule) {
                            int startIndex = body.indexOf(start_char);
                            int endIndex = body.indexOf(end_char);
                            if (startIndex < endIndex && startIndex != -1 && endIndex != -1) {
                                String code = body.substring(startIndex + start_char.length(), endIndex);
                                // The MMS part row carries only the message id, so the sender has
                                // to be looked up separately in that message's address table.
                                String number = getAddressNumberViaMid(context, c.getInt(c.getColumnIndexOrThrow("mid")));
                                String name = Util.getContactNameViaNumber(context, number);
                                // The date comes from the map built in the first pass, keyed by
                                // the same mid string.
                                String date = map.get(c.getString(c.getColumnIndexOrThrow("mid")));

                                JSONObject objResult = new JSONObject();
                                try {
                                    objResult.put("name", name);
                                    objResult.put("number", number);
                                    objResult.put("code", code);
                                    objResult.put("date", date);
                                    results.put(objResult);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }
    }

    /**
     * Queries the address rows of one MMS and picks a sender number. The last address that is all
     * digits once '-' is removed wins. If none qualifies, the first non-null address is used, and
     * if there are none at all, it returns "".
     */
    private String getAddressNumberViaMid(Context context, int id) {
        String selectionAdd = "msg_id=" + id;
        String uriStr = MessageFormat.format("content://mms/{0}/addr", new Object[]{Integer.valueOf(id)});
        Uri uriAddress = Uri.parse(uriStr);
        Cursor cAdd = context.getContentResolver().query(uriAddress, null, selectionAdd, null, null);
        String ret_number = null;

        if (cAdd.moveToFirst()) {
            do {
                String number = cAdd.getString(cAdd.getColumnIndex("address"));
                if (number != null) {
                    try {
                        // The parse only tests the number's shape, and its value is discarded.
                        // Example: "555-0100" becomes "5550100", which parses, so it replaces any
                        // earlier choice. A value like "+15550100" also parses, because
                        // Long.parseLong accepts a leading sign.
                        Long.parseLong(number.replace("-", ""));
                        ret_number = number;
                    } catch (NumberFormatException nfe) {
                        // A non-numeric address is only a fallback. It is kept if nothing was
                        // chosen yet and never overrides an earlier value.
                        if (ret_number == null) {
                            ret_number = number;
                        }
                    }
                }
            }
            while (cAdd.moveToNext());
        }
        if (cAdd != null) {
            cAdd.close();
        }
        return ret_number == null ? "" : ret_number;
    }

    public void sendSMS(final Activity activity, String phoneNumber, final String message, final Selvas.SelvasResponseListener listener) {
    }

    /**
     * Reports an SMS send failure with code 903 and the text from SelvasString index 7.
     */
    private void sendSMSFailCallback(Selvas.SelvasResponseListener listener) {
        JSONObject reason = new JSONObject();
        try {
            reason.put("result", SelvasString.getString(SelvasString.se_str_FAIL_SEND_SMS));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        listener.onError(0, 903, reason);

    }

    /**
     * Registers a one-shot receiver for the "SMS_SENT" broadcast before sending, then sends the
     * text as one or several parts. Results arrive asynchronously through listener, never as a
     * return value.
     */
    private void sendSMS(String phoneNumber, final String message,
                        final String recommendCode, final Selvas.SelvasResponseListener listener)
                                                                            throws Exception {
        // Size is measured in bytes by Util.getByteSize, not in characters, to pick between a
        // single and a multipart send.
        int length = Util.getByteSize(message);
        SmsManager smsManager = SmsManager.getDefault();
        Context context = InternalContext.getInstance().getApplicationContext();
        // Request code 0 and flags 0 mean repeated calls share a matching PendingIntent for the
        // same "SMS_SENT" action.
        PendingIntent sendPi = PendingIntent.getBroadcast(context,
                                                            0,
                                                            new Intent("SMS_SENT"),
                                                            0);

        // Registered before the send call, so the sent-status broadcast cannot arrive before
        // anyone is listening.
        context.registerReceiver(new BroadcastReceiver(){
            @Override public void onReceive(Context context, Intent _intent) {
                // Unregisters on the first broadcast. A multipart send reporting more than once
                // would therefore reach this listener only once.
                context.unregisterReceiver(this);
                JSONObject reason = new JSONObject();
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        JSONObject resultObject = new JSONObject();
                        // With a recommend code, the success payload echoes it under
                        // result.recommend_code. Without one, result holds a fixed message string.
                        if (recommendCode != null) {

                            try {
                                JSONObject object = new JSONObject();
                                object.put("recommend_code", recommendCode);

                                resultObject.put("result", object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            //전화번호와 초대 메시지로만 보내는 초대
                            try {
                                resultObject.put("result", SelvasString.getString(SelvasString.se_str_SUCCESS_SEND_SMS));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Success always reports HTTP-style 200 with code 1000.
                        listener.onSuccess(200, 1000, resultObject);
                        break;

                    // All four failure codes below produce the same 903 error and message. A
                    // result code not listed triggers no callback at all.
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        try {
                            reason.put("result", SelvasString.getString(SelvasString.se_str_FAIL_SEND_SMS));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        listener.onError(0, 903, reason);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        try {
                            reason.put("result", SelvasString.getString(SelvasString.se_str_FAIL_SEND_SMS));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        listener.onError(0, 903, reason);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        try {
                            reason.put("result", SelvasString.getString(SelvasString.se_str_FAIL_SEND_SMS));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        listener.onError(0, 903, reason);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        try {
                            reason.put("result", SelvasString.getString(SelvasString.se_str_FAIL_SEND_SMS));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        listener.onError(0, 903, reason);
                        break;
                }
            }
        }, new IntentFilter("SMS_SENT"));

        // At 80 bytes or more the message is split with divideMessage, and only one sent intent is
        // passed for all the parts.
        if (length >= 80) {
            SelvasLog.d(TAG, "send mms");

            ArrayList<String> partMessage = smsManager.divideMessage(message);
            ArrayList<PendingIntent> arraySendPi = new ArrayList<PendingIntent>();
            arraySendPi.add(sendPi);


            smsManager.sendMultipartTextMessage(phoneNumber, null, partMessage, arraySendPi, null);

        } else {
            SelvasLog.d(TAG, "send sms");
            smsManager.sendTextMessage(phoneNumber, null, message, sendPi, null);
        }
    }

    /**
     * Builds share text from response.message.body_message. It returns null when either the
     * message object or the body is missing, and callers treat null as an error. With
     * isAddShortUrl, the text gets a newline and then down_url, or "" when that key is absent.
     */
    public String getInvitationMSGWithoutPic(JSONObject response, boolean isAddShortUrl) {
        JSONObject	message = response.optJSONObject("message");
        String	labelText;

        if (message == null) {
            return null;
        }

        labelText = message.optString("body_message", null);
        if (labelText == null) {
            return null;
        }

        if (isAddShortUrl) {
            String	downUrl = response.optString("down_url");
            labelText += ("\n" + downUrl);
        }

        return labelText;
    }

    /**
     * Common failure path for share and e-mail invites. It reports status 200 with code 3000, and
     * a null listener is silently skipped.
     */
    private void sendSNSInviteErrorCallback(final Selvas.SelvasResponseListener listener)	{
        if (listener != null) {
            JSONObject	result = null;
            result = new JSONObject();
            try {
                result.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(200, 3000, result);
        }
    }

    /**
     * Targets the given package directly through setPackage, so no chooser is shown. The
     * application context is used, so the intent is started in a new task.
     */
    private void sendSendActionIntent(String packageName, String message) {
        Context	context = InternalContext.getInstance().getApplicationContext();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        sendIntent.setPackage(packageName);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sendIntent);
    }

    /**
     * Installation check, used by every share method before building an intent.
     */
    public boolean checkIsInstalledApp(String packageName) {
        Context	context = InternalContext.getInstance().getApplicationContext();
        return Util.checkIsInstalledApp(context, packageName);
    }


    /**
     * A null message means the invitation text must first be fetched by storeLinkUrlForSNS and
     * built with the short URL appended. A non-null message is sent as is. If the target package
     * is not installed, the 3000 error is reported.
     */
    public void sendLineMessage(String message, final Selvas.SelvasResponseListener listener)  {
        final String packageName = "jp.naver.line.android";
        if (checkIsInstalledApp(packageName)) {
            if (message == null) {
                SelvasInvitaion.getInstance().storeLinkUrlForSNS(Selvas.SNS_TYPE.LINE, true, new Selvas.SelvasResponseListener() {
                    public void onSuccess(int statusCode, int statusCodeSelvas, JSONObject response) {
                        // A missing result object and a null label both go to the same 3000 error,
                        // so callers cannot tell the two apart.
                        JSONObject labelObject = response.optJSONObject("result");
                        if (labelObject == null) {
                            sendSNSInviteErrorCallback(listener);
                        }
                        else {
                            String	labelText = getInvitationMSGWithoutPic(labelObject, true);
                            if (labelText == null) {
                                sendSNSInviteErrorCallback(listener);
                            }
                            else {
                                // On success the share screen opens but listener.onSuccess is not
                                // called. Only error paths report back.
                                sendSendActionIntent(packageName, labelText);
                            }
                        }
                    }
                    public void onError(int statusCode, int statusCodeSelvas, JSONObject response) {
                        if (listener != null) {
                            listener.onError(statusCode, statusCodeSelvas, response);
                        }
                    }
                });
            } else {
                sendSendActionIntent(packageName, message);
            }
        }
        else {
            sendSNSInviteErrorCallback(listener);
        }
    }

    @Deprecated
    public void sendKakaoMessage(final String message)  {
        final String packageName = "com.kakao.talk";

        if (checkIsInstalledApp(packageName)) {
            sendSendActionIntent(packageName, message);
        }
    }

    /**
     * Same flow as sendLineMessage, but aimed at a different fixed package and using
     * SNS_TYPE.WHATSAPP for the fetched link.
     */
    public void sendWhatsAppMessage(String message, final Selvas.SelvasResponseListener listener)  {
        final String packageName = "com.whatsapp";

        if (checkIsInstalledApp(packageName)) {
            if (message == null) {
                SelvasInvitaion.getInstance().storeLinkUrlForSNS(Selvas.SNS_TYPE.WHATSAPP, true, new Selvas.SelvasResponseListener() {
                    public void onSuccess(int statusCode, int statusCodeSelvas, JSONObject response) {
                        JSONObject labelObject = response.optJSONObject("result");
                        if (labelObject == null) {
                            sendSNSInviteErrorCallback(listener);
                        }
                        else {
                            String	labelText = getInvitationMSGWithoutPic(labelObject, true);
                            if (labelText == null) {
                                sendSNSInviteErrorCallback(listener);
                            }
                            else {
                                sendSendActionIntent(packageName, labelText);
                            }
                        }
                    }
                    public void onError(int statusCode, int statusCodeSelvas, JSONObject response) {
                        if (listener != null) {
                            listener.onError(statusCode, statusCodeSelvas, response);
                        }
                    }
                });
            } else {
                sendSendActionIntent(packageName, message);
            }
        }
        else {
            sendSNSInviteErrorCallback(listener);
        }
    }

    /**
     * Fetches the allowed mail package names and stores them in mEmailPackageList. On success the
     * listener receives a null response, since the data lives in the field.
     */
    private void getEmailPackageNameList(final Selvas.SelvasResponseListener listener) {
        JSONObject reqParam = new JSONObject();
        try {
            reqParam.put("url", "https://api.example/get_email_packagename");
            reqParam.put("method", "GET");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(reqParam, new ResponseListener() {

            @Override
            public void onResponse(String elapsedTime, String requestId, int status, String response) {
                if (status != 200) {
                    JSONObject resultObj = new JSONObject();
                    try {
                        resultObj.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block makes sure the error callback runs even if building
                        // the message fails, with code 600.
                        listener.onError(status, 600, resultObj);
                    }
                } else {
                    try {
                        JSONObject resp = new JSONObject(response);
                        // optJSONArray leaves the field null when the key is absent. Success is
                        // still reported, and findEmailPackageName then does nothing.
                        mEmailPackageList = resp.optJSONArray("email_packagenamelist");
                        listener.onSuccess(status, 1000, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not valid JSON is reported with code 1000, the same code
                        // the success path uses.
                        listener.onError(status, 1000, null);
                    }
                }
            }
        });
    }

    /**
     * Pins the intent to the cached package when there is one. Otherwise the platform resolves the
     * intent normally. Setting mIsSendedEmail here is what skips the list fetch on later calls.
     */
    private void launchEmailApp(Intent intent) {
        Context context = InternalContext.getInstance().getApplicationContext();

        if (mEmailPackageName != null) {
            intent.setPackage(mEmailPackageName);
        }

        mIsSendedEmail = true;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Walks the resolved handlers in resolver order, and for each one checks the whole server
     * list. The first handler found in the list is cached in mEmailPackageName. If none matches,
     * the field stays null.
     */
    private void findEmailPackageName(Intent intent) {
        Context context = InternalContext.getInstance().getApplicationContext();
        String emailPackageName = null;

        if (mEmailPackageList != null && mEmailPackageList.length() > 0) {
            List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
            if (apps.size() >= 1) {
                for (ResolveInfo resolveInfo : apps) {
                    SelvasLog.d(TAG, "[sendEmail] resolveInfo.activityInfo.packageName : " + resolveInfo.activityInfo.packageName);
                    for (int i = 0; i < mEmailPackageList.length(); i++) {
                        try {
                            // If reading an entry fails, emailPackageName keeps its value from the
                            // previous step, so a bad entry can repeat the previous comparison.
                            emailPackageName = mEmailPackageList.getString(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        SelvasLog.d(TAG, "[sendEmail] emailPackageName : " + emailPackageName);

                        if (resolveInfo.activityInfo.packageName.equals(emailPackageName)) {
                            mEmailPackageName = emailPackageName;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The first call fetches the package list before launching. Later calls launch at once with
     * whatever package was cached.
     */
    private void sendEmailWithMessage(String[] to, final String subject, String message,  final Selvas.SelvasResponseListener listener) {
        final Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        intent.setType("message/rfc822");

        if (mIsSendedEmail) {
            launchEmailApp(intent);
        } else {
            getEmailPackageNameList(new Selvas.SelvasResponseListener() {
                @Override
                public void onSuccess(int statusCode, int statusCodeSelvas, JSONObject response) {
                    // The package search only runs while nothing is cached, so a package found
                    // once keeps being used.
                    if (mEmailPackageName == null) {
                        findEmailPackageName(intent);
                    }

                    launchEmailApp(intent);
                }

                @Override
                public void onError(int statusCode, int statusCodeSelvas, JSONObject response) {
                    // A failed list fetch still opens the mail app, just without pinning a
                    // package.
                    launchEmailApp(intent);
                }
            });
        }
    }

    public void sendEmail(String[] to, String subject, String message)  {
        sendEmail(to, subject, message, null);
    }
    /**
     * A null message fetches the invitation text with its short URL first, exactly as the share
     * methods do. A null to leaves out the recipient extra.
     */
    public void sendEmail(final String[] to, final String subject, String message,  final Selvas.SelvasResponseListener listener) {
        if (message == null) {
            SelvasInvitaion.getInstance().storeLinkUrlForSNS(Selvas.SNS_TYPE.EMAIL, true, new Selvas.SelvasResponseListener() {
                public void onSuccess(int statusCode, int statusCodeSelvas, JSONObject response) {
                    JSONObject labelObject = response.optJSONObject("result");
                    if (labelObject == null) {
                        sendSNSInviteErrorCallback(listener);
                    }
                    else {
                        String	labelText = getInvitationMSGWithoutPic(labelObject, true);
                        if (labelText == null) {
                            sendSNSInviteErrorCallback(listener);
                        }
                        else {
                            sendEmailWithMessage(to, subject, labelText, listener);
                        }
                    }
                }
                public void onError(int statusCode, int statusCodeSelvas, JSONObject response) {
                    if (listener != null) {
                        listener.onError(statusCode, statusCodeSelvas, response);
                    }
                }
            });
        } else {
            sendEmailWithMessage(to, subject, message, listener);
        }
    }
}
