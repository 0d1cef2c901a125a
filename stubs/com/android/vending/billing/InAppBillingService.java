/*
 * Stand-in for the Play Store's billing service and its purchase screen; the store is not
 * rebuilt. It answers unpaid: every purchase screen ends RESULT_CANCELED with response 1 (user
 * cancelled), and nothing is owned. Product details are made up from each requested SKU id. The
 * one way to make it paid is code among the tests setting paidSigningKey: then a purchase screen
 * ends RESULT_OK with a purchase JSON signed (SHA1withRSA) by that key, the purchase is owned until
 * consumed, and consumePurchase removes it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
    /** Null (the default) means unpaid. Only test code sets it. */
    public static PrivateKey paidSigningKey;

    /** Owned purchases by token: {type, sku, purchase JSON, signature}. */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                // Unlike the store, which returns the configured listing, the price here is
                // derived from the SKU's hash. abs of hashCode % 20 is 0 to 19, so cents run from
                // 99 to 1999; a remainder of 4 gives 499, shown as $4.99 with 4990000 micros.
                long cents = 99 + 100L * Math.abs(sku.hashCode() % 20);
                JSONObject d = new JSONObject();
                try {
                    d.put("productId", sku).put("type", type)
                            .put("price", String.format(Locale.US, "$%,.2f", cents / 100.0))
                            .put("price_amount_micros", cents * 10000).put("price_currency_code", "USD")
                            .put("title", "Item " + sku).put("description", "Stand-in product " + sku);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                details.add(d.toString());
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            if (ownedToken(type, sku) != null) {
                b.putInt("RESPONSE_CODE", 7); // item already owned
                return b;
            }
            Intent screen = new Intent(InAppBillingService.this, BuyActivity.class)
                    .putExtra("packageName", packageName).putExtra("sku", sku)
                    .putExtra("type", type).putExtra("developerPayload", developerPayload);
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                for (String[] p : owned.values()) {
                    if (p[0].equals(type)) {
                        data.add(p[2]);
                        signatures.add(p[3]);
                    }
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static String ownedToken(String type, String sku) {
        synchronized (owned) {
            for (Map.Entry<String, String[]> e : owned.entrySet()) {
                if (e.getValue()[0].equals(type) && e.getValue()[1].equals(sku)) return e.getKey();
            }
        }
        return null;
    }

    /** Stand-in for the store's purchase screen: it sets its result at once and finishes. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            Intent result = new Intent();
            PrivateKey key = paidSigningKey;
            if (key == null) {
                result.putExtra("RESPONSE_CODE", 1); // user cancelled: nothing is paid
                setResult(RESULT_CANCELED, result);
            } else {
                try {
                    String token = UUID.randomUUID().toString();
                    String json = new JSONObject()
                            .put("orderId", "GPA.STANDIN-" + token.substring(0, 8))
                            .put("packageName", in.getStringExtra("packageName"))
                            .put("productId", in.getStringExtra("sku"))
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", in.getStringExtra("developerPayload"))
                            .put("purchaseToken", token).toString();
                    Signature signer = Signature.getInstance("SHA1withRSA");
                    signer.initSign(key);
                    signer.update(json.getBytes("UTF-8"));
                    String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                    synchronized (owned) {
                        owned.put(token, new String[] {in.getStringExtra("type"), in.getStringExtra("sku"), json, signature});
                    }
                    result.putExtra("RESPONSE_CODE", 0);
                    result.putExtra("INAPP_PURCHASE_DATA", json);
                    result.putExtra("INAPP_DATA_SIGNATURE", signature);
                    setResult(RESULT_OK, result);
                } catch (Exception e) {
                    result.putExtra("RESPONSE_CODE", 6); // error
                    setResult(RESULT_OK, result);
                }
            }
            finish();
        }
    }
}
