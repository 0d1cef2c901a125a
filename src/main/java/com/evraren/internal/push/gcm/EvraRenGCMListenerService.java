/*
 * Handles incoming GCM messages: ones carrying the marker extra become a status-bar notification,
 * and all others are forwarded to another service named in this service's manifest meta-data. A
 * marked message is first logged as received, then checked against the global push switch, the
 * per-group switch, the night-time block and whether the app is running. Each check can end it
 * with an OFF or SKIP statistics log. A message that passes is copied into a JSONObject of options
 * and shown through SelvasNotification. When image URLs are present, the options wait for up to
 * two background downloads, which meet through shared instance flags before a single synchronized
 * show.
 */
package com.evraren.internal.push.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GcmReceiver;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.push.SelvasNotification;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants.StatisticsV2Push;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/****************************************************************
 *
 * @설명 : Push Message를 수신하는 서비스
 *
 ****************************************************************/
public class EvraRenGCMListenerService extends GcmListenerService
{
    private static String TAG = EvraRenGCMListenerService.class.getSimpleName();
    /**
     * Local file names that the downloads write into app-private storage; on success they replace
     * the image URL in the options.
     */
    final static String CONTENT_IMAGE = "selvas_push_image.png";
    final static String TITLE_IMAGE = "selvas_title_image.png";

    /**
     * Join flags for the two image downloads. Each callback sets its own flag, and whichever
     * finishes second launches the notification.
     */
    private boolean isDoneContentImageUrl = false;
    private boolean isDoneTitleImageUrl = false;
    /**
     * One-shot guard read and cleared only inside synchronized launchPushNoti, so each message
     * shows at most one notification.
     */
    private boolean isNotSendNotiOption = true;

    /****************************************************************/
    /*	 @brief		:		Push Message를 receive하는 함수
     * *************************************************************/
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        // Later helpers read the context from InternalContext, so it is filled in here when this
        // service runs before anything else has set it.
        final Context context = getApplicationContext();
        if (InternalContext.getInstance().getApplicationContext() == null)
        {
            InternalContext.getInstance().setApplicationContext(context);
        }

        SelvasLog.d(TAG, "[onMessageReceived] from: " + from);
        SelvasLog.d(TAG, "[onMessageReceived] data: " + data);

