/*
 * Runs the purchase calls with billing started in test mode, where a purchase is confirmed in a
 * dialog and paid from the hub account's cash instead of through store screens. testStore()
 * initializes, logs in, starts billing with an empty key and test mode on, queries gem_100, and
 * sets the account's cash to 10000, returning the hub's User so tests can read cash and items
 * after each purchase. answer() waits for the latest dialog to show and clicks one of its buttons
 * as the player would.
 */
package com.evraren.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hubstandin.HubServer;

/** The purchase jobs in test mode (IABInit(..., true)), against the hub stand-in's virtual store. */
@RunWith(RobolectricTestRunner.class)
public class TestModePurchaseTest {
    /**
     * Same billing name as the Play billing tests.
     */
    static final String BILLING = PurchaseJobsTest.BILLING;

    static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    /** Logs in, starts billing in test mode and lists the virtual store's products; gives the hub's account, with its cash. */
    static HubServer.User testStore() throws Exception {
        Game.launch();
        EvraRenBridge.initialize(Game.RECEIVER, Game.CLIENT_ID, Game.SECRET, "GOOGLE", "1.0.0", true, false);
        Game.await("onInitialize");
        EvraRenBridge.login();
        String id = json(Game.awaitLogin()).getJSONObject("result").getString("user_id");
        // Even with an empty key, test mode reports 1000.
        EvraRenBridge.IABInit(BILLING, "", true);
        assertEquals(1000, json(Game.await("onIABInit")).getInt("statusCode"));
        EvraRenBridge.queryInventory("gem_100", false);
        Game.await("onQueryInventory");
        HubServer.User user = Game.hub().user(id);
        // Cash is set after login and billing so each test starts from 10000.
        user.cash = 10000;
        return user;
    }

    /** Answers the confirmation dialog the purchase shows. */
    static void answer(int button) {
        AlertDialog dialog = Game.until(() -> {
            // Null until a dialog exists and is showing, so Game.until keeps waiting; a dismissed
            // earlier dialog is not taken.
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
        dialog.getButton(button).performClick();
    }

    @Test
    public void queryInventoryListsTheVirtualStore() throws Exception {
        testStore();
        EvraRenBridge.queryInventory("gem_100", true);
        JSONObject result = json(Game.await("onQueryInventoryEx")).getJSONObject("result");
        assertEquals(0, result.getJSONArray("purchase").length());
        // Index 1 is gem_500 although only gem_100 was queried: the test-mode store lists its own
        // products, priced in cash, here 4500.
        JSONObject gem = result.getJSONArray("skuinfo").getJSONObject(1);
        assertEquals("gem_500", gem.getString("productId"));
        assertEquals("4500", gem.getString("price"));
    }

    @Test
    public void purchaseIsConfirmedThenPaidWithCash() throws Exception {
        HubServer.User user = testStore();
        EvraRenBridge.purchaseProduct("gem_100", "level 3");
        answer(DialogInterface.BUTTON_POSITIVE);
        JSONObject bought = json(Game.await("onPurchaseProduct")).getJSONObject("result").getJSONObject("purchase");
        assertEquals("gem_100", bought.getString("productId"));
        assertEquals("level 3", bought.getString("developerPayload"));
        // Cash falls from 10000 to 9000, so gem_100 costs 1000, and the item is added to the
        // account.
        assertEquals(9000, user.cash);
        assertTrue(user.items.contains("gem_100"));

        EvraRenBridge.purchaseProduct("gem_100");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining the dialog fails the purchase with 906.
        assertEquals(906, json(Game.await("onFailedToPurchaseProduct")).getInt("statusCode"));

        user.cash = 0;
        EvraRenBridge.purchaseProduct("gem_100");
        answer(DialogInterface.BUTTON_POSITIVE);
        // With no cash left, confirming still fails, with 6001.
        assertEquals(6001, json(Game.await("onFailedToPurchaseProduct")).getInt("statusCode"));

        // A product the store did not list is refused as the real store's path refuses it.
        EvraRenBridge.purchaseProduct("gem_999");
        assertEquals(902, json(Game.await("onFailedToPurchaseProduct")).getInt("statusCode"));
    }

    @Test
    public void purchaseExBuysTheStoresProductForTheGamesId() throws Exception {
        HubServer.User user = testStore();
        EvraRenBridge.purchaseProductEx("gem_500", "hub_gems", "p");
        answer(DialogInterface.BUTTON_POSITIVE);
        JSONObject bought = json(Game.await("onPurchaseProductEx")).getJSONObject("result").getJSONObject("purchase");
        assertEquals("gem_500", bought.getString("productId"));
        // The Ex purchase carries its receipt as Base64 JSON in originalJsonEx, holding the game's
        // product id.
        JSONObject receipt = json(new String(Base64.decode(bought.getString("originalJsonEx"), Base64.DEFAULT)));
        assertEquals("hub_gems", receipt.getJSONArray("products").getJSONObject(0).getString("game_product_id"));
        assertTrue(user.items.contains("gem_500"));
    }

    @Test
    public void consumeAnswersAtOnce() throws Exception {
        testStore();
        // The consume is answered with no dialog to click.
        EvraRenBridge.consumeProduct("gem_100", false);
        assertEquals("gem_100", json(Game.await("onConsumeProduct")).getJSONObject("result")
                .getJSONObject("purchase").getString("productId"));
        EvraRenBridge.consumeProducts("gem_100skuSpliteStringgem_500");
        // Both SKUs of the split string come back in successlist.
        assertEquals(2, json(Game.await("onConsumeProducts")).getJSONObject("result").getJSONArray("successlist").length());
    }
}
