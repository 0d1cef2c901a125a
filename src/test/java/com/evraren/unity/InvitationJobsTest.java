/*
 * Tests invitation links, recommend codes and sharing through EvraRenBridge, checking the messages
 * sent to the game and the requests that HubServer recorded. Game messages are read through the
 * local await, which parses JSON. Hub requests are read through last, and intents the SDK starts
 * are read through started, which waits on Robolectric's started-activity queue. Device seeds SMS,
 * MMS and contacts, and installs apps so the share targets become available.
 */
package com.evraren.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evraren.api.Selvas;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

import hubstandin.HubServer;

/**
 * Invitation links, recommend codes and sharing, from EvraRenBridge against the hub stand-in.
 * Without Conscrypt, the platform's default trust store is the one HubServer.trustCertificate sets.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InvitationJobsTest {
    /**
     * One hour in milliseconds, used to back-date seeded messages.
     */
    private static final long HOUR = 3_600_000L;

    private static JSONObject await(String method) throws Exception {
        return new JSONObject(Game.await(method));
    }

    /**
     * Scans every recorded request and keeps the last one whose path ends with the suffix, or null
     * if none matches.
     */
    private static HubServer.Request last(String path) {
        HubServer.Request found = null;
        for (HubServer.Request r : Game.hub().requests()) if (r.path().endsWith(path)) found = r;
        return found;
    }

    /**
     * peek waits without removing anything, then get removes the intent, so each call returns the
     * next activity started.
     */
    private static Intent started() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Device.until(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    @Test
    public void recommendCodesAreFoundInRecentSmsAndMms() throws Exception {
        // The clock is read once, so the expected dates match the seeded ones exactly.
        long now = System.currentTimeMillis();
        // Only Ann's SMS with code:[RC7] and the MMS with code:[RC8] are expected. The
        // eight-day-old message and the "[X]" with no code: prefix are left out.
        Device.setUp().contact("Ann", "2025550111")
                .sms("2025550111", "Play with me! code:[RC7] now", now - HOUR)
                .sms("2025550122", "code:[OLD] a week ago", now - 8 * 24 * HOUR)
                .sms("2025550133", "no code [X] here", now - HOUR)
                .mms("2025550144", "code:[RC8]", now - 2 * HOUR);
        Game.loggedIn();
        EvraRenBridge.getRecommendCodeFromSMSMMS();
        // The MMS sender is not a contact, so its name is empty. Its date comes back in whole
        // seconds times 1000: at now = 12 345 678, (12 345 678 − 7 200 000) / 1000 * 1000 = 5 145
        // 000.
        assertEquals("[{\"name\":\"Ann\",\"number\":\"2025550111\",\"code\":\"RC7\",\"date\":\"" + (now - HOUR) + "\"},"
                + "{\"name\":\"\",\"number\":\"2025550144\",\"code\":\"RC8\",\"date\":\"" + (now - 2 * HOUR) / 1000 * 1000 + "\"}]",
                await("onGetRecommendCodeFromSMSMMS").getJSONObject("result").getJSONArray("recommend_code").toString());
    }

    @Test
    public void invitationLinksCarryTheirTargetAndReferrer() throws Exception {
        Game.loggedIn();
        // The code is "RC" plus the user id, the same form the reward test builds from a friend's
        // id.
        String code = "RC" + Selvas.getInstance().getUserId();
        EvraRenBridge.storeLinkUrl(code);
        JSONObject r = await("onStoreLinkUrl").getJSONObject("result");
        // A plain link is expected to have target "unknown" and an original_url ending in
        // /web/invite/<code>.html.
        assertEquals("unknown", r.getString("target"));
        assertTrue(r.getString("original_url").endsWith("/web/invite/" + code + ".html"));

        EvraRenBridge.storeLinkUrlEx(code, "news", "mail", "t", "c", "spring");
        assertEquals("unknown", await("onStoreLinkUrl").getJSONObject("result").getString("target"));
        // The utm source reaches the hub encoded inside the query, so its = appears as %3D.
        assertTrue(last("/reward/url/invitation").query(), last("/reward/url/invitation").query().contains("utm_source%3Dnews"));

        EvraRenBridge.storeLinkUrlForSMS("2025550199");
        assertEquals("sms", await("onStoreLinkUrl").getJSONObject("result").getString("target"));
        assertTrue(last("/reward/url/invitation").query().contains("sh_sms"));

        EvraRenBridge.storeLinkUrlForSNS("line");
        assertEquals("line", await("onStoreLinkUrl").getJSONObject("result").getString("target"));
        assertTrue(last("/reward/url/invitation").query().contains("sh_line"));
        // An SNS name outside the ones the SDK handles is expected to fail with 902.
        EvraRenBridge.storeLinkUrlForSNS("myspace");
        assertEquals(902, await("onFailedToStoreLinkUrl").getInt("statusCode"));
    }

    @Test
    public void invitationsAreSharedToLineAndWhatsappWhenInstalled() throws Exception {
        Game.loggedIn();
        // Before Line is installed, canOpenLine is false and the invite is expected to fail with
        // 3000.
        assertFalse(EvraRenBridge.canOpenLine());
        EvraRenBridge.inviteByLine("Join me");
        assertEquals(3000, await("onFailedToSendInvitationMessage").getInt("statusCode"));

        // Each install adds a launcher activity for the package, after which both can-open checks
        // are expected to be true.
        Device.install("jp.naver.line.android");
        Device.install("com.whatsapp");
        assertTrue(EvraRenBridge.canOpenLine() && EvraRenBridge.canOpenWhatsapp());
        EvraRenBridge.inviteByLine("Join me");
        Intent line = started();
        assertEquals("jp.naver.line.android", line.getPackage());
        assertEquals("Join me", line.getStringExtra(Intent.EXTRA_TEXT));
        // The share intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((line.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Even with a null message, the share text is expected to contain a store link.
        EvraRenBridge.inviteByWhatsapp(null);
        Intent whatsapp = started();
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id="));
    }

    @Test
    public void sendEmailOpensAMailApp() throws Exception {
        Game.loggedIn();
        EvraRenBridge.sendEmail("a@example.com,b@example.com", "Townkins", "Join me");
        Intent mail = started();
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"a@example.com", "b@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Join me", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inviteByWechatSendsTheLinkWithTheHubsThumbnail() throws Exception {
        Game.loggedIn();
        assertFalse(EvraRenBridge.canOpenWechat());
        Device.install("com.tencent.mm");
        assertTrue(EvraRenBridge.canOpenWechat());
        // lastReq is cleared, so the wait below can only be ended by the request this invite
        // sends.
        WXAPIFactory.Recorder wx = WXAPIFactory.lastCreated;
        wx.lastReq = null;

        EvraRenBridge.inviteByWechat(null, "Join me", null);
        // The request is sent asynchronously, so the main looper is pumped until it is recorded.
        Device.until(() -> wx.lastReq != null);
        SendMessageToWX.Req req = (SendMessageToWX.Req) wx.lastReq;
        assertEquals("Join me", req.message.description);
        assertEquals("Install", req.message.title);
        assertTrue(((com.tencent.mm.sdk.openapi.WXWebpageObject) req.message.mediaObject).webpageUrl.contains("/web/invite/"));
        // The thumbnail is expected to be byte for byte the invite.png served by the hub over
        // HTTPS.
        try (InputStream png = new URL(Game.hub().httpsUrl() + "/images/invite.png").openStream()) {
            assertArrayEquals(png.readAllBytes(), req.message.thumbData);
        }
    }

    @Test
    public void referrerFromFacebookAndTheRecommendCodeRewardRules() throws Exception {
        Game.loggedIn();
        String friend = Game.account("jon-device");
        // On the hub, the logged-in user is recorded as invited by the other account, which the
        // reward query is expected to report.
        Game.hub().user(Selvas.getInstance().getUserId()).invitedBy = friend;
        assertFalse(EvraRenBridge.isInvitationFromFacebook());
        // The install-referrer broadcast is aimed at the app's own package, and its utm_source
        // marks the install as coming from Facebook.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=apps.facebook.com"));
        // Device.until idles the looper until the receiver has run and the check turns true.
        Device.until(EvraRenBridge::isInvitationFromFacebook);

        EvraRenBridge.queryInvitedUserReward();
        assertTrue(await("onQueryInvitedUserReward").getBoolean("result"));
        // The reward is asked for only on a device with a wlan interface.
        boolean wlan = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .anyMatch(n -> n.getName().toLowerCase().contains("wlan"));
        // The expected message depends on the test machine. With a wlan interface, the success
        // message is awaited. Without one, the failure with 902 is awaited, and no /reward/code
        // request may have been made.
        EvraRenBridge.queryUserForReward("RC" + friend);
        JSONObject r = await(wlan ? "onQueryUserForReward" : "onFailedToQueryUserForReward");
        if (!wlan) {
            assertEquals(902, r.getInt("statusCode"));
            assertNull(last("/reward/code"));
        }
    }
}
