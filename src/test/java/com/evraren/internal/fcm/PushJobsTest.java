/*
 * Exercises the SDK's push path. It covers FCM token registration with the hub, FCM and GCM
 * messages turned into notifications and a popup activity, forwarding of messages that aren't the
 * SDK's, the on/off, group and night settings, and passing a push message to the game. Helpers
 * fake the device state (no running processes, screen on or off) and build the services directly
 * with Robolectric, so onMessageReceived runs on the test thread. Results are read back from the
 * shadow NotificationManager, from started intents and from the hub's request log. until polls
 * wherever the SDK finishes its work asynchronously.
 */
package com.evraren.internal.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.push.SelvasPushActivity;
import com.evraren.internal.push.gcm.EvraRenGCMListenerService;
import com.evraren.unity.EvraRenBridge;
import com.evraren.unity.Game;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Core;
import com.wellaza.townkins.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * This one application serves every helper for system services and resource lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Idles the main looper until the condition holds (at most 20 s). */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20 s deadline is taken from nanoTime. Each round checks the condition, fails once
        // the deadline has passed, idles the main looper, and then sleeps 20 ms in the loop
        // update.
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean hubGot(String path, String text) {
        // A request matches on its exact path plus a substring of its query text. String.valueOf
        // turns a null query into "null", and an empty text matches any request on that path.
        return Game.hub().requests().stream().anyMatch(r -> r.path().equals(path) && String.valueOf(r.query()).contains(text));
    }

    private static long registrations() {
        // Counts every registration request in the hub's whole log, whichever user sent it.
        return Game.hub().requests().stream().filter(r -> r.path().endsWith("/push/regist")).count();
    }

    private static String pushIdOnHub() {
        // Returns the push id the hub stores for the SDK's current user.
        return Game.hub().user(SelvasUserInfoClass.getInstance().getUserId()).pushId;
    }

    /** The device's part: the app is in the background, and the screen is off or on. */
    private void background(boolean screenOff) {
        // An empty process list means the SDK finds no running process for the app.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        // Screen off is modelled as a PowerManager that reports itself not interactive.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(!screenOff);
    }

    /**
     * Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static Map<String, String> push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    private void deliver(Map<String, String> data) {
        // Each delivery builds and creates a new service instance, wrapping the map as the
        // RemoteMessage's data.
        Robolectric.buildService(EvraRenFMS.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String text(View root, String id) {
        // The view id is looked up by name at run time, so no generated R class is needed for
        // these SDK layouts.
        return ((TextView) root.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()))).getText().toString();
    }

    @Test
    public void fcmTokenIsRegisteredAfterLoginOnRefreshAndThroughSetPushId() throws Exception {
        Game.loggedIn();
        FirebaseApp firebaseApp = FirebaseApp.getInstance();
        // The FirebaseApp set up for tests must carry this exact sender id.
        assertEquals("100000000002", firebaseApp.getOptions().getGcmSenderId());
        FirebaseInstanceId firebase = FirebaseInstanceId.getInstance(firebaseApp);
        String token = firebase.getToken();
        until("the token on the hub", () -> token.equals(pushIdOnHub()));
        // The same token is also handed to Helpshift's Core.
        assertEquals(token, Core.deviceToken);
        // Initialize (for a user the SDK remembers) and login each register it: let both land.
        for (long n = -1; n != registrations(); Thread.sleep(1000)) n = registrations();

        // Deleting the instance id gives a new token; onTokenRefresh is how the SDK learns of it
        // and registers it.
        firebase.deleteInstanceId();
        Robolectric.buildService(EvraRenFII.class).create().get().onTokenRefresh();
        String refreshed = firebase.getToken();
        until("the refreshed token on the hub", () -> refreshed.equals(pushIdOnHub()));
        assertEquals(refreshed, Core.deviceToken);

        // setPushId replaces the FCM token on the hub with whatever the game gives it.
        EvraRenBridge.setPushId("game-given-token");
        until("the game's token on the hub", () -> "game-given-token".equals(pushIdOnHub()));
    }

    @Test
    public void fcmPushBecomesNotificationAndPopupAndItsOpenIsLogged() throws Exception {
        Game.loggedIn();
        background(true);
        String url = Game.hub().url();
        // The time is taken before delivery, and the check below also accepts the time after it,
        // so crossing a minute boundary in between does not fail the test.
        String time = new SimpleDateFormat("a hh:mm").format(new Date());
        // Notification ids follow push_category, so this earlier category-6 push leaves
        // notification 7 with number 1.
        deliver(push("ch_push_mgr_id", "5000", "push_category", "6", "alert", "an earlier push"));
        // Texts arrive encoded: both "%20" and "+" must come out as spaces in the notification.
        deliver(push("ch_push_mgr_id", "4321", "push_category", "7", "notiType", "3", "push_popup_yn", "true",
                "android_title", "Town%20news", "alert", "Harvest+is+ready", "msg2", "Come%20back",
                "push_image_url", url + "/push/content.png", "push_popuptitle_image_url", url + "/push/title.png"));

        Notification n = notifications().getNotification(7);
        assertEquals("Town news", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Harvest is ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, n.number);
        // notiType 3 selects the se_notification_multi_3 layout, which shows alert and msg2 on
        // separate lines.
        assertEquals(app.getResources().getIdentifier("se_notification_multi_3", "layout", app.getPackageName()),
                n.contentView.getLayoutId());
        // Inflating the RemoteViews into a real view lets the test read each TextView.
        View shown = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("Town news", text(shown, "se_noti_title"));
        assertEquals("Harvest is ready", text(shown, "se_noti_content_multi_1"));
        assertEquals("Come back", text(shown, "se_noti_content_multi_2"));
        assertEquals("1", text(shown, "se_noti_count"));
        assertTrue(text(shown, "se_noti_time").equals(time)
                || text(shown, "se_noti_time").equals(new SimpleDateFormat("a hh:mm").format(new Date())));
        // Both image URLs must have been fetched from the hub.
        assertTrue(hubGot("/push/content.png", "") && hubGot("/push/title.png", ""));
        assertTrue(new File(app.getFilesDir(), EvraRenFMS.TITLE_IMAGE).length() > 0);

        // The popup, and its OK button, which opens the app with the push's id.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(SelvasPushActivity.class.getName(), popup.getComponent().getClassName());
        // The popup gets the name of the locally saved content image rather than the remote URL.
        assertEquals(EvraRenFMS.CONTENT_IMAGE, popup.getStringExtra("push_image_url"));
        SelvasPushActivity activity = Robolectric.buildActivity(SelvasPushActivity.class, popup).setup().get();
        activity.findViewById(app.getResources().getIdentifier("push_footer_ok", "id", app.getPackageName())).performClick();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // The launched game receives ch_push_mgr_id as "pushId".
        assertEquals("4321", launched.getStringExtra("pushId"));

        // Tapping the notification opens the launcher with the id; initialize then logs the open.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        EvraRenBridge.initialize(Game.RECEIVER, Game.CLIENT_ID, Game.SECRET, "GOOGLE", "1.0.0", true, false);
        // The regex accepts event_action and event_target in either order. [^{}]* keeps both keys
        // inside the same JSON object, so they must come from one log.
        until("the push-open log", () -> Game.hub().uploads().stream().anyMatch(
                u -> u.body().matches("(?s).*\\{[^{}]*\"event_action\":\"sh_push\\.open\"[^{}]*\"event_target\":\"4321\".*")
                        || u.body().matches("(?s).*\\{[^{}]*\"event_target\":\"4321\"[^{}]*\"event_action\":\"sh_push\\.open\".*")));
    }

    @Test
    public void aPopupWhoseTitleImageIsMissingOpensAndCloses() {
        // The popup must set up and be destroyed without throwing when its title image URL points
        // at a gif path.
        Game.loggedIn();
        background(true);
        deliver(push("ch_push_mgr_id", "4400", "push_category", "5", "notiType", "3", "push_popup_yn", "true", "alert", "Plain",
                "push_popuptitle_image_url", Game.hub().url() + "/push/title.gif"));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(SelvasPushActivity.class.getName(), popup.getComponent().getClassName());
        Robolectric.buildActivity(SelvasPushActivity.class, popup).setup().destroy();
    }

    @Test
    public void helpshiftPushGoesToHelpshift() {
        Game.loggedIn();
        background(false);
        Map<String, String> data = push("origin", "helpshift", "alert", "An agent replied");
        deliver(data);
        // A push whose origin is helpshift is passed unchanged to Core and posts no notification.
        assertEquals(data, Core.lastPush);
        assertEquals(0, notifications().size());
    }

    @Test
    public void gcmPushFromEvraRenIsShownAndAnyOtherIsForwarded() throws Exception {
        Game.loggedIn();
        background(false);
        Bundle data = new Bundle();
        // "fromEvraRen" marks the bundle as the SDK's own; the unmarked bundle later in this test
        // is forwarded instead.
        data.putString("fromEvraRen", "1");
        data.putString("push_category", "8");
        data.putString("notiType", "2");
        data.putString("android_title", "Market");
        data.putString("alert", "Prices%20dropped");
        data.putString("push_image_url", Game.hub().url() + "/push/gcm.png");
        EvraRenGCMListenerService gcm = Robolectric.buildService(EvraRenGCMListenerService.class).create().get();
        gcm.onMessageReceived("sender", data);
        // The GCM notification appears asynchronously, so it is polled rather than read at once.
        until("the GCM notification", () -> notifications().getNotification(8) != null);
        Notification n = notifications().getNotification(8);
        assertEquals("Prices dropped", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getResources().getIdentifier("se_notification_2", "layout", app.getPackageName()),
                n.contentView.getLayoutId());
        // With notiType 2 and an image URL, the notification carries a big picture.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));

        // The host names the forward target in the service's manifest meta-data.
        ComponentName self = new ComponentName(app, EvraRenGCMListenerService.class);
        // Reads the service's manifest entry, adds the forward meta-data and writes it back before
        // the next service is built.
        ServiceInfo info = app.getPackageManager().getServiceInfo(self, PackageManager.GET_META_DATA);
        info.metaData = new Bundle();
        info.metaData.putString("com.evraren.push.gcm.forward", "com.wellaza.townkins.OtherPushService");
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        Bundle other = new Bundle();
        other.putString("alert", "not ours");
        Robolectric.buildService(EvraRenGCMListenerService.class).create().get().onMessageReceived("other-sender", other);
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals("com.wellaza.townkins.OtherPushService", forwarded.getComponent().getClassName());
        // The forwarded intent carries the RECEIVE action, the sender in "from" and the bundle's
        // keys as extras.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("other-sender", forwarded.getStringExtra("from"));
        assertEquals("not ours", forwarded.getStringExtra("alert"));
        // Forwarding posts nothing: notification 8 is still the only one.
        assertEquals(1, notifications().size());

        // A second marked message to the same service instance is shown too.
        data.putString("push_category", "9");
        // This reuses the first service instance, which has already handled one message.
        gcm.onMessageReceived("sender", data);
        until("the second GCM notification", () -> notifications().getNotification(9) != null);
    }

    @Test
    public void pushSettingsEachStopThePushesTheyCover() throws Exception {
        Game.loggedIn();
        background(false);
        // While pushes are disabled, the category-1 push is dropped; the count check at the end
        // covers it.
        EvraRenBridge.setPushEnabled(false);
        deliver(push("push_category", "1", "alert", "off"));
        EvraRenBridge.setPushEnabled(true);

        // Turning group 5 off puts it first in the off list, and the group-5 push below is
        // dropped.
        EvraRenBridge.setGroupPushOnOff(5, false);
        assertEquals(5, EvraRenBridge.getGroupPushOffList()[0]);
        deliver(push("push_category", "2", "group_id", "5", "alert", "group off"));
        EvraRenBridge.setGroupPushOnOff(5, true);

        // Night block: a Korean player, a clock at 23:00, groups 1 to 100.
        Game.hub().user(SelvasUserInfoClass.getInstance().getUserId()).country = "KR";
        // Logging in again lets the SDK pick up the country just set on the hub.
        EvraRenBridge.login();
        Game.await("onLogin");
        EvraRenBridge.setIsBlockNightPush(true);
        TimeZone zone = TimeZone.getDefault();
        // Takes the current UTC hour and an offset between -12 and 11 that makes local time 23:xx.
        // For example, UTC hour 5 gives (18+36)%24-12 = -6, so GMT-6 reads 23:xx; UTC hour 20
        // gives 15-12 = 3, so GMT+3 reads 23:xx.
        int hour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        int offset = (23 - hour + 36) % 24 - 12;
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "-" : "+") + Math.abs(offset)));
            // Group 50 lies inside the blocked groups, so this push is dropped.
            deliver(push("push_category", "3", "group_id", "50", "alert", "night"));
            deliver(push("push_category", "4", "group_id", "150", "alert", "not a night group"));
        } finally {
            TimeZone.setDefault(zone);
            EvraRenBridge.setIsBlockNightPush(false);
        }
        // Of the four pushes delivered, only category 4 remains, because its group 150 lies
        // outside the night block.
        assertEquals(1, notifications().size());
        assertNotNull(notifications().getNotification(4));
        assertNull(notifications().getNotification(3));
    }

    @Test
    public void sendPushMessageReachesTheGame() {
        Game.loggedIn();
        EvraRenBridge.sendPushMessage("{\"alert\":\"hi\"}");
        // The JSON string reaches the game's onAndroidPushMessage callback unchanged.
        assertEquals("{\"alert\":\"hi\"}", Game.await("onAndroidPushMessage"));
    }
}
