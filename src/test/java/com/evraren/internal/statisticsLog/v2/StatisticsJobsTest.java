/*
 * Checks the statistics logs the SDK uploads to the hub: session logs, user and custom events,
 * first-time steps, login, logout and unregister, push receipt, purchase start, retry after a
 * failed upload, and crash reports. Each test logs in, triggers the SDK through EvraRenBridge and
 * polls the hub's uploads. Each upload body's "logs" array from the client or crash path is parsed
 * and filtered with small JSON predicates. settle waits until uploads stop arriving, and
 * foreground sets the process importance the SDK reads.
 */
package com.evraren.internal.statisticsLog.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;

import com.evraren.internal.fcm.EvraRenFMS;
import com.evraren.unity.EvraRenBridge;
import com.evraren.unity.Game;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import hubstandin.HubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {

    @Test
    public void sessionStartPeriodicAndStopLogs() throws Exception {
        login();
        // The app is stopped in the background and then brought back, so the start below begins a
        // fresh session id.
        EvraRenBridge.setSelvasSessionInterval(0);   // every start after a stop opens a new session
        foreground(false);
        EvraRenBridge.selvasStopSession();
        foreground(true);
        settle();
        EvraRenBridge.selvasStartSession();
        // after() ignores start logs older than one second before this call, including any from
        // login.
        JSONObject start = await(20, "client", after(is("sh_session.start"), System.currentTimeMillis() / 1000 - 1));
        String id = start.getString("session_id");
        long t0 = start.getLong("timestamp");
        // The periodic log must carry the same session id and come at least 29 s after the start;
        // the wait allows 45 s.
        JSONObject tick = await(45, "client", log -> is("sh_session.session").test(log)
                && id.equals(log.optString("session_id")) && log.optLong("timestamp") >= t0 + 29);

        EvraRenBridge.setSelvasSessionInterval(3600);   // a start within the hour keeps the session
        settle();
        // In the foreground "stop" does nothing, and the count check at the end proves it.
        EvraRenBridge.sendStatistics("stop");           // still in the foreground: no stop
        foreground(false);
        EvraRenBridge.sendStatistics("stop");
        await(20, "client", log -> is("sh_session.stop").test(log) && id.equals(log.optString("session_id")));
        foreground(true);
        settle();
        // A start within the interval keeps the session id, and its session log must be newer than
        // the earlier tick.
        EvraRenBridge.sendStatistics("start");
        await(20, "client", log -> is("sh_session.session").test(log) && id.equals(log.optString("session_id"))
                && log.optLong("timestamp") >= tick.optLong("timestamp") + 1);
        assertEquals(1, logs("client", log -> is("sh_session.stop").test(log) && id.equals(log.optString("session_id"))).size());
    }

    @Test
    public void userLog() throws Exception {
        login();
        // Here the first argument becomes event_target, under action sh_userlog with event_type
        // "cevent".
        EvraRenBridge.userLog("shop", "open", "menu", "{\"gold\":5}");
        JSONObject log = await(20, "client", is("sh_userlog", "shop"));
        assertEquals("cevent", log.getString("event_type"));
        assertEquals("open", log.getString("event_value"));
        assertEquals("menu", log.getString("event_method"));
        assertEquals(5, log.getJSONObject("event_payload").getInt("gold"));
    }

    @Test
    public void createEvent() throws Exception {
        login();
        // Here the first argument is dropped, "castle" becomes the action and 42 becomes the
        // target as text.
        EvraRenBridge.createEvent("ignored", "castle", "upgrade", 42L);
        JSONObject log = await(20, "client", is("castle", "42"));
        assertEquals("upgrade", log.getString("event_method"));
        assertEquals("cevent", log.getString("event_type"));
    }

    @Test
    public void firstTimeExperienceEventOncePerStep() throws Exception {
        login();
        EvraRenBridge.firstTimeExperienceEvent("id", "loc", "tutorial_1", 1L);
        EvraRenBridge.firstTimeExperienceEvent("id", "loc", "tutorial_1", 2L);
        EvraRenBridge.firstTimeExperienceEvent("id", "loc", "tutorial_2", 3L);
        // Waiting for the later step first gives a repeated tutorial_1 log time to be sent before
        // the count.
        await(20, "client", is("sh_first", "tutorial_2"));
        await(20, "client", is("sh_first", "tutorial_1"));
        assertEquals(1, logs("client", is("sh_first", "tutorial_1")).size());
    }

    @Test
    public void loginLogoutAndUnregisterLogs() throws Exception {
        String user = login();
        // The login produces an rtt log with target "login" and the user id.
        await(20, "client", log -> is("sh_misc.rtt", "login").test(log) && user.equals(log.optString("user_id")));
        settle();
        EvraRenBridge.logout();
        Game.await("onLogout");
        await(20, "client", log -> is("sh_user.logout").test(log) && user.equals(log.optString("user_id")));
        String other = login();
        EvraRenBridge.unRegister();
        Game.await("onUnRegister");
        // The unregister log carries the id of the user who was logged in at that moment.
        await(20, "client", log -> is("sh_user.unregister").test(log) && other.equals(log.optString("user_id")));
    }

    @Test
    public void pushReceivedLog() throws Exception {
        login();
        EvraRenFMS service = Robolectric.buildService(EvraRenFMS.class).create().get();
        service.onMessageReceived(new RemoteMessage(Map.of("ch_push_mgr_id", "777", "msg", "hello")));
        // The received-push log takes ch_push_mgr_id as its target.
        await(20, "client", is("sh_push.push_recv", "777"));
    }

    @Test
    public void purchaseStartLog() throws Exception {
        login();
        // Each billing step waits for its callback before the next starts: init, then inventory,
        // then purchase.
        EvraRenBridge.IABInit("Shop", "key", true);
        Game.await("onIABInit");
        EvraRenBridge.queryInventory("gem_100", false);
        Game.await("onQueryInventory");
        EvraRenBridge.purchaseProduct("gem_100");
        JSONObject log = await(20, "client", is("sh_purchase.start", "gem_100"));
        assertEquals("gem_100", log.getJSONObject("event_payload").getString("market_product_id"));
        // The purchase goes on to its confirmation dialog: let it open in this test, not the next.
        Game.until(ShadowAlertDialog::getLatestAlertDialog);
    }

    @Test
    public void logsMadeWhileTheServerIsUnreachableAreSentLater() throws Exception {
        login();
        EvraRenBridge.setHubStatUrl(unreachable());
        EvraRenBridge.userLog("offline", "a", "b", null);
        // A fixed wait; the count check below shows the "offline" log is sent exactly once, after
        // the URL is restored.
        Thread.sleep(2000);                             // the upload fails and the log is kept
        EvraRenBridge.setHubStatUrl(Game.hub().url());
        EvraRenBridge.userLog("online", "a", "b", null);
        await(20, "client", is("sh_userlog", "online"));
        assertEquals(1, logs("client", is("sh_userlog", "offline")).size());
    }

    @Test
    public void uncaughtExceptionIsRecordedHandedOnAndUploadedAtNextInitialize() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Records what the SDK's handler passes on to the handler that was installed before it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        try {
            login();                                    // initialize puts the SDK's handler in front
            EvraRenBridge.setHubStatUrl(unreachable()); // the crash can't be uploaded at once
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("castle collapsed");
            });
            crashing.start();
            crashing.join();
            assertEquals("castle collapsed", handedOn.get().getMessage());
            login();                                    // the next start
            // The crash is uploaded on the crash path only after the next login, since the first
            // upload could not reach the server.
            JSONObject log = await(20, "crash", l -> l.optString("log").contains("castle collapsed"));
            assertEquals("ccrash", log.getString("event_type"));
            assertTrue(log.getString("log").contains("IllegalStateException"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    // ------------------------------------------------------------------------------------------

    /** A statistics base URL on this machine where nothing listens. */
    private static String unreachable() throws Exception {
        // Port 0 asks the system for a free port, and try-with-resources closes the socket before
        // the URL is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Logs in as the game does, lets the login's own logs go out, and returns the user id the hub
     * gave.
     */
    private static String login() throws Exception {
        Game.loggedIn();
        settle();
        // Scans UnityPlayer.messages from newest to oldest for onLogin; index 1 holds the callback
        // name and index 2 its JSON. With no onLogin, the index goes negative and get throws.
        for (int i = UnityPlayer.messages.size() - 1; ; i--) {
            if ("onLogin".equals(UnityPlayer.messages.get(i)[1])) {
                return new JSONObject(UnityPlayer.messages.get(i)[2]).getJSONObject("result").getString("user_id");
            }
        }
    }

    /**
     * Waits until no upload has reached the hub stand-in for a while: a log made while an upload
     * is in flight is only cached, and goes out with the next log.
     */
    private static void settle() throws Exception {
        // n starts at -1, so at least one round runs. The loop ends when the upload count is
        // unchanged across one 700 ms wait with the main looper idled.
        for (int n = -1; n != Game.hub().uploads().size(); ) {
            n = Game.hub().uploads().size();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(700);
        }
    }

    /** The device's part: the app's process is (or is no longer) the foreground one. */
    private static void foreground(boolean on) {
        // Registers a single process named after the package, marked foreground or cached.
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.pkgList = new String[] {info.processName};
        info.importance = on ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        processes.add(info);
        shadowOf(am).setProcesses(processes);
    }

    private static Predicate<JSONObject> is(String action) {
        // optString gives "" for a missing key, so a log without event_action never matches a
        // non-empty action.
        return log -> action.equals(log.optString("event_action"));
    }

    private static Predicate<JSONObject> is(String action, String target) {
        return log -> action.equals(log.optString("event_action")) && target.equals(log.optString("event_target"));
    }

    private static Predicate<JSONObject> after(Predicate<JSONObject> p, long second) {
        // Timestamps are compared in seconds.
        return log -> p.test(log) && log.optLong("timestamp") >= second;
    }

    /** Every log the hub stand-in received on its statistics ("client") or crash path that matches. */
    private static List<JSONObject> logs(String path, Predicate<JSONObject> match) throws Exception {
        // Reparses every upload on each call, and keeps matches in upload order and then array
        // order.
        List<JSONObject> found = new ArrayList<>();
        for (HubServer.Request upload : Game.hub().uploads()) {
            if (upload.path().equals("/statistics/v1/3/logs/" + path)) {
                JSONArray logs = new JSONObject(upload.body()).getJSONArray("logs");
                for (int i = 0; i < logs.length(); i++) {
                    if (match.test(logs.getJSONObject(i))) {
                        found.add(logs.getJSONObject(i));
                    }
                }
            }
        }
        return found;
    }

    /** Waits until a matching log reaches the hub stand-in and returns the first. */
    private static JSONObject await(int seconds, String path, Predicate<JSONObject> match) throws Exception {
        // Idles the main looper each round so work the SDK posts there can run, and returns the
        // earliest match.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> found = logs(path, match);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such log on /logs/" + path);
    }
}
