/*
 * Tests the profile-image picker end to end under Robolectric. The SDK starts the picker activity,
 * and the test then drives its choice dialog, answers the gallery pick and the crop with fake
 * results, and waits for the listener to report the upload. openPicker and awaitUpload poll across
 * the SDK's own threads and the main looper. Every listener callback goes into one shared event
 * list, which the tests compare in order. The first test points the SDK at the hub's https URL and
 * puts the http URL back in a finally block, so later tests see the usual hub.
 */
package com.evraren.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.evraren.api.SelvasManager;
import com.evraren.unity.EvraRenBridge;
import com.evraren.unity.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import hubstandin.HubServer;

/**
 * The profile picture picked from the gallery, cropped and uploaded, then removed. The upload
 * goes over https only, so the client is pointed at the stand-in's https port, which serves the
 * same hub (same accounts and tokens), and back to http afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts what HubServer.trustCertificate() names
public class SelvasPickerHelperTest {
    /**
     * Callbacks may arrive on another thread while awaitUpload iterates this list, so a
     * copy-on-write list is used; it never throws ConcurrentModificationException during that
     * iteration.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Records each callback as one short string, such as "status 30" or "upload 1000 <url>", so a
     * test can check the whole sequence with a single list equality.
     */
    private final SelvasPickerListener listener = new SelvasPickerListener() {
        @Override public void onStatusChanged(int status) { events.add("status " + status); }
        @Override public void onUpload(int code, String url) { events.add("upload " + code + " " + url); }
    };

    /**
     * Asks the SDK to open the picker, then idles the main looper and polls for started activities
     * up to 500 times until an intent for SelvasPickerHelper appears. It sleeps 20 ms only when
     * nothing was started, and skips any other activity without waiting. The captured intent is
     * then built and set up, which makes the picker show its dialog.
     */
    private Activity openPicker() {
        EvraRenBridge.getSelvas().uploadProfileImageFromPicker(listener);
        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(SelvasPickerHelper.class.getName())) started = next;
            else if (next == null) sleep();
        }
        return Robolectric.buildActivity(SelvasPickerHelper.class, started).setup().get();
    }

    /**
     * Polls up to 1000 times, 20 ms apart (about 20 s), and returns the first event that starts
     * with "upload". On a timeout the message lists every event seen, which shows how far the flow
     * got.
     */
    private String awaitUpload() {
        for (int i = 0; i < 1000; i++) {
            for (String e : events) if (e.startsWith("upload")) return e;
            sleep();
        }
        throw new AssertionError("no upload result; events " + events);
    }

    /**
     * Wraps the checked InterruptedException so both polling loops can call this without declaring
     * it.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void pictureIsPickedCroppedUploadedAndRemoved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity game = Game.loggedIn();
        String id = EvraRenBridge.getSelvas().getUserId();
        // The JDK's TLS must accept the hub's certificate; this only applies because Conscrypt is
        // switched off for the class.
        HubServer.trustCertificate();
        // getSelvas follows setHubURL so the client in use takes up the https address; the finally
        // block repeats the same pair with the http URL.
        SelvasManager.setHubURL(Game.hub().httpsUrl());
        SelvasManager.getSelvas(game, Game.CLIENT_ID, Game.SECRET);
        try {
            Activity picker = openPicker();
            // With no picture set, the dialog lists three items; once a picture exists, the second
            // round shows four.
            assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
            // Item 1 leads to the gallery, as the ACTION_PICK check below confirms.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // A fake gallery URI answers the pick; the picker then starts a crop that asks for 180
            // px output.
            shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
            Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
            assertEquals(180, crop.getIntExtra("outputX", 0));
            Bitmap cropped = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
            cropped.eraseColor(Color.BLUE);
            // The cropped bitmap travels in the "data" extra, and receiving it starts the upload.
            shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

            // The expected URL is read from the hub's record of the user after the upload, so the
            // test never has to predict it.
            String upload = awaitUpload(), url = Game.hub().user(id).profileImage;
            assertEquals("upload 1000 " + url, upload);
            // The full order is two status callbacks, then the upload result with code 1000.
            assertEquals(List.of("status 30", "status 40", "upload 1000 " + url), events);
            assertTrue(url.startsWith(Game.hub().httpsUrl()));
            assertTrue(picker.isFinishing());

            // Clearing the events and the shadow dialogs makes the next counts and
            // getLatestAlertDialog refer only to the second picker.
            events.clear();
            ShadowAlertDialog.reset();
            openPicker();
            assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            // Item 2 of the four-item list removes the picture: the callback carries an empty URL,
            // and the hub's record becomes empty too.
            assertEquals("upload 1000 ", awaitUpload());
            assertEquals("", Game.hub().user(id).profileImage);
        } finally {
            SelvasManager.setHubURL(Game.hub().url());
            SelvasManager.getSelvas(game, Game.CLIENT_ID, Game.SECRET);
        }
    }

    @Test
    public void aCropWithoutAnImageOrABackedOutPickEndsThePickerAsCanceled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Game.loggedIn();
        Activity picker = openPicker();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
        // An empty result intent carries no "data" bitmap.
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("status 10"), events);
        assertTrue(picker.isFinishing());

        events.clear();
        picker = openPicker();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The second case backs out at the gallery step with RESULT_CANCELED and no data.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("status 10"), events);
        assertTrue(picker.isFinishing());
    }
}
