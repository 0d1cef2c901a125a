/*
 * Schedules and cancels wake-up alarms that broadcast to SelvasAlarmReceiver with one fixed action
 * and an alarmId extra. Alarm ids come from EvraRenLocalPushCache, looked up by the option's
 * JSON text. Each PendingIntent uses the alarm id as its request code, so cancelling rebuilds a
 * matching intent with the same code to reach it. A group switched off in SelvasNotiInfoClass
 * blocks scheduling.
 */
package com.evraren.internal.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.EvraRenLocalPushCache;
import com.evraren.internal.util.SelvasLog;
import com.evraren.receiver.SelvasAlarmReceiver;

import java.util.Set;

public class SelvasLocalPush {
    private static final String TAG = "SelvasLocalPush";

    private static SelvasLocalPush sInstance = null;

    private SelvasLocalPush() {
    }

    public static SelvasLocalPush getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasLocalPush();
        }
        return sInstance;
    }

    /**
     * Returns the scheduled id, or -1 when the time is invalid, the option's group is switched
     * off, or the cache gives no id for this option.
     */
    public int setLocalPush(SelvasDateTimeClass setTime, SelvasNotiOption notiInfo) {
        Context context;
        AlarmManager am;
        PendingIntent pendingIntent;
        Long triggerTime;
        int alarmId = -1;
        if (setTime.isInValid() == false) {
            int groupId = notiInfo.getGroupId();
            if (SelvasNotiInfoClass.getInstance().getGroupPushOnOff(groupId) == false) {
                SelvasLog.e(TAG, "[onReceive] block group push msg, groupId : " + groupId);
                return alarmId;
            }

            context = InternalContext.getInstance().getApplicationContext();
            // The key is SelvasNotiOption.toString, so two options with identical fields are
            // looked up under the same key.
            String alarmIdString = EvraRenLocalPushCache.INSTANCE.getAlarmId(notiInfo.toString());
            if (alarmIdString != null) {
                alarmId = Integer.valueOf(alarmIdString);

                Intent intent = new Intent(context, SelvasAlarmReceiver.class);
                intent.setAction("com.evraren.alarmreceiver.localpush");
                intent.putExtra("alarmId", alarmId);

                // Using the alarm id as request code is what lets cancelLocalPush and
                // cancelAllLocalPush find this same PendingIntent later.
                pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, 0);

                am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                triggerTime = setTime.getSettingTime();

                // RTC_WAKEUP takes wall-clock milliseconds, which matches the epoch value from
                // getSettingTime.
                am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        }
        return alarmId;
    }

    public void cancelLocalPush(int alarmId) {
        Context context;
        AlarmManager am;
        PendingIntent pendingIntent;

        context = InternalContext.getInstance().getApplicationContext();

        String alarmIdString = String.valueOf(alarmId);
        // Nothing is cancelled unless the cache reports this id.
        if (EvraRenLocalPushCache.INSTANCE.isDuplicateAlarmId(alarmIdString, true) == false) {
            return;
        }

        Intent intent = new Intent(context, SelvasAlarmReceiver.class);
        intent.setAction("com.evraren.alarmreceiver.localpush");
        intent.putExtra("alarmId", alarmId);
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, 0);
        // Both the scheduled alarm and the PendingIntent token itself are cancelled.
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public void cancelAllLocalPush() {
        Context context = InternalContext.getInstance().getApplicationContext();
        Set<String> alarmIdKeySet = EvraRenLocalPushCache.INSTANCE.getAllAlarmId(true);
        if (alarmIdKeySet != null && alarmIdKeySet.isEmpty() == false) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent;

            // One intent without the alarmId extra is reused for every id; extras take no part in
            // intent matching, so the request code alone picks each alarm.
            Intent intent = new Intent(context, SelvasAlarmReceiver.class);
            intent.setAction("com.evraren.alarmreceiver.localpush");

            for (String alarmIdString : alarmIdKeySet) {
                pendingIntent = PendingIntent.getBroadcast(context, Integer.valueOf(alarmIdString), intent, 0);
                am.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
    }
}
