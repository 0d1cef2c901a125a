/*
 * Robolectric tests that open ProfilePage through EvraRenBridge's show calls and through
 * initialize, then drive the page the way its web page would. Each test calls invoke and request
 * on the Bridge found on the page's WebView, reads answers from the last script loaded there, and
 * checks the page's outcome in the JSON that Game.await returns for a callback name. Every test
 * starts from Game.loggedIn or Game.launch. The static helpers are public, so other tests can
 * reach a page's WebView and Bridge the same way.
 */
package com.evraren.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.unity.EvraRenBridge;
import com.evraren.unity.Game;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The hub web screens: ProfilePage driven through the Bridge, as its web page drives it. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePageTest {

    /** The page's WebView, as Robolectric keeps it. */
    public static ShadowWebView web(Activity page) {
        // The WebView is taken as the first child of the content view's first child, so a change
        // to the page's layout breaks this lookup.
        ViewGroup content = page.findViewById(android.R.id.content);
        return shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
    }

    /** The Bridge that ProfilePage attached to its WebView for the web page. */
    public static Bridge bridge(Activity page) {
        // "hubBridge" is the name under which the page attaches its Bridge to the WebView.
        return (Bridge) web(page).getJavascriptInterface("hubBridge");
    }

    /** Waits for the script that hands the page `hubApi.<function>(callback, json)`; returns json. */
    public static JSONObject answer(Activity page, String function, String callback) throws JSONException {
        // The prefix ends after the quoted callback and its comma, so what follows it is the JSON
        // argument.
        String prefix = "javascript:hubApi." + function + "('" + callback + "', ";
        // String.valueOf turns a null URL into the text "null", which never matches the prefix.
        Game.until(() -> String.valueOf(web(page).getLastLoadedUrl()).startsWith(prefix));
        String script = web(page).getLastLoadedUrl();
        // The last two characters that close the call are dropped. For example,
        // "javascript:hubApi.onResponse('me', {\"a\":1});" leaves {"a":1}.
        return new JSONObject(script.substring(prefix.length(), script.length() - 2));
    }

    private static int count(String method) {
        synchronized (UnityPlayer.messages) {
            // Counts the entries whose second element is the given callback name, while holding
            // the list's lock.
            return (int) UnityPlayer.messages.stream().filter(m -> m[1].equals(method)).count();
        }
    }

    @Test
    public void profilePageServesItsWebPageAndReportsTheClose() throws Exception {
        Game.loggedIn();
        EvraRenBridge.showProfilePage();
        ActivityController<ProfilePage> controller = Game.started(ProfilePage.class);
        ProfilePage page = controller.get();
        // The profile page first loads the hub's modify URL.
        assertEquals(Game.hub().url() + "/account/idp/v1/modify", web(page).getLastLoadedUrl());
        Bridge bridge = bridge(page);

        JSONObject boot = new JSONObject(bridge.invoke("{\"function\":\"boot\"}", "")).getJSONObject("result");
        assertEquals("profile", boot.getString("page"));
        // For the profile page, boot reports "profile" and carries no param.
        assertFalse(boot.has("param"));

        bridge.request("{\"object\":\"/account/idp/v1/modify/userinfo\",\"method\":\"GET\"}", "me");
        JSONObject me = answer(page, "onResponse", "me");
        assertEquals(SelvasUserInfoClass.getInstance().getUserId(), me.getJSONObject("result").getString("user_id"));

        bridge.invoke("{\"function\":\"dialog\",\"argument\":{\"message\":\"Save?\",\"cancel\":true}}", "dlg");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save?", shadowOf(dialog).getMessage().toString());
        // A dialog opened with cancel true has a negative button; pressing it reports "cancel" to
        // the dlg callback.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("cancel", answer(page, "onInvokeResult", "dlg").getJSONObject("result").getString("button"));

        bridge.invoke("{\"function\":\"toast\",\"argument\":{\"message\":\"Saved\"}}", "");
        // The main looper is run so the toast the bridge posted is actually shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        bridge.invoke("{\"function\":\"close\"}", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the closed page reports status code 906 to onShowProfilePage.
        assertEquals(906, new JSONObject(Game.await("onShowProfilePage")).getInt("statusCode"));
    }

    @Test
    public void accountSettingReportsTheFederatedUserOnce() throws Exception {
        Game.loggedIn();
        String userId = SelvasUserInfoClass.getInstance().getUserId();
        EvraRenBridge.showAccountSettingPage();
        ActivityController<ProfilePage> controller = Game.started(ProfilePage.class);
        ProfilePage page = controller.get();
        assertEquals("login_set_account", new JSONObject(bridge(page).invoke("{\"function\":\"boot\"}", ""))
                .getJSONObject("result").getString("page"));

        // onFederateComplete reports status 1000 with the logged-in user as both the new and the
        // old user id.
        bridge(page).invoke("{\"function\":\"onFederateComplete\"}", "");
        JSONObject linked = new JSONObject(Game.await("onShowAccountSettingPage"));
        assertEquals(1000, linked.getInt("statusCode"));
        assertEquals(userId, linked.getJSONObject("result").getString("newUserId"));
        assertEquals(userId, linked.getJSONObject("result").getString("oldUserId"));
        Game.until(page::isFinishing);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The count shows that destroying the page after federation sends onShowAccountSettingPage
        // no second time.
        assertEquals(1, count("onShowAccountSettingPage"));
    }

    @Test
    public void loginGuideClosedByTheFederationPageReportsCancel() throws Exception {
        Game.loggedIn();
        EvraRenBridge.showLoginGuidePage();
        ActivityController<ProfilePage> controller = Game.started(ProfilePage.class);
        // The onFederateClose function finishes the login guide, and destroying it reports 906.
        bridge(controller.get()).invoke("{\"function\":\"onFederateClose\"}", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(906, new JSONObject(Game.await("onShowLoginGuidePage")).getInt("statusCode"));
    }

    @Test
    public void webPageShowsTheGivenUrl() {
        Game.loggedIn();
        String url = Game.hub().url() + "/web/notice.html";
        EvraRenBridge.showWebPage(url);
        assertEquals(url, web(Game.started(ProfilePage.class).get()).getLastLoadedUrl());
    }

    @Test
    public void initializeAsksANewKoreanDeviceToAgreeOnce() {
        Game.launch();
        SelvasUserInfoClass info = SelvasUserInfoClass.getInstance();
        String country = info.getCountry();
        // The country is set to KR for this test and restored in finally, so later tests keep the
        // original country.
        info.setCountry("KR");
        try {
            EvraRenBridge.initialize(Game.RECEIVER, Game.CLIENT_ID, Game.SECRET, "GOOGLE", "1.0.0", false, false);
            ProfilePage page = Game.started(ProfilePage.class).get();
            assertEquals(Game.hub().url() + "/account/idp/v1/m/auth/agree", web(page).getLastLoadedUrl());
            // Agreeing through webApiReturn lets initialize go on to report onInitialize.
            bridge(page).invoke("{\"function\":\"webApiReturn\",\"argument\":{\"agree\":true}}", "");
            Game.await("onInitialize");

            EvraRenBridge.initialize(Game.RECEIVER, Game.CLIENT_ID, Game.SECRET, "GOOGLE", "1.0.0", false, false);
            Game.await("onInitialize");
            // The second initialize on the same device starts no activity, so the agreement page
            // is not shown again.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            info.setCountry(country);
        }
    }
}