        String groupId = data.getString("group_id");
        // A non-null value marks the message for local handling; a null value sends it to the
        // forwarding branch below.
        String fromEvraRen = data.getString("fromEvraRen");
        if (fromEvraRen != null)
        {
            String push_id = data.getString("ch_push_mgr_id");
            // RECV is logged even when push_id is null; String.valueOf then makes the log target
            // the text "null".
            sendPushLog(StatisticsV2Push.RECV, push_id);

            // Push On/Off
            if (!(SelvasNotiInfoClass.getInstance().getPushOnOff()))
            {
                // The OFF log is skipped when there is no push id, unlike the group-block branch
                // below, which logs regardless.
                if (push_id != null)
                {
                    sendPushLog(StatisticsV2Push.OFF, push_id);
                }

                SelvasLog.d(TAG, "[onMessageReceived] push on/off settings is off");
            }
            else
            {
                // A blocked group or a night-time block ends the message here with only an OFF
                // log.
                if (isBlockGroupId(groupId))
                {
                    sendPushLog(StatisticsV2Push.OFF, push_id);
                }
                else
                {
                    boolean run = Util.isRunningApp(context);
                    // The meta-data flag defaults to true, so a running app suppresses the
                    // notification unless the manifest sets it to false. As a result, run can be
                    // true further down only when that flag is false.
                    if (run && Util.getMetatBoolData(context, "com.evraren.noti.notInPlaying", true))
                    {
                        SelvasLog.d(TAG, "[onMessageReceived] running applications");
                        if (push_id != null)
                        {
                            sendPushLog(StatisticsV2Push.SKIP, push_id);
                        }
                    }
                    else
                    {
                        boolean isScreenOff = Util.isSCreenOFF(context);
                        boolean isHomeScreen = Util.isHomeScreen(context);
                        try
                        {
                            // Records OPEN immediately if the app is running; otherwise it stores
                            // the push id with a timestamp.
                            sendPushOpenLog(run, context, push_id);

                            // The bundle values arrive as strings, so the flag entries below are
                            // converted to booleans. Boolean.valueOf accepts only "true" in any
                            // case: "TRUE" gives true, while "1" or a missing key gives false.
                            final JSONObject options = bundletoJson(data);
                            options.put("led", Boolean.valueOf(options.optString("led", "false")));
                            options.put("sound", Boolean.valueOf(options.optString("sound", "false")));
                            options.put("screen_on", Boolean.valueOf(options.optString("screen_on", "false")));
                            options.put("vibrate", Boolean.valueOf(options.optString("vibrate", "false")));
                            // The id is stored as a number for the notification; a non-empty id
                            // must parse as an int.
                            if (!TextUtils.isEmpty(push_id))
                            {
                                options.put("pushId", Integer.valueOf(push_id));
                            }
                            options.put("vibrate", Boolean.valueOf(options.optString("vibrate", "false")));
                            // The text fields are URL-decoded. org.json removes a key when it is
                            // put with null, so an absent or empty alert drops the key instead of
                            // storing null.
                            options.put("alert", getDecodeUrlString(options.optString("alert", null)));
                            options.put("msg2", getDecodeUrlString(options.optString("msg2", null)));
                            options.put("android_ticker", getDecodeUrlString(options.optString("android_ticker", null)));
                            options.put("android_title", getDecodeUrlString(options.optString("android_title", null)));
                            // These device-state values are captured before any download wait, so
                            // they describe the moment the message arrived.
                            options.put("isScreenOff", isScreenOff);
                            options.put("isRunningApp", run);
                            options.put("isHomeScreen", isHomeScreen);

                            // Both image URLs are decoded the same way as the text fields; an
                            // empty or missing URL becomes null.
                            String contentImageUrl = getDecodeUrlString(data.getString("push_image_url"));
                            String titleImageUrl = getDecodeUrlString(data.getString("push_popuptitle_image_url"));
                            isNotSendNotiOption = true;
                            isDoneContentImageUrl = false;
                            isDoneTitleImageUrl = false;
                            // With no image to fetch, the notification is shown at once and the
                            // join flags are never touched.
                            if (TextUtils.isEmpty(contentImageUrl) && TextUtils.isEmpty(titleImageUrl))
                            {
                                launchPushNoti(context, options);
                            }
                            else
                            {
                                Random randomGen = new Random();
                                // One shared random delay in the range 0 to 9999 is given to both
                                // downloads.
                                int delay = randomGen.nextInt(10000);

                                // A missing image is marked done up front, so the other download's
                                // callback does not wait for it.
                                if(TextUtils.isEmpty(contentImageUrl))
                                {
                                    isDoneContentImageUrl = true;
                                }
                                else
                                {
                                    // On failure the option keeps the value copied from the
                                    // bundle; only a successful download swaps in the local file
                                    // name.
                                    downloadImage(context, delay, contentImageUrl, CONTENT_IMAGE, new ImageDownloadTask.ImageDownloadListener()
                                    {
                                        @Override
                                        public void onImageDownload(boolean isSuccess)
                                        {
                                            isDoneContentImageUrl = true;
                                            if(isSuccess)
                                            {
                                                try
                                                {
                                                    options.put("push_image_url", CONTENT_IMAGE);
                                                }
                                                catch(JSONException e)
                                                {
                                                }
                                            }

                                            // The content callback launches only if the title side
                                            // is already done. Otherwise the title callback
                                            // launches when it finishes.
                                            if(isDoneTitleImageUrl)
                                            {
                                                launchPushNoti(context, options);
                                            }
                                        }
                                    });
                                }

                                // Mirrors the content-image handling: a missing title image counts
                                // as already done.
                                if(TextUtils.isEmpty(titleImageUrl))
                                {
                                    isDoneTitleImageUrl = true;
                                }
                                else
                                {
                                    downloadImage(context, delay, titleImageUrl, TITLE_IMAGE, new ImageDownloadTask.ImageDownloadListener()
                                    {
                                        @Override
                                        public void onImageDownload(boolean isSuccess)
                                        {
                                            isDoneTitleImageUrl = true;
                                            if(isSuccess)
                                            {
                                                try
                                                {
                                                    options.put("push_popuptitle_image_url", TITLE_IMAGE);
                                                }
                                                catch(JSONException e)
                                                {
                                                }
                                            }

                                            if(isDoneContentImageUrl)
                                            {
                                                launchPushNoti(context, options);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else
        {
            // GCM foward
            ComponentName service = new ComponentName(context, this.getClass());
            try
            {
                PackageManager packageManager = context.getPackageManager();
                // The service's own manifest entry is read with GET_META_DATA so its meta-data
                // bundle is available.
                ServiceInfo receiverInfo = packageManager.getServiceInfo(service, PackageManager.GET_META_DATA);
                if (receiverInfo != null)
                {
                    Bundle bundle = receiverInfo.metaData;
                    if (bundle != null)
                    {
                        // The value is used as a class name in this app's package. A null or empty
                        // value means the message is dropped, with only the debug log.
                        String metaInfo = bundle.getString("com.evraren.push.gcm.forward");
                        SelvasLog.d(TAG,"metaInfo : " + metaInfo);
                        if (!TextUtils.isEmpty(metaInfo))
                        {
                            Intent intent = new Intent();
                            // The data is repackaged as a standard GCM RECEIVE intent, with the
                            // sender restored under "from" and message_type set to null.
                            intent.setAction("com.google.android.c2dm.intent.RECEIVE");

                            data.putString("from", from);
                            data.putString("message_type", null);
                            intent.putExtras(data);
                            intent.setComponent(new ComponentName(this.getPackageName(), metaInfo));
                            // Starting through GcmReceiver keeps a wake lock while the target
                            // service runs.
                            GcmReceiver.startWakefulService(getApplicationContext(), intent);
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Copies every bundle extra into JSON under the same key. Any value that put rejects is
     * dropped silently, so the result may have fewer keys than the bundle.
     */
    private JSONObject bundletoJson(Bundle bundle)
    {
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for(String key : keys)
        {
            try
            {
                json.put(key, bundle.get(key));
            }
            catch(JSONException e)
            {
            }
        }

        return json;
    }

    /**
     * Each call creates a new AsyncTask, which is run with the context, the URL and the file name
     * as its three parameters.
     */
    private void downloadImage(Context context, int delayTime, String imageUrl, String path, ImageDownloadTask.ImageDownloadListener listener)
    {
        AsyncTask<Object, String, Boolean> imageDownloadTask = new ImageDownloadTask(delayTime, listener);
        imageDownloadTask.execute(context, imageUrl, path);
    }

    /**
     * Static nested class, so it holds no implicit reference to the service; results reach the
     * service only through the listener.
     */
    private static class ImageDownloadTask extends AsyncTask<Object, String, Boolean>
    {
        interface ImageDownloadListener
        {
            public void onImageDownload(boolean isSuccess);
        }

        final int delayTime;
        final ImageDownloadListener listener;

        ImageDownloadTask(int delayTime, ImageDownloadListener listener)
        {
            this.delayTime = delayTime;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            BufferedInputStream bis = null;
            FileOutputStream output = null;

            boolean isSuccess = false;

            Context context = (Context) params[0];
            try
            {
                // Waits delayTime in microseconds before opening the connection.
                TimeUnit.MICROSECONDS.sleep(delayTime);
                URL url = new URL((String) params[1]);
                bis = new BufferedInputStream(url.openStream());
                // MODE_PRIVATE replaces any earlier file with the same name, so each download
                // overwrites the file from the previous message.
                output = context.openFileOutput((String) params[2], Context.MODE_PRIVATE);

                byte data[] = new byte[1024];
                int count;
                // The file is copied in 1024-byte chunks until read returns -1; only the count
                // actually read is written.
                while ((count = bis.read(data, 0, 1024)) != -1)
                {
                    output.write(data, 0, count);
                }

                // Success is set only after the whole stream is copied. Any exception, including a
                // bad URL or a failed write, leaves it false.
                isSuccess = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Both streams are closed on every path, including when opening them failed and
                // they are still null.
                Util.close(bis);
                Util.close(output);
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the main thread after doInBackground, so both listeners update the join
            // flags from that thread.
            listener.onImageDownload(result);
        }
    }

    /****************************************************************/
    /*	 @brief		: NoticationMananger를 생성해서 Notification을 생성하기 위한 함수
     *
     * @param	JSONObject options	: 상태바에 표시할 옵션 JSONObject
     *
     * *************************************************************/
    private synchronized void launchPushNoti(final Context context, final JSONObject options)
    {
        // Both callbacks can reach this method, but the synchronized check-and-clear lets only the
        // first call build and show the notification.
        if(isNotSendNotiOption)
        {
            isNotSendNotiOption = false;
            SelvasNotification selvasNotification = new SelvasNotification(context, options);
            selvasNotification.show(false);
        }
    }

    /****************************************************************/
    /*	 @brief		: 푸시 오픈을 저장하기 위한 함수
     *
     * @param	boolean run	: App running 여부, String id : 푸시 id
     *
     * *************************************************************/
    private void sendPushOpenLog(boolean run, Context context, String id)
    {
        // This preferences file holds the push ids of notifications shown while the app was not
        // running, each mapped to its arrival time.
        SharedPreferences pref = context.getSharedPreferences(SelvasNotiInfoClass.PUSH_MESSAGE_PUSH_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = pref.edit();

        // When the app is running, the push counts as opened immediately, and all stored pending
        // ids are cleared asynchronously with apply.
        if (run)
        {
            sendPushLog(StatisticsV2Push.OPEN, id);
            edt.clear();
            edt.apply();
        }
        else
        {
            // The key is the push id as text, so a null id is stored under "null". commit writes
            // synchronously before the notification is built.
            edt.putLong(String.valueOf(id), System.currentTimeMillis());
            edt.commit();
        }
    }

    /****************************************************************/
    /*	 @brief		: URL 인코딩된 문자열을 디코딩하여 리턴하는 함수
     *
     * @param	String encode : 인코딩된 문자열
     *
     * *************************************************************/
    private String getDecodeUrlString(String encode)
    {
        String ret = null;
        // Null and empty input both return null, and so does a failed decode.
        if (encode != null && !encode.isEmpty())
        {
            try
            {
                // Decodes percent escapes and plus signs; for example, "Hello%2C+world" becomes
                // "Hello, world".
                ret = URLDecoder.decode(encode, "UTF-8");
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /****************************************************************/
    /*	 @brief		: 푸시를 보내야하는 그룹인지 체크하는 함수
     *
     * @param	String groupIdStr : group id 정보
     *
     * *************************************************************/
    private boolean isBlockGroupId(String groupIdStr)
    {
        boolean ret = false;
        SelvasLog.d(TAG, "[isBlockGroupId] groupId : " + groupIdStr);

        // Without a group id the message is never blocked; a non-null id must be an integer
        // string.
        if (groupIdStr != null)
        {
            int groupId = Integer.valueOf(groupIdStr);

            // Ids of zero or below skip every check and are allowed through.
            if (groupId > 0)
            {
                // A group switched off is blocked regardless of time. The night rule applies only
                // to enabled groups with ids from 1 to 100.
                if (false == SelvasNotiInfoClass.getInstance().getGroupPushOnOff(groupId))
                {
                    SelvasLog.e(TAG, "[isBlockGroupId] block group push msg, groupId : " + groupId);
                    ret = true;
                }
                else if (groupId < 101)
                {
                    // night push
                    if (true == SelvasNotiInfoClass.getInstance().getIsBlockNightPush())
                    {
                        // The night block applies only when the user's country is exactly "KR".
                        String country = SelvasUserInfoClass.getInstance().getCountry();
                        if ("KR".equals(country))
                        {
                            try
                            {
                                // Formatting the current time and parsing it back keeps only the
                                // time of day on the epoch date, so it can be compared with the
                                // bounds.
                                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                                Date now = timeFormat.parse(timeFormat.format(new Date(System.currentTimeMillis())));
                                Date beginDate = timeFormat.parse("21:00:00");
                                Date endDate = timeFormat.parse("08:00:00");
                                SelvasLog.d(TAG, "[isBlockGroupId] now : " + now);

                                // The window wraps midnight, so the test uses or. For example,
                                // 22:30:00 and 07:59:59 are blocked, while 12:00:00 and exactly
                                // 21:00:00 are not.
                                if (now.after(beginDate) || now.before(endDate))
                                {
                                    SelvasLog.e(TAG, "[isBlockGroupId] night push off");
                                    ret = true;
                                }
                            }
                            catch (ParseException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /****************************************************************/
    /*	 @brief		: 푸시의 수신/발송/수신 정보를 서버로 전송하기 위한 함수
     *
     * @param	StatisticsV2Push type : 통계 정보 타입, String id : 푸시 id
     *
     * *************************************************************/
    private void sendPushLog(StatisticsV2Push type, String id)
    {
        SelvasLog.d(TAG, "[sendPushLog] type : " + type + ", pushId : " + id);

        try
        {
            // Sends one statistics event of the given type, using the push id as its target; a
            // JSONException from the builder is only printed.
            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(type).setTarget(String.valueOf(id)).build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
