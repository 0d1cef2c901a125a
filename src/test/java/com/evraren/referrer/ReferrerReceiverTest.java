/*
 * Checks that an install-referrer broadcast is both handed on to the receivers named in the
 * referrer receiver's meta-data and kept until login, where its utm_source reaches the loginEx
 * body. The test rewrites the receiver's manifest entry through Robolectric's package-manager
 * shadow. It then sends the broadcast and drains the main looper so delivery runs. Finally it logs
 * in and inspects the login request the hub server recorded.
 */
package com.evraren.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.evraren.unity.EvraRenBridge;
import com.evraren.unity.Game;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import hubstandin.HubServer;

/** The Play Store's install-referrer broadcast, as Android delivers it to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    /**
     * Static because the system creates Forwarded instances itself. The list collects every intent
     * that any of them receives.
     */
    static final List<Intent> forwarded = new ArrayList<>();

    /** A receiver that the referrer receiver's meta-data names, as another SDK's would be. */
    public static class Forwarded extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            forwarded.add(intent);
        }
    }

    @Test
    public void referrerIsKeptForLoginAndHandedOnToTheNamedReceivers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, ReferrerReceiver.class), PackageManager.GET_META_DATA);
        info.metaData = new Bundle();
        info.metaData.putString("forward.analytics", Forwarded.class.getName());
        // An integer entry beside the class name; only one forward is expected, so meta-data
        // values that are not receiver class names must not lead to a delivery.
        info.metaData.putInt("not.a.receiver", 1);
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);

        Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dapps.facebook.com%26fb_source%3Dfeed");
        app.sendBroadcast(install);
        // sendBroadcast only queues the delivery; idling the main looper runs onReceive before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, forwarded.size());
        assertEquals(install.getStringExtra("referrer"), forwarded.get(0).getStringExtra("referrer"));

        Game.loggedIn();
        assertTrue(EvraRenBridge.isInvitationFromFacebook());
        HubServer.Request login = null;
        // Keeps the last matching request, so if several logins happened the most recent body is
        // checked.
        for (HubServer.Request r : Game.hub().requests()) if (r.path().endsWith("/m/auth2/loginEx")) login = r;
        // Expects the decoded utm_source under filterInfo.user_referrer. If no loginEx request was
        // recorded, login is still null and this line throws.
        assertEquals("apps.facebook.com", new JSONObject(login.body()).getJSONObject("filterInfo").getString("user_referrer"));
    }
}
