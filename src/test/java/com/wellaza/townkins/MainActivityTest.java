/*
 * Robolectric tests of MainActivity, the Android host of the Unity player, and of the calls the
 * game makes into it. Most tests build a fully set-up activity with started() and check the
 * effects through Robolectric shadows: started activities, requested permissions, broadcasts,
 * dialogs, the clipboard and system services. The lifecycle test instead puts RecordingPlayer in
 * place between create and start, so every call the activity forwards to the player is logged in
 * order. Storage permission is granted or denied on the application shadow and is flipped within a
 * test, which the permission and photo tests rely on.
 */
package com.wellaza.townkins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.TUnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A player view that records what the activity hands it. */
    static class RecordingPlayer extends TUnityPlayer {
        /**
         * Ordered log of forwarded calls. Injected events are logged by their simple class name,
         * and focus changes are logged with the flag.
         */
        final List<String> calls = new ArrayList<>();
        RecordingPlayer(Context context) { super(context); }
        @Override public void start() { calls.add("start"); }
        @Override public void stop() { calls.add("stop"); }
        @Override public void quit() { calls.add("quit"); }
        @Override public void pause() { calls.add("pause"); }
        @Override public void resume() { calls.add("resume"); }
        @Override public void lowMemory() { calls.add("lowMemory"); }
        @Override public void configurationChanged(Configuration c) { calls.add("configurationChanged"); }
        @Override public void windowFocusChanged(boolean f) { calls.add("windowFocusChanged " + f); }
        /**
         * Always reports the event as handled.
         */
        @Override public boolean injectEvent(InputEvent e) { calls.add("inject " + e.getClass().getSimpleName()); return true; }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, and the live instance
     * is returned.
     */
    private static MainActivity started() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Cast to Application so shadowOf gives the application shadow, which grants or denies
     * permissions and records sent broadcasts.
     */
    private static Application app() {
        return (Application) org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void lifecycleInputAndMemoryReachThePlayer() {
        // Only create runs here. The player is swapped in before start, so start and every later
        // call reach the recorder instead of whatever create left in mUnityPlayer.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        RecordingPlayer player = new RecordingPlayer(activity);
        activity.mUnityPlayer = player;
        controller.start().resume();
        activity.onWindowFocusChanged(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // This constructor builds a character KeyEvent (ACTION_MULTIPLE). It is passed on to the
        // player through dispatchKeyEvent as well.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        // Three memory calls here give only two lowMemory entries in the expected list, so one of
        // the three forwards nothing.
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onLowMemory();
        activity.onConfigurationChanged(new Configuration());
        // In the expected list, destroy shows up as quit, after pause and stop.
        controller.pause().stop().destroy();
        assertEquals(List.of("start", "resume", "windowFocusChanged true", "inject KeyEvent", "inject KeyEvent",
                "inject MotionEvent", "lowMemory", "lowMemory", "configurationChanged", "pause", "stop", "quit"),
                player.calls);
    }

    @Test
    public void storagePermissionFlow() {
        MainActivity activity = started();
        // With storage denied, both checks are false. CheckPermission also shows a dialog, and its
        // positive button leads to the permission request read below.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(activity.CheckStoragePermission());
        assertFalse(activity.CheckPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click queued before the last requested
        // permission is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // No history yet: the request dialog asks again.
        assertFalse(activity.IsExistPermissionHistory());
        activity.RequestStoragePermission();
        AlertDialog request = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(request).getMessage().toString().startsWith("Please allow us to access your device's storage so"));

        // A denial records the history and opens the app's settings page.
        activity.onRequestPermissionsResult(5, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The results hold a grant and then a denial for a single requested name. That mix still
        // records the history and opens the settings page.
        assertTrue(activity.IsExistPermissionHistory());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is addressed by a package: URI carrying the app's own package name.
        assertEquals("package:com.wellaza.townkins", settings.getData().toString());

        // With history, the dialog that sends the player to Settings comes instead.
        activity.RequestStoragePermission();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(exit).getMessage().toString().contains("by going to Settings"));

        // A grant is reported and nothing more is asked.
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(5, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The checks read the application's permission state, so it is granted there separately
        // from the result callback.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(activity.CheckStoragePermission());
        assertTrue(activity.CheckPermission());
    }

    @Test
    public void fileAccessAndPaths() throws Exception {
        MainActivity activity = started();
        File dir = new File(activity.getCacheDir(), "access");
        File file = new File(dir, "a.txt");
        // For a path that does not exist yet, no error is reported and the parent directory is
        // created, as the next assertion shows.
        assertFalse(activity.HasFileAccessError(file.getPath()));
        assertTrue(dir.isDirectory());
        try (FileWriter w = new FileWriter(file)) { w.write("x"); }
        assertFalse(activity.HasFileAccessError(file.getPath()));
        // An existing path that cannot be read as a file is an access error.
        assertTrue(activity.HasFileAccessError(dir.getPath()));

        assertTrue(activity.GetScreenshotsPath().endsWith("/小镇物语/"));
        // GetExternalPath gives the absolute path of the app-specific external files directory.
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), activity.GetExternalPath());
    }

    @Test
    public void scannerBroadcastsOnlyExistingPaths() throws Exception {
        MainActivity activity = started();
        File file = File.createTempFile("shot", ".png", activity.getCacheDir());
        activity.ScannerScanFile(file.getPath());
        activity.ScannerScanDir(activity.getCacheDir().getPath());
        // A path that does not exist sends no broadcast. Only two intents are recorded: the file
        // scan and the directory scan.
        activity.ScannerScanFile(file.getPath() + ".missing");
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
        assertEquals(Uri.fromFile(file), sent.get(0).getData());
        // The directory scan uses an action given by its plain string.
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_DIR", sent.get(1).getAction());
    }

    @Test
    public void shareAndPhotoIntents() throws Exception {
        MainActivity activity = started();
        // Sharing and the camera need storage permission. The end of the test denies it again to
        // check that nothing starts.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(activity.getExternalFilesDir(""), "photo.jpg");
        photo.createNewFile();

        activity.SharePhoto(photo.getPath(), "look");
        // Shares go out wrapped in a chooser, and the actual send intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", send.getType());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo is shared as a content URI under the app's provider authority, not as a file
        // URI.
        assertEquals("content", stream.getScheme());
        assertEquals("com.wellaza.townkins.provider", stream.getAuthority());

        activity.ShareText("hello");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.TakePhoto("Camera", photo.getPath());
        Intent take = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        // The camera is told to write its output to a content URI under the same provider
        // authority.
        assertEquals("com.wellaza.townkins.provider", ((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        activity.SelectPhoto("Gallery", photo.getPath());
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Gallery picks are started for a result with request code 2.
        assertEquals(2, pick.requestCode);

        // Without the permission nothing starts.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.TakePhoto("Camera", photo.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clipboardNetworkAndNotifications() {
        MainActivity activity = started();
        activity.CopyToClipboard("code-123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // CheckNetworkAvailable maps no active network to 0, Wi-Fi to 1 and mobile data to 2.
        assertEquals(0, activity.CheckNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, activity.CheckNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, activity.CheckNetworkAvailable());

        android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        // Follows whether the notification manager reports notifications as enabled.
        assertFalse(activity.EnablePushNotification());
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(activity.EnablePushNotification());
    }

    @Test
    public void openSettingUiFallsBackToTheApplicationList() {
        MainActivity activity = started();
        activity.OpenSettingUI();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.wellaza.townkins", details.getDataString());

        // Where no activity shows the app's details, the application list opens.
        shadowOf(app()).checkActivities(true);
        android.content.pm.ResolveInfo list = new android.content.pm.ResolveInfo();
        list.activityInfo = new android.content.pm.ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "ManageApplications";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), list);
        activity.OpenSettingUI();
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertNotNull(fallback);
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, fallback.getAction());
    }

    @Test
    public void restartAppRelaunchesTheMainActivityAndExits() {
        MainActivity activity = started();
        SecurityManager previous = System.getSecurityManager();
        // Allows everything except System.exit, which it turns into a SecurityException carrying
        // the status. This lets the exit in RestartApp be seen without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            activity.RestartApp();
            // Reached only if RestartApp returned without exiting.
            throw new AssertionError("RestartApp did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests run under the previous manager.
            System.setSecurityManager(previous);
        }
        // The relaunch intent is still recorded, so it was started before the exit was attempted.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, MainActivity.class), restart.getComponent());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messengerPsidComesFromAViewIntent() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("townkins://open?psid=42"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals("42", activity.GetMessengerPSID());
        // An activity launched without a VIEW intent reports an empty string, not null.
        assertEquals("", started().GetMessengerPSID());
    }

    @Test
    public void aSecondMessengerLinkToTheRunningAppGivesItsPsid() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("townkins://x?psid=PS-1"))).setup();
        assertEquals("PS-1", controller.get().GetMessengerPSID());
        // newIntent between pause and resume acts like a link arriving while the app is running.
        // The psid is read again from each new intent.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("townkins://x?psid=PS-2"))).resume();
        assertEquals("PS-2", controller.get().GetMessengerPSID());
        // A link without a psid, or a VIEW intent without data, leaves the psid empty.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("townkins://x"))).resume();
        assertEquals("", controller.get().GetMessengerPSID());
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW)).resume();
        assertEquals("", controller.get().GetMessengerPSID());
    }

    @Test
    public void aPhotoPickedFromTheGalleryLandsAtTheGivenPath() throws Exception {
        MainActivity activity = started();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(activity.getCacheDir(), "gallery.png");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0};
        Files.write(picked.toPath(), image);
        File avatar = new File(activity.getExternalFilesDir(""), "avatar.png");

        activity.SelectPhoto("Avatar", avatar.getPath());
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick writes nothing at the target path.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(avatar.exists());
        // On RESULT_OK, the content behind the picked Uri is copied byte for byte to the path
        // given to SelectPhoto.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertArrayEquals(image, Files.readAllBytes(avatar.toPath()));
    }

    @Test
    public void notchChecks() {
        MainActivity activity = started();
        assertFalse(activity.hasNotchInOppo());
        // The OPPO check is a system feature lookup, so it is false until the package manager
        // reports the feature.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(activity.hasNotchInOppo());
        // com.util.FtFeature (vivo's class) is on the class path here and reports a notch.
        assertTrue(activity.hasNotchInVivo());
    }

    @Test
    public void timeChangeFinishesTheActivity() {
        MainActivity activity = started();
        // The time zone change is delivered once the main looper is idled, and after that the
        // activity is finishing.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
