/*
 * Covers local pushes scheduled through the bridge. setLocalPush reads a JSON spec and schedules
 * an AlarmManager alarm whose intent carries the returned id as "alarmId"; when fired, the alarm
 * posts a notification. cancelLocalPush and cancelAllLocalPush remove alarms. Alarms are inspected
 * through ShadowAlarmManager and matched to ids through each alarm's PendingIntent.
 */
package com.evraren.internal.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evraren.unity.EvraRenBridge;
import com.evraren.unity.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private int alarmId(ScheduledAlarm alarm) {
        // Returns -1 when the alarm's intent carries no "alarmId".
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmId", -1);
    }

    @Test
    public void localPushIsScheduledAndItsAlarmShowsTheNotification() {
        Game.loggedIn();
        // The app is in the background when the alarm goes off.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        // A spec with neither AfterTimeSecond nor a date returns -1. setLocalPush returns a
        // double, hence the delta of 0.
        assertEquals(-1, EvraRenBridge.setLocalPush("{\"alert\":\"no time given\"}"), 0);

        long now = System.currentTimeMillis();
        int id = (int) EvraRenBridge.setLocalPush("{\"AfterTimeSecond\":60,\"push_category\":9,\"notiType\":1,"
                + "\"android_title\":\"Crops\",\"alert\":\"Your wheat is ripe\"}");
        // With only one alarm scheduled, the next alarm is the 60 s one.
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger must fall within 5 s of now plus 60 s, which allows for the time between
        // reading the clock and scheduling.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 60_000) < 5_000);
        assertEquals(id, alarmId(alarm));

        // Year, Month, Day, Hours and Minute schedule a local date. Month is 1-based as given, so
        // the check adds 1 to Calendar.MONTH.
        int dated = (int) EvraRenBridge.setLocalPush("{\"Year\":2031,\"Month\":5,\"Day\":6,\"Hours\":7,\"Minute\":8,\"alert\":\"Fair\"}");
        Calendar at = Calendar.getInstance();
        // Found by id, since the earliest alarm is still the 60 s one.
        at.setTimeInMillis(alarms().getScheduledAlarms().stream().filter(a -> alarmId(a) == dated).findFirst().get().triggerAtTime);
        assertEquals("2031-5-6 7:8", at.get(Calendar.YEAR) + "-" + (at.get(Calendar.MONTH) + 1) + "-"
                + at.get(Calendar.DAY_OF_MONTH) + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));

        // Firing the 60 s alarm, then idling the main looper, lets the notification post.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The notification id is the spec's push_category, 9, and notiType 1 selects
        // se_notification_1.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9);
        assertEquals("Crops", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getResources().getIdentifier("se_notification_1", "layout", app.getPackageName()),
                n.contentView.getLayoutId());
        TextView content = n.contentView.apply(app, new FrameLayout(app)).findViewById(
                app.getResources().getIdentifier("se_noti_content", "id", app.getPackageName()));
        assertEquals("Your wheat is ripe", content.getText().toString());
    }

    @Test
    public void cancelLocalPushCancelsOneAndCancelAllTheRest() {
        Game.loggedIn();
        // The id is kept as a double because cancelLocalPush takes the same type; it is cast to
        // int when compared with the alarm's extra.
        double first = EvraRenBridge.setLocalPush("{\"AfterTimeSecond\":60,\"alert\":\"one\"}");
        EvraRenBridge.setLocalPush("{\"AfterTimeSecond\":120,\"alert\":\"two\"}");
        EvraRenBridge.setLocalPush("{\"AfterTimeSecond\":180,\"alert\":\"three\"}");
        assertEquals(3, alarms().getScheduledAlarms().size());

        EvraRenBridge.cancelLocalPush(first);
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertTrue(alarms().getScheduledAlarms().stream().noneMatch(a -> alarmId(a) == (int) first));

        EvraRenBridge.cancelAllLocalPush();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
