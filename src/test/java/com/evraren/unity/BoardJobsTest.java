/*
 * Tests the board features, where EvraRenBridge opens board pages as a ProfilePage activity whose
 * web content talks to the SDK through a Bridge. Articles are posted through that Bridge, so the
 * hub sees them as the page's own requests. hasNewArticle and hasNewClanArticle are then compared
 * against the time the board, or that clan's board, was last shown. Other tests read a page's boot
 * parameters, end the page through webApiReturn or close, and check the status the game receives.
 */
package com.evraren.unity;

import static com.evraren.internal.ProfilePageTest.answer;
import static com.evraren.internal.ProfilePageTest.bridge;
import static com.evraren.internal.ProfilePageTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evraren.internal.Bridge;
import com.evraren.internal.ProfilePage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Boards: the "new article" checks against the time a board was last shown, and the board pages. */
@RunWith(RobolectricTestRunner.class)
public class BoardJobsTest {

    /** The page the SDK just started; its web page posts an article through the Bridge. */
    private static ActivityController<ProfilePage> post(String path, String argument) throws Exception {
        // Takes the page that the preceding show call started. Its request is tagged post, and the
        // page's onResponse for that tag must report error 1000.
        ActivityController<ProfilePage> page = Game.started(ProfilePage.class);
        bridge(page.get()).request("{\"object\":\"" + path + "\",\"method\":\"POST\",\"argument\":" + argument + "}", "post");
        assertEquals(1000, answer(page.get(), "onResponse", "post").getInt("error"));
        return page;
    }

    private static boolean exists(String message) throws Exception {
        // Reads result.isExist from a has-new callback message.
        return new JSONObject(message).getJSONObject("result").getBoolean("isExist");
    }

    @Test
    public void hasNewArticleComparesWithTheTimeTheBoardWasShown() throws Exception {
        Game.loggedIn();
        EvraRenBridge.showArticlePage(2);
        // The article is posted after the board was shown, so it counts as new.
        post("/account/idp/v1/board/article/regist", "{\"category_id\":2,\"title\":\"hello\"}");
        EvraRenBridge.hasNewArticle();
        assertTrue(exists(Game.await("onHasNewArticle")));

        // Showing the board again moves the last-shown time past the article, so the article no
        // longer counts as new.
        EvraRenBridge.showArticlePage(2);
        EvraRenBridge.hasNewArticle();
        assertFalse(exists(Game.await("onHasNewArticle")));
    }

    @Test
    public void hasNewClanArticleComparesWithTheTimeTheClanBoardWasShown() throws Exception {
        Game.loggedIn();
        EvraRenBridge.showClanArticlePage("clan7");
        post("/account/idp/v1/clan/board/article/regist", "{\"game_clan_id\":\"clan7\",\"title\":\"hello\"}");
        EvraRenBridge.hasNewClanArticle("clan7");
        assertTrue(exists(Game.await("onHasNewClanArticle")));
        // The check is per clan: clan8 has no article, so it reports false.
        EvraRenBridge.hasNewClanArticle("clan8");
        assertFalse(exists(Game.await("onHasNewClanArticle")));

        EvraRenBridge.showClanArticlePage("clan7");
        EvraRenBridge.hasNewClanArticle("clan7");
        assertFalse(exists(Game.await("onHasNewClanArticle")));
    }

    @Test
    public void boardPagesBootWithTheirStartParameterAndReportTheirEnd() throws Exception {
        Game.loggedIn();
        EvraRenBridge.showArticleContentPage(3, 17);
        ProfilePage page = Game.started(ProfilePage.class).get();
        // boot returns the page name and the start parameter that was passed to
        // showArticleContentPage.
        JSONObject boot = new JSONObject(bridge(page).invoke("{\"function\":\"boot\"}", "")).getJSONObject("result");
        assertEquals("article_content_view", boot.getString("page"));
        assertEquals(17, boot.getJSONObject("param").getInt("article_id"));
        // webApiReturn ends the page, and its argument becomes the result of
        // onShowArticleContentPage with status 1000.
        bridge(page).invoke("{\"function\":\"webApiReturn\",\"argument\":{\"article_id\":17}}", "");
        JSONObject shown = new JSONObject(Game.await("onShowArticleContentPage"));
        assertEquals(1000, shown.getInt("statusCode"));
        assertEquals(17, shown.getJSONObject("result").getInt("article_id"));

        EvraRenBridge.showArticlePage(4);
        page = Game.started(ProfilePage.class).get();
        boot = new JSONObject(bridge(page).invoke("{\"function\":\"boot\"}", "")).getJSONObject("result");
        assertEquals(4, boot.getJSONObject("param").getInt("tabIndex"));
        bridge(page).invoke("{\"function\":\"webApiReturn\",\"argument\":{}}", "");
        assertEquals(1000, new JSONObject(Game.await("onShowArticlePage")).getInt("statusCode"));

        EvraRenBridge.showClanArticlePage("clan9");
        ActivityController<ProfilePage> clan = Game.started(ProfilePage.class);
        boot = new JSONObject(bridge(clan.get()).invoke("{\"function\":\"boot\"}", "")).getJSONObject("result");
        assertEquals("clan9", boot.getJSONObject("param").getString("clanID"));
        clan.get().onBackPressed(); // the back key goes to the page, which closes itself
        // The event reaches the web page as a loaded script URL that carries the name
        // onBackPressed.
        assertTrue(web(clan.get()).getLastLoadedUrl().contains("\"name\":\"onBackPressed\""));
        bridge(clan.get()).invoke("{\"function\":\"close\"}", "");
        // Finishing happens later, so the test waits for isFinishing and then drives the activity
        // to destroy. A page ended by close rather than webApiReturn gives the game 906.
        Game.until(clan.get()::isFinishing);
        clan.pause().stop().destroy();
        assertEquals(906, new JSONObject(Game.await("onShowClanArticlePage")).getInt("statusCode"));
    }

    @Test
    public void boardCategoriesAreMarkedNewUntilTheAllTabIsOpened() throws Exception {
        Game.loggedIn();
        EvraRenBridge.showArticlePage(0);
        // Category 5 gets an article after the board was shown on tab 0, so its category entry is
        // flagged as new.
        ProfilePage page = post("/account/idp/v1/board/article/regist", "{\"category_id\":5,\"title\":\"hi\"}").get();
        Bridge bridge = bridge(page);
        String categories = "{\"object\":\"/account/idp/v1/board/category\",\"method\":\"GET\"}";
        bridge.request(categories, "c1");
        assertEquals(true, isNew(answer(page, "onResponse", "c1"), 5));

        // Opening the all tab, whose category id is sent as the string "0", clears the flags:
        // afterwards both category 5 and the all entry itself report false.
        bridge.invoke("{\"function\":\"onTabBoardCategory\",\"argument\":{\"category_id\":\"0\"}}", "");
        bridge.request(categories, "c2");
        JSONObject after = answer(page, "onResponse", "c2");
        assertEquals(false, isNew(after, 5));
        assertEquals(false, isNew(after, 0));
    }

    private static Boolean isNew(JSONObject response, int category) {
        // Returns the entry's hasNewArticle, or null when the category is missing. A missing
        // category therefore fails assertEquals(false, ...) instead of passing it.
        JSONArray list = response.optJSONArray("result");
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optInt("category_id") == category) {
                return list.optJSONObject(i).optBoolean("hasNewArticle");
            }
        }
        return null;
    }
}
