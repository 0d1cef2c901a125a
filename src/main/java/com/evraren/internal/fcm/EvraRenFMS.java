/*
 * Receives Firebase Cloud Messaging data messages and either hands them to the Helpshift SDK or
 * turns them into a local notification. For other pushes, onMessageReceived logs receipt. It drops
 * the message if pushes are globally off or its group is blocked, and skips it while the app is
 * running unless manifest meta-data allows. Otherwise it builds a JSON payload with URL-decoded
 * text, screen-state flags and downloaded images, and hands it to SelvasNotification. Each stage
 * reports to SelvasStatisticsV2 through sendPushLog, keyed by ch_push_mgr_id, while
 * sendPushOpenLog keeps per-push receipt times in the PUSH_MESSAGE_PUSH_ID preferences.
 */
package com.evraren.internal.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Core;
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
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EvraRenFMS extends FirebaseMessagingService {
    private static final String TAG = "EvraRenFMS";

    /**
     * Fixed names in the app's private files directory, so each push overwrites the previous
     * image; after a complete download the payload carries this file name in place of the URL.
     */
    static final String CONTENT_IMAGE = "selvas_push_image.png";
    static final String TITLE_IMAGE = "selvas_title_image.png";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String origin = data.get("origin");
        // Messages tagged origin=helpshift bypass every on/off, group and statistics check below.
        if (origin != null && origin.equals("helpshift")) {
            try {
                Core.handlePush(this, data);
            } catch (Exception e) {
                SelvasLog.e(TAG, e.getMessage(), e);
            } catch (Error e) {
                SelvasLog.e(TAG, e.getMessage(), e);
            }
        } else {
            final Context context = getApplicationContext();

            // The context is set only when nothing has set it yet, so later code reading
            // InternalContext has one even when the service starts before the app does.
            if (InternalContext.getInstance().getApplicationContext() == null)
                InternalContext.getInstance().setApplicationContext(context);

            String pushId = data.get("ch_push_mgr_id");
            // RECV is logged before any filtering, so every received push carrying an id is
            // counted once, whatever happens next.
            if (pushId != null) {
                sendPushLog(StatisticsV2Push.RECV, pushId);
            }
            if (SelvasNotiInfoClass.getInstance().getPushOnOff() == false) {
                if (pushId != null) {
                    sendPushLog(StatisticsV2Push.OFF, pushId);
                }
                SelvasLog.d(TAG, "[onMessageReceived] push on/off settings is off");
            } else {
                String groupId = data.get("group_id");

                // A blocked group is reported with the same OFF type as the global switch-off
                // above.
                if (isBlockGroupId(groupId)) {
                    sendPushLog(StatisticsV2Push.OFF, pushId);
                } else {
                    // 실행 여부 판단
                    final boolean isRunnigApp = Util.isRunningApp(context); // 실행중 여부 판단
                    boolean isHomeScreen = false;
                    boolean isScreenOff = false;
                    boolean isBig = false;
                    // The meta-data flag defaults to true, so a push arriving while the app runs
                    // is skipped and logged as SKIP unless the manifest sets it to false. In that
                    // case isRunnigApp stays true and flows into the payload and the title-image
                    // choice below.
                    if (isRunnigApp && Util.getMetatBoolData(context, "com.evraren.noti.notInPlaying", true)) {
                        SelvasLog.d(TAG, "[onMessageReceived] running applications");
                        if (pushId != null) {
                            sendPushLog(StatisticsV2Push.SKIP, pushId);
                        }
                    } else {
                        isScreenOff = Util.isSCreenOFF(context);
                        isHomeScreen = Util.isHomeScreen(context);
                        if (Util.getMetatBoolData(context, "com.evraren.noti.isBig", false)) {
                            isBig = true;
                        }

                        try {
                            // Runs before the payload is built, so the OPEN log or the stored
                            // receipt time is recorded even if a later JSONException stops the
                            // notification.
                            sendPushOpenLog(isRunnigApp, context, pushId);

                            // Starts from a string copy of every data field; org.json's put with a
                            // null value removes the key, so a missing group_id or text field ends
                            // up absent rather than null.
                            JSONObject parsedData = new JSONObject(data);
                            parsedData.put("group_id", groupId);

                            // Stored as an int, so the id must be a decimal integer such as
                            // "1234".
                            if (!TextUtils.isEmpty(pushId)) {
                                parsedData.put("pushId", Integer.valueOf(pushId));
                            }

                            // push msg decode
                            parsedData.put("alert", getDecodeUrlString(parsedData.optString("alert", null)));
                            // Each text field is URL-decoded as UTF-8, so "Hi%20there+now" becomes
                            // "Hi there now"; an empty or absent field decodes to null and its key
                            // is dropped.
                            parsedData.put("msg2", getDecodeUrlString(parsedData.optString("msg2", null)));
                            parsedData.put("android_ticker", getDecodeUrlString(parsedData.optString("android_ticker", null)));
                            parsedData.put("android_title", getDecodeUrlString(parsedData.optString("android_title", null)));

                            parsedData.put("isScreenOff", isScreenOff);
                            parsedData.put("isRunningApp", isRunnigApp);
                            parsedData.put("isHomeScreen", isHomeScreen);
                            parsedData.put("isBig", isBig);

                            // ---------------------------------------------- 이미지 DL 시작
                            String imageUrl = getDecodeUrlString(data.get("push_image_url"));
                            Random r = new Random();
                            // One random delay from 0 to 9999 is drawn per message and reused for
                            // both downloads; downloadImage sleeps that many microseconds before
                            // connecting.
                            int delayTime = r.nextInt(10000);
                            // If the download fails, the payload keeps the original still-encoded
                            // URL string copied from data.
                            if (imageUrl != null) {
                                if (downloadImage(context, delayTime, imageUrl, CONTENT_IMAGE)) {
                                    parsedData.put("push_image_url", CONTENT_IMAGE);
                                }
                            }
                            // ---------------------------------------------- 이미지 DL 끝
                            // popup title image DL
                            if (isScreenOff || isRunnigApp || isHomeScreen) {
                                imageUrl = getDecodeUrlString(data.get("push_popuptitle_image_url"));
                                if (imageUrl == null) {
                                    launchPushNoti(context, parsedData);
                                } else {
                                    if (imageUrl != null) {
                                        if (downloadImage(context, delayTime, imageUrl, TITLE_IMAGE)) {
                                            parsedData.put("push_popuptitle_image_url", TITLE_IMAGE);
                                        }
                                    }
                                    launchPushNoti(context, parsedData);
                                }
                            } else {
                                launchPushNoti(context, parsedData);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the URL's content into a private file in 1024-byte chunks and returns true only when
     * the copy reaches end of stream. Any exception, including an interrupted sleep, is printed
     * and yields false; both streams are closed in finally whether or not they were opened.
     */
    private boolean downloadImage(Context context, int delayTime, String url, String fileName) {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        boolean isDownloaded = false;
        try {
            TimeUnit.MICROSECONDS.sleep(delayTime);
            URL imageUrl = new URL(url);
            in = new BufferedInputStream(imageUrl.openStream());

            fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            final byte[] data = new byte[1024];
            int count = 0;
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
            }
            isDownloaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(in);
            Util.close(fout);
        }

        return isDownloaded;
    }

    /**
     * Every path that shows a push ends here, building one SelvasNotification from the final
     * payload.
     */
    private void launchPushNoti(Context context, JSONObject parsedData) {
        SelvasNotification noti = new SelvasNotification(context, parsedData);
        noti.show(false);
    }

    /**
     * When the app is running, the push counts as opened at once: OPEN is logged and every stored
     * receipt time is wiped with apply. Otherwise the current time in milliseconds is saved under
     * the id, e.g. key "1234", and written synchronously with commit. A null id becomes the key
     * "null".
     */
    private void sendPushOpenLog(boolean isRunnigApp, Context context, String pushId) {
        SharedPreferences pref = context.getSharedPreferences("PUSH_MESSAGE_PUSH_ID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (isRunnigApp) {
            sendPushLog(StatisticsV2Push.OPEN, pushId);

            editor.clear();
            editor.apply();
        } else {
            editor.putLong(String.valueOf(pushId), System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * Returns null, not an empty string, for null or empty input, and for text with a malformed
     * percent escape.
     */
    private String getDecodeUrlString(String encoded) {
        String decoded = null;

        if (encoded != null && !encoded.isEmpty()) {
            try {
                decoded = URLDecoder.decode(encoded, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
        return decoded;
    }

    /**
     * Returns true when the group's own switch is off, or for groups 1 to 100 when night blocking
     * is on, the user's country is KR and the local time is after 21:00:00 or before 08:00:00. A
     * null group, or one of 0 or less, is never blocked; group_id must parse as an integer.
     */
    private boolean isBlockGroupId(String groupId) {
        boolean isBlocked = false;

        SelvasLog.d(TAG, "[isBlockGroupId] groupId : " + groupId);
        if (groupId != null) {
            int groupIdInt = Integer.valueOf(groupId);
            if (groupIdInt > 0) {
                if (SelvasNotiInfoClass.getInstance().getGroupPushOnOff(groupIdInt) == false) {
                    SelvasLog.e(TAG, "[isBlockGroupId] block group push msg, groupId : " + groupIdInt);
                    isBlocked = true;
                } else if ((groupIdInt < 101) && SelvasNotiInfoClass.getInstance().getIsBlockNightPush() && "KR".equals(SelvasUserInfoClass.getInstance().getCountry())) {    // 국내만 체크
                    try {
                        // Formatting and then parsing strips the date, so all three values compare
                        // by time of day only. For example, 22:15:00 and 07:30:00 are both
                        // blocked, while exactly 21:00:00 passes because after is strict.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
                        //현재시간
                        Date currentTime = sdf.parse(sdf.format(new Date(System.currentTimeMillis())));

                        //21시~8시 기준시간
                        Date night_time = sdf.parse("21:00:00");
                        Date moring_time = sdf.parse("08:00:00");
                        SelvasLog.d(TAG, "[isBlockGroupId] now : " + currentTime);
                        if (currentTime.after(night_time) || currentTime.before(moring_time)) {
                            SelvasLog.e(TAG, "[isBlockGroupId] night push off");
                            isBlocked = true;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return isBlocked;
    }

    /**
     * Builds one V2 statistics entry whose target is the id as text and sends it; a JSONException
     * while building is printed and the log is dropped.
     */
    private void sendPushLog(StatisticsV2Push pushType, String pushId) {
        SelvasLog.d(TAG, "[sendPushLog] type : " + pushType + ", pushId : " + pushId);

        try {
            SelvasStatisticsV2Log log;
            log = new SelvasStatisticsV2Log.Builder(pushType).setTarget(String.valueOf(pushId)).build();
            SelvasStatisticsV2 statsV2 = SelvasStatisticsV2.getInstance();
            statsV2.sendLog(log);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
    }
}
