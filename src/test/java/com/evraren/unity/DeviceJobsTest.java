/*
 * Tests EvraRenBridge calls that read device state or show UI, checking what each sends to the
 * game through Game.await. Each test first logs in with AccountJobsTest.loggedInUser or launches
 * with Game. It then changes hub fields, device settings or SDK singletons, and restores them in
 * finally blocks so later tests in the same JVM see the defaults. Results arrive as JSON strings
 * parsed with AccountJobsTest.json. Dialogs and toasts are read from Robolectric's shadows after
 * the main looper has been idled.
 */
package com.evraren.unity;

import static com.evraren.unity.AccountJobsTest.json;
import static com.evraren.unity.AccountJobsTest.loggedInUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.evraren.api.SelvasManager;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.Util;
import com.evraren.purchase.SelvasPurchaseActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** System pop-ups, device getters, dialogs and the SDK's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @Test
    public void clientVersionCheckAndLoginPopups() throws Exception {
        loggedInUser();
        EvraRenBridge.checkClientVersion();
        // With the hub's default version and no login popups, the result object is expected to
        // have no keys.
        assertEquals(0, json(Game.await("onCheckClientVersion")).getJSONObject("result").length());

        Game.hub().latestVersion = "1.2.0";
        Game.hub().loginPopups.add(new java.util.HashMap<>(java.util.Map.of("popup_id", 7, "title", "Event")));
        // The finally restores version 1.0.0 and an empty popup list even if an assertion fails.
        // Game.hub starts once per JVM, so every later test shares these fields.
        try {
            EvraRenBridge.checkClientVersion();
            assertEquals("1.2.0", json(Game.await("onCheckClientVersion")).getJSONObject("result").getString("app_version"));
            EvraRenBridge.checkLoginPopup();
            assertEquals(7, json(Game.await("onCheckLoginPopup")).getJSONArray("result").getJSONObject(0).getInt("popup_id"));
        } finally {
            Game.hub().latestVersion = "1.0.0";
            Game.hub().loginPopups.clear();
        }

        // A server's error status reaches the game after one request, with no resend.
        SelvasManager.setHubURL(Game.hub().url() + "/gone");
        // getSelvas is called after each setHubURL, here and in the finally, so the SDK is set up
        // again with the URL just set.
        SelvasManager.getSelvas(UnityPlayer.currentActivity, Game.CLIENT_ID, Game.SECRET);
        try {
            EvraRenBridge.checkClientVersion();
            assertEquals(600, json(Game.await("onFailedToCheckClientVersion")).getInt("statusCode"));
            // Counting the requests under /gone/ shows that the error status came from exactly one
            // request.
            assertEquals(1, Game.hub().requests().stream().filter(r -> r.path().startsWith("/gone/")).count());
        } finally {
            SelvasManager.setHubURL(Game.hub().url());
            SelvasManager.getSelvas(UnityPlayer.currentActivity, Game.CLIENT_ID, Game.SECRET);
        }
    }

    @Test
    public void deviceGettersReadTheDevice() throws Exception {
        loggedInUser();
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The ratio is the music volume over the stream maximum. If the maximum is 15, a volume of
        // 3 gives 3/15 = 0.2. The delta absorbs float rounding.
        assertEquals(3f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), EvraRenBridge.getMusicVolumeRatio(), 1e-6);

        // The MCC is null until the SIM is ready. After that it is the first three digits of the
        // operator code, so 45005 gives 450.
        assertNull(EvraRenBridge.getMCCCode());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("45005");
        assertEquals("450", EvraRenBridge.getMCCCode());

        // Game.launch wrote this Android ID into Settings.Secure, and the getter is expected to
        // return it unchanged.
        assertEquals("a1b2c3d4e5f60718", EvraRenBridge.getAndroidId());
        assertEquals(app.getResources().getConfiguration().locale.getCountry(), EvraRenBridge.getDeviceCountry());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), EvraRenBridge.getGAId());
        assertTrue(EvraRenBridge.isConnectedToGameObject());

        // A start on a device whose Android ID gives a black-listed UDID uses the advertising ID
        // instead, even when the UDID is first asked for after that ID has come.
        Field instance = DeviceUtils.class.getDeclaredField("sInstance");
        // sInstance is read by reflection, and the running instance is saved so the finally can
        // put it back.
        instance.setAccessible(true);
        Object running = instance.get(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        try {
            // Clearing sInstance lets getInstance start a new DeviceUtils that reads the Android
            // ID just changed.
            instance.set(null, null);
            DeviceUtils started = DeviceUtils.getInstance();
            // Game.until waits until getAdid is non-null. That ID's MD5 hash is the UDID the new
            // instance is expected to report.
            String expected = Util.getMD5HashValue(Game.until(started::getAdid));
            // The pause means the UDID is first asked for only after the advertising ID has
            // arrived, which is the late case under test.
            Thread.sleep(200);
            Game.until(() -> expected.equals(started.getUdid()));
        } finally {
            // The saved singleton and the Android ID that Game.launch sets are restored, so later
            // tests run on the usual device.
            instance.set(null, running);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        }
    }

    @Test
    public void dialogsAndToastShowAndTheYesNoAnswerReachesTheGame() throws Exception {
        loggedInUser();
        EvraRenBridge.showDialog("Notice", "Maintenance at 4");
        // The dialog is shown through the main looper, so the looper is idled before the shadow
        // reads the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maintenance at 4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        EvraRenBridge.showYesNoDialog("Quit", "Leave the game?");
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the negative button is expected to send "no" as the onShowYesNoDialog message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("no", Game.await("onShowYesNoDialog"));

        EvraRenBridge.showToast("Saved", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Passing true to showToast is expected to give Toast.LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void launcherActivityHidesTheNavigationBarAndDisconnectsPlayGamesOnItsResult() throws Exception {
        Game.launch();
        // The SDK is initialized without a login, and the last flag is true here, where
        // Game.loggedIn passes false.
        EvraRenBridge.initialize(Game.RECEIVER, Game.CLIENT_ID, Game.SECRET, "GOOGLE", "1.0.0", true, true);
        Game.await("onInitialize");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("townkins://open?utm_campaign=c1"));
        // setup runs the launcher activity through create, start and resume, with a deep link as
        // its intent.
        ActivityController<SelvasUnityLauncherActivity> c = Robolectric.buildActivity(SelvasUnityLauncherActivity.class, link).setup();
        SelvasUnityLauncherActivity activity = c.get();
        // Gaining window focus is expected to set both the hide-navigation and the
        // immersive-sticky flags on the decor view.
        activity.onWindowFocusChanged(true);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("townkins://open?utm_campaign=c2"));
        // newIntent must replace the activity's intent, so getIntent returns the second link
        // rather than the first.
        c.newIntent(next);
        assertEquals(next, activity.getIntent());

        EvraRenBridge.signInGooglePlayGame();
        shadowOf(Looper.getMainLooper()).idle();
        // Sign-in starts SelvasPurchaseActivity. Building it from the started intent plays the
        // host's part, which lets the external login finish.
        Robolectric.buildActivity(SelvasPurchaseActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Game.await("onSuccessExternalLogin");
        assertTrue(EvraRenBridge.isConnectGooglePlayGames());
        activity.startActivityForResult(new Intent("other"), 1);
        // A result with result code 10001 for request code 1 leaves the Play Games connection in
        // place.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 10001, null);
        assertTrue(EvraRenBridge.isConnectGooglePlayGames());
        activity.startActivityForResult(new Intent("achievements"), 58394);
        // Only the result for request code 58394 with result code 10001 is expected to disconnect
        // Play Games.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 10001, null);
        assertFalse(EvraRenBridge.isConnectGooglePlayGames());
    }
}
