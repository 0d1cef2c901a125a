/*
 * Handles a scheduled local-push broadcast. It reads the alarm id from the intent, fetches that
 * id's stored message from EvraRenLocalPushCache and shows it as a SelvasNotification. Nothing
 * is shown when push is off, when the app is running and the manifest flag suppresses in-play
 * notifications, or when the message's group is blocked. Before display, current device-state
 * flags are written into the message JSON.
 */
package com.evraren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.push.SelvasNotification;
import com.evraren.internal.util.EvraRenLocalPushCache;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로컬 푸쉬 수신 BroadcastReceiver 클래스
 */
public class SelvasAlarmReceiver extends BroadcastReceiver {
	/**
	 * 로그 태그
	 */
	private static final String TAG = "SelvasAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stores this context only when none is set yet, so an existing one is never replaced.
		if (InternalContext.getInstance().getApplicationContext() == null) {
			InternalContext.getInstance().setApplicationContext(context);
		}
		// Using do/while(false) lets every check break to the end without nesting; nothing runs
		// after the loop.
		do {
			// - 푸시 설정값이 OFF 상태일 경우 푸시 출력 방지
			if (!SelvasNotiInfoClass.getInstance().getPushOnOff()) {
				SelvasLog.d(TAG, "push on/off settings is off");
				break;
			}

			// - 앱이 떠 있는 경우 푸시 수신 방지
			if (Util.isRunningApp(context) && Util.getMetatBoolData(context, "com.evraren.noti.notInPlaying", true)) {
				SelvasLog.d(TAG, "running applications");
				break;
			}

			// A missing extra gives -1, which skips all the remaining steps.
			int alarmId =
				intent.getIntExtra("alarmId", -1);
			SelvasLog.d(TAG, "[onReceive] alarId : " + alarmId);
			// 1. 유효한 ID 값인지를 판별
			if (alarmId >= 0) {
				// 2. 캐시에서 정보객체를 삭제하는 부분
				EvraRenLocalPushCache localPushCache = EvraRenLocalPushCache.INSTANCE;
				String msg = localPushCache.getLocalPushInfo(String.valueOf(alarmId), true);

				// 3. 정보 객체와 알람객체 생성 및 등록,생성
				if (msg != null && !msg.isEmpty()) {
					SelvasLog.d(TAG, "[onReceive] msg : " + msg);
					try {
						JSONObject option = new JSONObject(msg);

						// - 그룹 푸시 블럭 기능 추가
						int groupId = option.optInt("group_id", -1);
						// Only positive group ids are checked, so 0 or an absent id is never
						// blocked; the break leaves the do block from inside the try, and no
						// notification is shown.
						if (groupId > 0)
						{
							if (!SelvasNotiInfoClass.getInstance().getGroupPushOnOff(groupId))
							{
								SelvasLog.e(TAG, "[onReceive] block group push msg, groupId : " + groupId);
								break;
							}
						}

						boolean isScreenOff = Util.isSCreenOFF(context);
						boolean isRunningApp = Util.isRunningApp(context);
						boolean isHomeScreen = Util.isHomeScreen(context);
						boolean isBig = Util.getMetatBoolData(context, "com.evraren.noti.isBig", false);

						option.put("isScreenOff", isScreenOff);
						option.put("isRunningApp", isRunningApp);
						option.put("isHomeScreen", isHomeScreen);
						option.put("isBig", isBig);
						
						boolean enable_popup = false;
						// True if any one of the three states holds; for example, with the screen
						// on inside another app, all three are false and so is the popup flag.
						if (isScreenOff || isRunningApp || isHomeScreen) {
							enable_popup = true;
						}

						option.put("push_popup_yn", enable_popup);

						SelvasNotification notification = new SelvasNotification(context, option);
						notification.show(true);
					} catch (JSONException e) {
						// A cached message that is not valid JSON is printed and dropped without a
						// notification.
						e.printStackTrace();
					}
				}
			}
		}
		while(false);
	}
}
