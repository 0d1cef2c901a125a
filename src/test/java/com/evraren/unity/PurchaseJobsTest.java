/*
 * Runs the game's purchase calls on EvraRenBridge end to end. billing() logs in, binds
 * InAppBillingService through the application shadow, starts billing and queries products;
 * storeScreen() plays the activity part of each purchase. Results come back by awaiting the
 * receiver callback by name and reading statusCode or result from its JSON, while last() reads
 * what the hub received. With InAppBillingService.paidSigningKey unset, purchases come back as
 * failures with -205; the paid tests set that static key after billing and clear it in finally so
 * later tests are not affected.
 */
package com.evraren.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.evraren.purchase.SelvasPurchaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import hubstandin.HubServer;

/** The purchase jobs the game's scripts start through EvraRenBridge, with the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    /**
     * Billing name given to IABInit, shared with TestModePurchaseTest.
     */
    static final String BILLING = "Billing";
    /**
     * Two SKUs, gem_100 and gem_500, joined by skuSpliteString; the pending-list test gets two
     * skuinfo entries back, so the bridge splits on it.
     */
    static final String SKUS = "gem_100skuSpliteStringgem_500";

    static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    static int status(String method) throws Exception {
        // A callback JSON without statusCode throws JSONException, which fails the test.
        return json(Game.await(method)).getInt("statusCode");
    }

    /** The last request the hub received on this path. */
    static HubServer.Request last(String path) {
        List<HubServer.Request> all = Game.hub().requests();
        // Walks backwards so the newest matching request is returned when the path was hit several
        // times, as in the three purchases of one test.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path().equals(path)) return all.get(i);
        }
        throw new AssertionError("no request to " + path);
    }

    static String publicKey(KeyPair keys) {
        // NO_WRAP keeps the encoded public key on one Base64 line for IABInit.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Logs in, lets Android bind the store's billing service, starts billing and queries the products. */
    static void billing(String key) throws Exception {
        Game.loggedIn();
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
        // Without this binding the service cannot be reached, which is the 803 case in the first
        // test.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, InAppBillingService.class), store.onBind(null));
        EvraRenBridge.IABInit(BILLING, key, false);
        // Billing must report 1000 before the query; the products it loads are what later
        // purchases are checked against, so an unlisted SKU fails with 902.
        assertEquals(1000, status("onIABInit"));
        EvraRenBridge.queryInventory(SKUS, false);
        Game.await("onQueryInventory");
    }

    /** Android's part in a purchase: the SDK's purchase screen, then the store's, whose result goes back. */
    static void storeScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Game.until waits for a non-null intent, since the start may not have happened yet when
        // the purchase call returns.
        Intent start = Game.until(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(SelvasPurchaseActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<SelvasPurchaseActivity> purchase =
                Robolectric.buildActivity(SelvasPurchaseActivity.class, start).setup();
        // Setting up the purchase activity makes it start the store's buy screen, whose intent is
        // taken next.
        Intent launch = shadowOf(app).getNextStartedActivity();
        InAppBillingService.BuyActivity buy =
                Robolectric.buildActivity(InAppBillingService.BuyActivity.class, launch).setup().get();
        // The buy activity's result is handed back by hand under request code 16571, the code the
        // purchase activity reads as the store's answer.
        shadowOf(purchase.get()).callOnActivityResult(16571, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
    }

    @Test
    public void iabInitBindsTheStoreAndFailsWithoutOne() throws Exception {
        Game.loggedIn();
        EvraRenBridge.IABInit(BILLING, "key", false);
        // With no service bound, IABInit fails with 803; the same call succeeds once billing()
        // binds one.
        assertEquals(803, status("onFailedToIABInit"));
        billing("key");
        assertTrue(EvraRenBridge.areSubscriptionsSupported());
    }

    @Test
    public void queryInventoryGivesTheStoresProductsAndNothingOwned() throws Exception {
        billing("key");
        EvraRenBridge.queryInventory(SKUS, false);
        JSONObject result = json(Game.await("onQueryInventory")).getJSONObject("result");
        // Nothing has been bought, so purchase is empty while skuinfo carries the store's details,
        // gem_100 first as listed in SKUS.
        assertEquals(0, result.getJSONArray("purchase").length());
        JSONObject gem = result.getJSONArray("skuinfo").getJSONObject(0);
        assertEquals("gem_100", gem.getString("productId"));
        assertEquals("USD", gem.getString("currency"));
        assertTrue(gem.getString("price").startsWith("$"));
        // Passing true answers through onQueryInventoryEx instead, here for a single SKU.
        EvraRenBridge.queryInventory("gem_500", true);
        assertEquals(1, json(Game.await("onQueryInventoryEx")).getJSONObject("result").getJSONArray("skuinfo").length());
    }

    @Test
    public void pendingListIsEmptyWhenNothingIsOwned() throws Exception {
        billing("key");
        EvraRenBridge.queryInventoryForPendingList(SKUS);
        JSONObject result = json(Game.await("onQueryInventoryForPendingList")).getJSONObject("result");
        assertTrue(result.getBoolean("isEmptyPendingList"));
        // Both SKUs still appear in skuinfo when nothing is pending.
        assertEquals(2, result.getJSONArray("skuinfo").length());
    }

    @Test
    public void unpaidPurchasesRegisterTheTransactionAndComeBackCancelled() throws Exception {
        billing("key");
        EvraRenBridge.purchaseProduct("gem_100");
        storeScreen();
        // With no signing key the purchase fails with -205, yet a transaction naming the market
        // product was already sent to the hub.
        assertEquals(-205, status("onFailedToPurchaseProduct"));
        assertTrue(last("/account/iap/v1/transaction").body().contains("\"market_product_id\":\"gem_100\""));

        // The second argument travels to the hub as the payload field.
        EvraRenBridge.purchaseProduct("gem_500", "level 3");
        storeScreen();
        assertEquals(-205, status("onFailedToPurchaseProduct"));
        assertTrue(last("/account/iap/v1/transaction").body().contains("\"payload\":\"level 3\""));

        // purchaseProductEx also sends the game's own product id and answers through its own
        // callbacks.
        EvraRenBridge.purchaseProductEx("gem_500", "hub_gems", "p");
        storeScreen();
        assertEquals(-205, status("onFailedToPurchaseProductEx"));
        assertTrue(last("/account/iap/v1/transaction").body().contains("\"game_product_id\":\"hub_gems\""));

        // gem_999 was not among the queried SKUs, so it fails with 902.
        EvraRenBridge.purchaseProduct("gem_999");
        assertEquals(902, status("onFailedToPurchaseProduct"));
    }

    @Test
    public void unpaidConsumesFindNothingOwned() throws Exception {
        billing("key");
        EvraRenBridge.consumeProduct("gem_100");
        // With nothing owned, a single consume fails with 902 and both list forms with 808;
        // consumeProductsV2 takes a JSON object keyed by SKU and reports on the same callback as
        // consumeProducts.
        assertEquals(902, status("onFailedToConsumeProduct"));
        EvraRenBridge.consumeProducts(SKUS);
        assertEquals(808, status("onFailedToConsumeProducts"));
        EvraRenBridge.consumeProductsV2("{\"gem_100\":true}");
        assertEquals(808, status("onFailedToConsumeProducts"));
    }

    @Test
    public void unbindServiceReleasesBilling() throws Exception {
        billing("key");
        EvraRenBridge.unbindService();
        EvraRenBridge.queryInventory(SKUS, false);
        // After unbinding, the same query fails with 951.
        assertEquals(951, status("onFailedToQueryInventory"));
    }

    @Test
    public void paidPurchaseIsReportedRecoveredAndConsumed() throws Exception {
        // A fresh RSA pair: the public half goes to IABInit, the private half signs the store's
        // receipts.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        billing(publicKey(keys));
        // Set once billing is up; since the field is static, the finally block clears it.
        InAppBillingService.paidSigningKey = keys.getPrivate();
        try {
            EvraRenBridge.purchaseProduct("gem_100", "level 3");
            storeScreen();
            JSONObject bought = json(Game.await("onPurchaseProduct")).getJSONObject("result").getJSONObject("purchase");
            assertEquals("level 3", bought.getString("developerPayload"));
            // The original payload is JSON holding the transaction id tId the SDK registered, used
            // below to find the finish request.
            String tId = new JSONObject(bought.getString("originalDeveloperPayload")).getString("tId");
            // originalJson is Base64 of a receipt listing the products, with the purchase token
            // inside receiptData.
            JSONObject receipt = json(new String(Base64.decode(bought.getString("originalJson"), Base64.DEFAULT)));
            assertEquals("gem_100", receipt.getJSONArray("products").getJSONObject(0).getString("market_product_id"));
            assertTrue(receipt.getString("receiptData").contains(bought.getString("purchaseToken")));

            EvraRenBridge.purchaseProduct("gem_100");
            // Buying gem_100 again while it is still owned fails with 204.
            assertEquals(204, status("onFailedToPurchaseProduct"));

            EvraRenBridge.queryInventory(SKUS, true);
            JSONArray owned = json(Game.await("onQueryInventoryEx")).getJSONObject("result").getJSONArray("purchase");
            // The owned list holds the same purchase token that the purchase callback reported.
            assertEquals(bought.getString("purchaseToken"), owned.getJSONObject(0).getString("purchaseToken"));

            EvraRenBridge.consumeProduct("gem_100");
            assertEquals("gem_100", json(Game.await("onConsumeProduct")).getJSONObject("result")
                    .getJSONObject("purchase").getString("productId"));
            // After the consume the hub must get a transaction/finish request naming tId;
            // Game.until waits for it, since it may arrive after the callback.
            Game.until(() -> Game.hub().requests().stream().filter(r -> r.path().endsWith("/transaction/finish")
                    && r.body().contains("\"" + tId + "\"")).findFirst().orElse(null));
            EvraRenBridge.queryInventory(SKUS, false);
            // Once consumed, gem_100 no longer shows as owned.
            assertEquals(0, json(Game.await("onQueryInventory")).getJSONObject("result").getJSONArray("purchase").length());
        } finally {
            InAppBillingService.paidSigningKey = null;
        }
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        billing(publicKey(rsa.generateKeyPair()));
        // The receipts are signed by a different pair than the one whose public key billing was
        // given, so they do not verify.
        InAppBillingService.paidSigningKey = rsa.generateKeyPair().getPrivate();
        // gem_x is queried first so it is a listed product and the purchase gets as far as the
        // store.
        EvraRenBridge.queryInventory("gem_x", false);
        Game.await("onQueryInventory");
        try {
            EvraRenBridge.purchaseProduct("gem_x");
            storeScreen();
            // A receipt that does not verify against the key fails with -203.
            assertEquals(-203, status("onFailedToPurchaseProduct"));
        } finally {
            InAppBillingService.paidSigningKey = null;
        }
        EvraRenBridge.queryInventory("gem_x", false);
        // The refused purchase is not left in the owned list.
        assertEquals(0, json(Game.await("onQueryInventory")).getJSONObject("result").getJSONArray("purchase").length());
    }
}
