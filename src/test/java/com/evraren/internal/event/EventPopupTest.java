/*
 * Checks how showEventPopupPage turns the hub's banner list into dialogs. Banners of type "popup"
 * open as popup dialogs, and "list" banners open in one list page that becomes visible after the
 * popups. Ticking a popup's "don't show today" box keeps that banner out of the next showing. The
 * show helper indexes the new dialogs by banner id, so assertions can refer to each one by number.
 */
package com.evraren.internal.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.evraren.unity.EvraRenBridge;
import com.evraren.unity.Game;
import com.wellaza.townkins.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Event banners: the popups and the list page that showEventPopupPage opens. */
@RunWith(RobolectricTestRunner.class)
public class EventPopupTest {

    /** Shows the event pages, lets their banners load, and returns the `count` dialogs by banner id. */
    private static Dialog[] show(int count) {
        // ShadowDialog keeps every dialog shown so far, so only the ones after this count belong
        // to this call.
        int before = ShadowDialog.getShownDialogs().size();
        EvraRenBridge.showEventPopupPage(true, 3);
        Game.until(() -> ShadowDialog.getShownDialogs().size() - before == count);
        // Sized 4 so banner ids 1 to 3 index directly; slot 0 stays null.
        Dialog[] byBanner = new Dialog[4];
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs()).subList(before, ShadowDialog.getShownDialogs().size())) {
            WebView web = d.findViewById(d instanceof SelvasEventListPage ? R.id.evraren_event_list_webview
                    : R.id.evraren_event_popup_webview);
            String url = shadowOf(web).getLastLoadedUrl();
            // Banner URLs end in "<id>.html", so the character six from the end is the id digit;
            // ".../banner/3.html" gives '3' and fills slot 3. This works for one-digit ids only.
            byBanner[url.charAt(url.length() - 6) - '0'] = d;
            // The test fires onPageFinished itself for each dialog, and the visibility checks
            // below are made after that call.
            shadowOf(web).getWebViewClient().onPageFinished(web, url); // the banner page loads
        }
        // Runs main-looper tasks due within the next second, so steps the dialogs post with a
        // delay have run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return byBanner;
    }

    private static int visibility(Dialog d, int id) {
        return d.findViewById(id).getVisibility();
    }

    @Test
    public void bannersOpenAsPopupsThenTheListAndAHiddenBannerStaysHiddenToday() {
        Game.loggedIn();
        List<Map<String, Object>> banners = Game.hub().banners;
        banners.clear();
        // Priorities 1 and 2 go to popup banners 1 and 3, and priority 3 to list banner 2.
        banners.add(Map.of("banner_id", 1, "banner_url", "/web/banner/1.html", "banner_type_name", "popup", "priority", 1));
        banners.add(Map.of("banner_id", 2, "banner_url", "/web/banner/2.html", "banner_type_name", "list", "priority", 3));
        banners.add(Map.of("banner_id", 3, "banner_url", "/web/banner/3.html", "banner_type_name", "popup", "priority", 2));
        Dialog[] pages = show(3);
        assertEquals(Game.hub().url() + "/web/banner/1.html",
                shadowOf((WebView) pages[1].findViewById(R.id.evraren_event_popup_webview)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(pages[1], R.id.evraren_event_popup_total));
        assertEquals(View.VISIBLE, visibility(pages[3], R.id.evraren_event_popup_total));
        // The list page stays invisible while popups are open.
        assertEquals(View.INVISIBLE, visibility(pages[2], R.id.evraren_event_list_total));

        pages[1].findViewById(R.id.evraren_event_popup_checkbox_touch_layout).performClick(); // don't show today
        pages[3].onBackPressed();
        // Only once popup 3 has been backed out of, after popup 1's checkbox was tapped, does the
        // list page show.
        assertEquals(View.VISIBLE, visibility(pages[2], R.id.evraren_event_list_total)); // the list comes last
        pages[2].findViewById(R.id.evraren_event_list_close_layout).performClick();
        assertEquals(false, pages[2].isShowing());

        // Only two dialogs open this time: banner 1 is hidden for the day, while popup 3 and the
        // list still appear.
        pages = show(2);
        assertEquals(null, pages[1]);
        assertEquals(View.VISIBLE, visibility(pages[3], R.id.evraren_event_popup_total));
    }
}
