package com.evraren.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.evraren.api.SelvasString;
import com.unity3d.player.UnityPlayer;
import com.wellaza.townkins.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;


import hubstandin.HubServer;

/**
 * Plays the host's and the game scripts' part for the tests and the start: builds MainActivity
 * under Robolectric, points the SDK at the hub stand-in, and waits for what the SDK sends to the
 * game through UnitySendMessage.
 */
public final class Game {
    public static final String RECEIVER = "Game";
    public static final String CLIENT_ID = "townkins-client";
    public static final String SECRET = "townkins-secret";

    private static HubServer hub;
    private static int seen;

    private Game() {
    }

    /** The hub stand-in, started once per test JVM. */
    public static synchronized HubServer hub() {
        if (hub == null) {
            try {
                hub = HubServer.start(0);
                HubServer.trustCertificate();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return hub;
    }

    /** Makes (or logs in again) the hub account of another device; returns its user id. */
    public static String account(String udid) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(hub().url() + "/account/idp/v1/m/auth2/loginEx").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"deviceInfo\":{\"udid\":\"" + udid + "\"}}").getBytes("UTF-8"));
        return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"))
                .getJSONObject("result").getString("user_id");
    }

    /** Launches the app's activity and points the SDK at the hub stand-in. */
    public static MainActivity launch() {
        // The device's part: every real device has an Android id, Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EvraRenBridge.setHubUrl(hub().url());
        EvraRenBridge.setHubStatUrl(hub().url());
        seen = UnityPlayer.messages.size();
        return activity;
    }

    /** Launches the app, then initializes the SDK and logs in as a guest, as the game's scripts do. */
    public static MainActivity loggedIn() {
        MainActivity activity = launch();
        EvraRenBridge.initialize(RECEIVER, CLIENT_ID, SECRET, "GOOGLE", "1.0.0", true, false);
        await("onInitialize");
        EvraRenBridge.login();
        // A device whose earlier guest account is still on the hub (one left by an earlier test)
        // is asked whether to keep it: the player keeps it.
        String asked = SelvasString.getString(42);
        until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && asked.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            return sent("onLogin");
        });
        awaitPushRegistration();
        return activity;
    }

    /** Awaits onLogin, then the push registration that follows it; returns onLogin's message. */
    public static String awaitLogin() {
        String message = await("onLogin");
        awaitPushRegistration();
        return message;
    }

    /**
     * Login registers the push token just after onLogin: waits until it reaches the hub. One that
     * outlasted its test would build the SDK's FCM manager, which the later tests share, from a
     * torn-down app that no longer has the manifest's sender id.
     */
    private static void awaitPushRegistration() {
        until(() -> {
            boolean registered = false;
            for (HubServer.Request r : hub().requests()) {
                if (r.path().contains("/m/auth2/loginEx")) registered = false;
                else if (r.path().endsWith("/push/regist")) registered = true;
            }
            return registered;
        });
    }

    /** Runs the main looper until the SDK sends `method` to the game; returns its message. */
    public static String await(String method) {
        try {
            return until(() -> sent(method));
        } catch (AssertionError e) {
            throw new AssertionError("no " + method + " reached the game; sent: " + describe());
        }
    }

    /** The message of the first `method` sent since the last one read, or null. */
    private static String sent(String method) {
        synchronized (UnityPlayer.messages) {
            for (int i = seen; i < UnityPlayer.messages.size(); i++) {
                String[] m = UnityPlayer.messages.get(i);
                if (method.equals(m[1])) {
                    seen = i + 1;
                    return m[2];
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper until `what` gives a value other than null or false (e.g. a screen the
     * SDK opened, or a condition); returns it.
     */
    public static <T> T until(java.util.function.Supplier<T> what) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("nothing came in time");
    }

    /** Does the host's part for the activity the app last asked to start: builds and shows it. */
    public static <T extends Activity> ActivityController<T> started(Class<T> type) {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("no " + type.getSimpleName() + " started: " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String describe() {
        StringBuilder sb = new StringBuilder();
        synchronized (UnityPlayer.messages) {
            for (int i = seen; i < UnityPlayer.messages.size(); i++) {
                sb.append(UnityPlayer.messages.get(i)[1]).append(' ');
            }
        }
        return sb.toString();
    }
}
