/*
 * Builds and posts a system notification from a push payload held as JSON, and for popup pushes
 * also opens SelvasPushActivity with the same data as extras. show() reads every option and picks
 * a notification id: the push_category value, or else a random id not yet used. It then cancels
 * any notification under that id, bumps a per-id counter kept in the PUSH_MESSAGE_NOTI_ID
 * preferences, and assembles the notification from the builder, optional custom RemoteViews and an
 * optional big picture. getRemoteViews reads mTitle, mContent1, mContent2 and mCount, so show()
 * must set those fields before calling it.
 */
package com.evraren.internal.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class SelvasNotification {
	private static final String TAG = "SelvasNotification";

	private final Context mContext;
	private final JSONObject mOptions;
	private String mTitle;
	private String mContent1;
	private String mContent2;
	private int mCount;

	/**
	 * Keeps the payload as given; nothing is parsed until show() runs.
	 */
	public SelvasNotification(Context context, JSONObject options) {
		SelvasLog.d(TAG, "[SelvasNotification] options : " + options);
		mContext = context;
		mOptions = options;
	}

	/**
	 * isLocal decides how push_image_url and push_popuptitle_image_url are read: true treats them
	 * as drawable resource names, false as file names relative to getFilesDir().
	 */
	public void show(boolean isLocal) {
		SelvasNotiInfoClass notiInfoClass = SelvasNotiInfoClass.getInstance();
		String gameClientID = SelvasAppInfoClass.getInstance().getGameClientId();

		// get options
		mTitle = mOptions.optString("android_title", null);
		// optString with a null fallback yields null only when android_title is absent, and then
		// the application label is used.
		if (mTitle == null)
			mTitle = (String) mContext.getApplicationInfo().loadLabel(
					mContext.getPackageManager());
		String ticker = mOptions.optString("android_ticker", null);
		// Without a fallback optString returns an empty string for a missing key, so mContent1 is
		// never null.
		mContent1 = mOptions.optString("alert");
		if (ticker == null) {
			ticker = mContent1;
		}
		mContent2 = mOptions.optString("msg2", null);
		String image = mOptions.optString("push_image_url", null);
		String gamelogo = mOptions.optString("push_popuptitle_image_url", null);
		boolean isPopup = mOptions.optBoolean("push_popup_yn", false);
		boolean isScreenOff = mOptions.optBoolean("isScreenOff");
		boolean isHomeScreen = mOptions.optBoolean("isHomeScreen");
		boolean isRunningApp = mOptions.optBoolean("isRunningApp");
		boolean isBig = mOptions.optBoolean("isBig");
		// The fallback argument is evaluated first, so getDefaultNotiId runs and reads preferences
		// even when push_category is present.
		int category = mOptions.optInt("push_category",
				getDefaultNotiId(mContext));

		int notiType = mOptions.optInt("notiType", 0);
		int pushId = mOptions.optInt("pushId", -1);

		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// intent 생성. main activity 가 호출되도록
		PackageManager pm = mContext.getPackageManager();

		// The launch intent targets this package's main activity; pushId travels as a string extra
		// here.
		Intent intent = pm.getLaunchIntentForPackage(mContext
				.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (pushId >= 0) {
			intent.putExtra("pushId", String.valueOf(pushId));
		}
		// The notification id serves as request code, so each visible notification keeps its own
		// PendingIntent and delivers its own pushId when tapped.
		PendingIntent mLaunchIntent = PendingIntent.getActivity(mContext, category,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// clear notification message by category
		if (mNotificationManager != null) {
			// Removes the earlier notification under the same id before the new one is posted with
			// that id.
			mNotificationManager.cancel(category);
		}

		SharedPreferences messageSp = mContext.getSharedPreferences(
				"PUSH_MESSAGE_NOTI_ID", Context.MODE_PRIVATE);
		// Counter per id, for example a third push with category 7 reads 2, stores 3 and shows 3
		// as the number; these keys are also the ids getDefaultNotiId avoids.
		mCount = messageSp.getInt(String.valueOf(category), 0) + 1;

		SharedPreferences.Editor editor = messageSp.edit();
		editor.putInt(String.valueOf(category), mCount);
		editor.apply();

		int imageResId = 0;
		// Because mContent1 is never null, the two-line layout is chosen whenever msg2 is present.
		boolean isMultiLine = (mContent1 != null && mContent2 != null);

		NotificationCompat.Builder mBuilder;
		Notification noti = null;
		// The same string serves as channel id and channel name.
		final String channelId = "1";
		// for android O
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// Creating an existing channel again keeps its user-visible settings and only
			// refreshes name and description, so doing it on every push is harmless.
			NotificationChannel channel = new NotificationChannel(
					channelId, channelId,
					NotificationManager.IMPORTANCE_HIGH);

			channel.enableLights(true);
			channel.enableVibration(true);

			if (mNotificationManager != null) {
				mNotificationManager.createNotificationChannel(channel);
			}
		}
		mBuilder = new NotificationCompat.Builder(mContext, channelId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mBuilder.setContentTitle(mTitle)
					.setContentText(mContent1).setTicker(ticker)
					.setAutoCancel(true).setContentIntent(mLaunchIntent)
					.setNumber(mCount).setPriority(NotificationCompat.PRIORITY_MAX);
			if (isBig) {
				mBuilder.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(mContent1));
			}

			setSmallIcon(mBuilder);
			// Types 0 to 5 may get a custom layout; getRemoteViews returns null for type 0
			// single-line or a missing layout, leaving the standard view.
			if (notiType > -1 && notiType < 6) {
				RemoteViews remoteViews = getRemoteViews(notiType, isMultiLine);
				if (remoteViews != null) {
					mBuilder.setContent(remoteViews);
				}
			}
			// A popup push, or one without an image, gets a plain notification; imageResId then
			// stays 0.
			if (isPopup || image == null || image.length() <= 0) {
				noti = mBuilder.build();
			} else {
				if (isLocal) {
					// A non-positive id is treated as a missing drawable and falls back to the
					// plain build.
					imageResId = Util.getResId(mContext, image, "drawable");
					if (imageResId > 0) { // 리소스 id 를 가져와서 0보다 클 경우에만
						Bitmap bmap = BitmapFactory.decodeResource(
								mContext.getResources(), imageResId);
						noti = mBuilder.setStyle(
								new NotificationCompat.BigPictureStyle()
										.bigPicture(bmap)
										.setBigContentTitle(mTitle)
										.setSummaryText(mContent1)).build();
					} else {
						noti = mBuilder.build();
					}
				} else if (isInsideDir(mContext.getFilesDir(), image)) {
					// Only reached when the name resolves to a file inside the files directory;
					// other names use the plain build below.
					Bitmap bmap = BitmapFactory.decodeFile(mContext
							.getFilesDir().getAbsolutePath()
							+ File.separator + image);
					noti = mBuilder.setStyle(
							new NotificationCompat.BigPictureStyle()
									.bigPicture(bmap)
									.setBigContentTitle(mTitle)
									.setSummaryText(mContent1)).build();
				} else {
					noti = mBuilder.build();
				}
			}
		} else {
			// Below Jelly Bean the small icon is always app_icon, and the custom view is assigned
			// to contentView after build().
			mBuilder.setContentTitle(mTitle)
					.setContentText(mContent1)
					.setSmallIcon(
							Util.getResId(mContext, "app_icon", "drawable"))
					.setTicker(ticker).setAutoCancel(true)
					.setContentIntent(mLaunchIntent).setNumber(mCount);
			noti = mBuilder.build();

			if (notiType > -1 && notiType < 6) {
				RemoteViews remoteViews = getRemoteViews(notiType, isMultiLine);
				if (remoteViews != null) {
					noti.contentView = remoteViews;
				}
			}
		}

		// notification setting
		if (notiInfoClass.getPushVibrate()
				&& mOptions.optBoolean("vibrate", false)) {
			// Each default needs both the global switch from SelvasNotiInfoClass and the matching
			// payload flag; vibrate and sound default to false in the payload.
			noti.defaults |= Notification.DEFAULT_VIBRATE;
		}

		if (notiInfoClass.getPushRinging()
				&& mOptions.optBoolean("sound", false)) {
			noti.defaults |= Notification.DEFAULT_SOUND;
		}

		if (notiInfoClass.getPushLedOn()
				&& mOptions.optBoolean("led", false)) {
			SelvasPushLEDConf pushLedConf = notiInfoClass
					.getPushLedConf();
			// Colour and on/off timing come from the shared LED configuration, not from the
			// payload.
			noti.flags |= Notification.FLAG_SHOW_LIGHTS;
			noti.ledARGB = pushLedConf.ledARGB;
			noti.ledOnMS = pushLedConf.ledOn;
			noti.ledOffMS = pushLedConf.ledOff;
		}

		if (mNotificationManager != null) {
			// Posted under the same category id that was cancelled above.
			mNotificationManager.notify(category, noti);
		}

		// The popup opens only when a title image name is given; otherwise the optional screen
		// wake below runs instead.
		if (isPopup && gamelogo != null && gamelogo.length() > 0) {
			Intent pushIntent = new Intent(mContext, SelvasPushActivity.class);
			if (isLocal) { // 로컬 이미지 경우
				if (Util.getResId(mContext, gamelogo, "drawable") <= 0) { // 타이틀 이미지 리소스 id 를 가져와서 없다면
					// A local title image that does not resolve skips the popup; the notification
					// is already posted.
					return;
				} else {
					pushIntent.putExtra("push_popuptitle_image_url", gamelogo);
					if (imageResId > 0) { // 컨텐츠 이미지 리소스 id 가 있다면
						pushIntent.putExtra("push_image_url", image);
					}
				}
			} else { // 로컬이미지가 아닌 다운로드된 이미지인경우
				pushIntent.putExtra("push_popuptitle_image_url", gamelogo);
				pushIntent.putExtra("push_image_url", image);
			}
			pushIntent.putExtra("isLocal", isLocal);
			pushIntent.putExtra("android_title", mTitle);
			pushIntent.putExtra("alert", mContent1);
			pushIntent.putExtra("gameclientId", gameClientID);

			if (pushId >= 0) {
				// Sent as an int here, matching the getIntExtra read in SelvasPushActivity, while
				// the launch intent above carries a string.
				pushIntent.putExtra("pushId", pushId);
			}

			pushIntent.putExtra("isScreenOff", isScreenOff);
			pushIntent.putExtra("isHomeScreen", isHomeScreen);
			pushIntent.putExtra("isRunningApp", isRunningApp);
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
			pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(pushIntent);
		} else {
			if (notiInfoClass.getPushScreenOn()
					&& mOptions.optBoolean(
					"screen_on", false)) {
				PowerManager pManager = (PowerManager) mContext
						.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wakeLock = pManager.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE,
						mContext.getPackageName());
				// The timeout releases the lock after 5000 ms without an explicit release;
				// ON_AFTER_RELEASE keeps the screen lit briefly afterwards.
				wakeLock.acquire(5000);
			}
		}
	}

	/**
	 * Compares canonical paths, so a name such as img/a.png under the files directory returns
	 * true, while ../shared_prefs/x or an absolute path elsewhere returns false; the base itself
	 * fails because the separator is required.
	 */
	private static boolean isInsideDir(File base, String name) {
		try {
			String basePath = base.getCanonicalPath();
			String path = new File(base, name).getCanonicalPath();
			return path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Draws a random id in 0 to 9999 and redraws while it matches a key in PUSH_MESSAGE_NOTI_ID,
	 * that is, an id that already has a stored counter.
	 */
	private int getDefaultNotiId(Context context) {
		SharedPreferences prefsNotiID;
		prefsNotiID = context.getSharedPreferences(
				"PUSH_MESSAGE_NOTI_ID",
				Context.MODE_PRIVATE);
		HashMap<String, Integer> notiHashMap = (HashMap<String, Integer>) prefsNotiID
				.getAll();
		int notiId;
		// noti ID를 랜덤으로 발생
		Random randomGen = new Random();
		notiId = randomGen.nextInt(10000);
		// noti 해시맵이 비어있을 경우 이전 노티가 없었다는 뜻으로 바로 notiId 사용
		if (!notiHashMap.isEmpty()) {
			Set<String> notiIdKeySet = notiHashMap.keySet();
			// 현재 발생시킨 noti ID가 이전 해시맵에 있는지 검사하고 있다면 다시 랜덤으로 noti ID를 발생
			while (notiIdKeySet.contains(String.valueOf(notiId))) {
				notiId = randomGen.nextInt(10000);
			}
		}
		return notiId;
	}

	/**
	 * Before Lollipop the small icon is always app_icon; from Lollipop noti_small_icon is
	 * preferred and app_icon is the fallback when it does not resolve.
	 */
	@SuppressWarnings("deprecation")
	private void setSmallIcon(NotificationCompat.Builder builder) {
		int resId = 0;
		int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel < Build.VERSION_CODES.LOLLIPOP) {
			resId = Util.getResId(mContext, "app_icon", "drawable");
			builder.setSmallIcon(resId);
		} else {
			resId = Util.getResId(mContext, "noti_small_icon", "drawable");
			if (resId > 0) { // 리소스 id 를 가져와서 0보다 크면
				builder.setSmallIcon(resId);
			} else {
				resId = Util.getResId(mContext, "app_icon", "drawable");
				builder.setSmallIcon(resId);
			}
		}
	}

	/**
	 * Builds the layout name from type and line count, for example type 3 with two lines gives
	 * se_notification_multi_3, and returns null when that layout is not found (id below 1).
	 */
	private RemoteViews getRemoteViews(int type, boolean isMulti) {
		SelvasLog.d(TAG, "[getRemoteViews] type : " + type + ", isMultiLIne : "
				+ isMulti);
		RemoteViews remoteViews = null;
		if ((type != 0 || isMulti) && 0 <= type && type <= 5) {
			String remoteViewFileName = null;
			if (isMulti) {
				remoteViewFileName = "se_notification_multi_" + type;
			} else {
				remoteViewFileName = "se_notification_" + type;
			}
			int layoutResId;
			layoutResId = mContext
					.getResources()
					.getIdentifier(remoteViewFileName, "layout",
							mContext.getPackageName());
			if (layoutResId < 1) {
				return null;
			}
			int imgResId = mContext.getResources().getIdentifier("se_noti_icon",
					"id", mContext.getPackageName());
			int smallIconResId = mContext.getResources().getIdentifier(
					"se_noti_small_icon", "id", mContext.getPackageName());
			int titleResId = mContext.getResources().getIdentifier(
					"se_noti_title", "id", mContext.getPackageName());
			int timeResId = mContext.getResources().getIdentifier("se_noti_time",
					"id", mContext.getPackageName());
			int countResId = mContext.getResources().getIdentifier(
					"se_noti_count", "id", mContext.getPackageName());

			int largeIconId = Util.getResId(mContext, "noti_large_icon",
					"drawable");
			int appIconId = Util.getResId(mContext, "app_icon", "drawable");
			remoteViews = new RemoteViews(mContext.getPackageName(), layoutResId);
			if (largeIconId > 0) {
				// noti_large_icon is preferred for the large image, with app_icon as fallback; the
				// small image is always app_icon.
				remoteViews.setImageViewResource(imgResId, largeIconId);
			} else {
				remoteViews.setImageViewResource(imgResId, appIconId);
			}
			remoteViews.setImageViewResource(smallIconResId, appIconId);
			remoteViews.setTextViewText(titleResId, mTitle);
			// Shows the same stored counter that setNumber uses.
			remoteViews.setTextViewText(countResId, String.valueOf(mCount));
			if (isMulti) {
				int content1ResId = mContext.getResources().getIdentifier(
						"se_noti_content_multi_1", "id",
						mContext.getPackageName());
				int content2ResId = mContext.getResources().getIdentifier(
						"se_noti_content_multi_2", "id",
						mContext.getPackageName());
				remoteViews.setTextViewText(content1ResId, mContent1);
				remoteViews.setTextViewText(content2ResId, mContent2);
			} else {
				int contentResId = mContext.getResources().getIdentifier(
						"se_noti_content", "id", mContext.getPackageName());
				remoteViews.setTextViewText(contentResId, mContent1);
			}

			Calendar cal = Calendar.getInstance();
			// Formats the posting time in the default locale, with the AM/PM marker first and a
			// 12-hour clock.
			SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");
			remoteViews.setTextViewText(timeResId, sdf.format(cal.getTime()));
		}
		return remoteViews;
	}
}
