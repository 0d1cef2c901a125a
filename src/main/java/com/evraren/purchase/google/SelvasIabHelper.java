/*
 * Talks to the Play Store's in-app billing service (version 3) through its bound interface.
 * startSetup binds the service and checks billing support; queryInventoryAsync collects owned
 * purchases and product details; launchPurchaseFlow opens the store's purchase screen with the
 * developer payload, and handleActivityResult turns that screen's result into a Purchase;
 * consumeAsync consumes one or several purchases; dispose unbinds. One asynchronous operation runs
 * at a time (isAsyncInProgress / flagEndAsync). Every purchase must carry a signature that the
 * app's public key verifies; purchases that fail the check are not accepted. Query and consume
 * listeners are called on a worker thread, the setup and purchase listeners on the main thread.
 */
package com.evraren.purchase.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.evraren.internal.util.SelvasLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Holds one service binding and at most one pending purchase flow; dispose resets both. The
 * async-operation flag is read and written both on the caller's thread and on the worker threads
 * that query and consume.
 */
public class SelvasIabHelper {
	private static final String TAG = "SelvasIabHelper";

	/**
	 * Passed to the service as the item type and stored in each Purchase; getAllOwnedSkus matches
	 * purchases against these same strings.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	// 구글 결제 응답 코드
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Reported when the service cannot be bound or its binder gives no interface, as well as when
	 * the store itself answers with it.
	 */
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// helper 자체 오류 코드
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * These helper codes are negative, so callers can tell them from the store's codes, which are
	 * zero or positive. BAD_RESPONSE also covers a RESPONSE_CODE that is not a number and a reply
	 * with a missing list.
	 */
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_MISSING_TOKEN = -1007;
	private static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Sent with every service call, including both isBillingSupported checks.
	 */
	private static final int API_VERSION = 3;
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * setPackage turns the bind intent into an explicit one, because the platform refuses implicit
	 * intents for bindService.
	 */
	private static final String BIND_PACKAGE = "com.android.vending";

	// 결제 서비스 Bundle / Intent 키
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * When a purchase list is split into pages, this key holds the token for the next page; it is
	 * absent or empty on the last page.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * The application context is kept so the binding does not hold on to an Activity.
	 */
	private final Context mContext;
	// 구매 서명 검증용 공개키 (base64)
	private final String mSignatureBase64;

	/**
	 * Set in onServiceConnected and cleared on disconnect and in dispose. checkSetupDone refuses
	 * to run while it is null, even if setup once succeeded.
	 */
	private IInAppBillingService mService;
	/**
	 * Kept so dispose can unbind; it is null when the bind failed, so nothing is unbound then.
	 */
	private ServiceConnection mServiceConn;
	private boolean mSetupDone = false;
	private boolean mSubscriptionsSupported = false;

	/**
	 * The flag and the operation name are volatile so worker threads see them. flagStartAsync does
	 * its check-and-set under a lock.
	 */
	private volatile boolean mAsyncInProgress = false;
	private volatile String mAsyncOperation = "";

	// 진행중인 구매 flow 정보
	private int mRequestCode;
	/**
	 * These three are set only once the purchase screen is about to start. handleActivityResult
	 * reads them back and clears the listener.
	 */
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * results has the same length and order as purchases, one entry per purchase.
	 */
	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * Nothing is bound until startSetup. An Activity given as the context is not kept; its
	 * application context is.
	 */
	public SelvasIabHelper(Context ctx, String base64PublicKey) {
		// Falls back to ctx itself when it has no application context.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/**
	 * Binds the billing service; the listener is called exactly once, on the main thread, when the
	 * service is connected and its support is known, or at once when it cannot be bound.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The platform calls ServiceConnection methods on the main thread, so the setup listener
		// runs there.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// asInterface gives null for a null binder. Setup then fails with the
				// "unavailable" code, and mSetupDone stays false.
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				String packageName = mContext.getPackageName();
				try {
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					// In-app support is required. Without it mSetupDone stays false, so every
					// later operation throws from checkSetupDone.
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscription support is optional. It only decides whether queryInventory
					// also asks for subscriptions.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					// Set before the listener is called, so the listener can start an operation
					// right away.
					mSetupDone = true;
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mSetupDone stays true here, but checkSetupDone still rejects calls because
				// mService is now null.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(BIND_PACKAGE);
		boolean bound = false;
		try {
			// A SecurityException is only logged; bound stays false, and setup fails below.
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			SelvasLog.e(TAG, "[startSetup] bindService", e);
		}
		if (!bound) {
			// Cleared so dispose will not try to unbind a connection that was never bound. The
			// listener then runs synchronously on the caller's thread.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds the service; the helper cannot be used afterwards.
	 */
	public void dispose() {
		mSetupDone = false;
		// unbindService is called only when a bind had succeeded.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Opens the store's purchase screen for sku from act, with extraData as the developer payload.
	 * The result arrives through handleActivityResult with the same requestCode; a flow that cannot
	 * start reports its failure to the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// The setup check comes first, so a helper that is not set up throws without leaving the
		// async flag set. flagStartAsync throws if another operation is already running.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		IabResult failure;
		try {
			// extraData is sent as the developer payload that comes back in the purchase data.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// These are stored before the screen starts, so handleActivityResult can find
				// them. The async flag stays set until that result arrives.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchasingItemType = itemType;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			// The store's non-zero code is passed on unchanged as the failure.
			failure = new IabResult(response, "Unable to buy item " + sku);
		} catch (SendIntentException e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// On every failure path the flag is cleared before the listener runs, so the listener can
		// try again straight away.
		flagEndAsync();
		mPurchaseListener = null;
		if (listener != null) listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Takes the purchase screen's result. Returns false for another requestCode; otherwise ends the
	 * purchase flow and calls its listener once, with the verified Purchase or a failure.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left to the caller, and the flag is not touched.
		if (requestCode != mRequestCode) return false;

		// The listener is taken and cleared before it is called, so a second result with the same
		// code finds no listener to call twice.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// A null data intent counts as a bad response. Extras without RESPONSE_CODE count as
		// success, as getResponseCodeFromBundle decides.
		int responseCode = (data == null) ? IABHELPER_BAD_RESPONSE : getResponseCodeFromBundle(data.getExtras());
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (purchaseData == null || dataSignature == null) {
				result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
			} else if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
			} else {
				try {
					// The item type is the one given to launchPurchaseFlow, since the returned
					// data does not carry it here.
					purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new IabResult(responseCode, "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		SelvasLog.d(TAG, "[handleActivityResult] " + result);

		if (listener != null) listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Queries owned purchases (and subscriptions when supported) and, if querySkuDetails, the
	 * details of the owned SKUs and of moreSkus (which may be null), on a worker thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The setup check comes before the flag for the same reason as in launchPurchaseFlow.
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				// inv stays null when the query throws, so the listener gets a failure result
				// together with a null inventory.
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				// The flag is cleared before the listener runs, on this worker thread, so the
				// listener may start the next operation.
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inv);
			}
		}).start();
	}

	/**
	 * Wraps the single purchase in a list, so the single and multi forms share one worker.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAsyncInternal(purchases, listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsyncInternal(purchases, null, listener);
	}

	public boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	/**
	 * Public, so a caller can clear the flag, which lets a new operation start even while a
	 * purchase flow still waits for handleActivityResult.
	 */
	public void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void flagStartAsync(String operation) {
		// The lock makes the test and the set one step, so two threads cannot both start an
		// operation.
		synchronized (this) {
			if (mAsyncInProgress)
				throw new IllegalStateException("Cannot start " + operation + " while " + mAsyncOperation + " is in progress.");
			mAsyncOperation = operation;
			mAsyncInProgress = true;
		}
	}

	private void checkSetupDone(String operation) {
		// Both conditions must hold: a helper whose service disconnected is treated as not set up.
		if (!mSetupDone || mService == null)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	// 소모는 요청 순서대로 하나씩 처리하고, 결과 목록은 purchases 와 같은 순서/길이로 전달한다.
	private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed one after another. A failed one adds its result and does
				// not stop the rest.
				for (Purchase purchase : purchases) {
					try {
						consume(purchase);
						results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
					} catch (IabException e) {
						results.add(e.getResult());
					}
				}
				flagEndAsync();
				// The single form always has exactly one purchase, so index 0 is its purchase and
				// its result.
				if (singleListener != null) singleListener.onConsumeFinished(purchases.get(0), results.get(0));
				if (multiListener != null) multiListener.onConsumeMultiFinished(purchases, results);
			}
		}).start();
	}

	private void consume(Purchase purchase) throws IabException {
		String token = purchase.getToken();
		String sku = purchase.getSku();
		// An empty token fails before any service call is made.
		if (TextUtils.isEmpty(token))
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
		try {
			// Any non-zero reply becomes an IabException that carries the store's code.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "Error consuming sku " + sku);
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + sku, e);
		}
	}

	private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		try {
			// Order of queries: owned in-app items, then in-app details (owned plus moreSkus),
			// then, when supported, owned subscriptions and their details for owned SKUs only. The
			// first non-OK code throws, and the partial inventory is dropped.
			int response = queryPurchases(inv, ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			if (querySkuDetails) {
				response = querySkuDetails(ITEM_TYPE_INAPP, inv, moreSkus);
				if (response != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(response, "Error refreshing inventory (querying prices of items).");
			}
			if (mSubscriptionsSupported) {
				response = queryPurchases(inv, ITEM_TYPE_SUBS);
				if (response != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(response, "Error refreshing inventory (querying owned subscriptions).");
				if (querySkuDetails) {
					response = querySkuDetails(ITEM_TYPE_SUBS, inv, null);
					if (response != BILLING_RESPONSE_RESULT_OK)
						throw new IabException(response, "Error refreshing inventory (querying prices of subscriptions).");
				}
			}
		} catch (RemoteException e) {
			// Remote and JSON failures are turned into the helper's own codes, so the caller only
			// ever sees an IabException.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inv;
	}

	// 서명 검증에 실패한 구매는 인벤토리에 넣지 않는다.
	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		// Pages are fetched until no continuation token comes back. Each page's purchases are
		// added to the same inventory.
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// A reply without either list counts as a bad response, not as an empty inventory.
			if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;

			for (int i = 0; i < purchaseDataList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// A purchase that fails verification is logged and left out; it does not make the
				// whole query fail.
				if (verifyPurchase(purchaseData, signature))
					inv.addPurchase(new Purchase(itemType, purchaseData, signature));
				else
					SelvasLog.w(TAG, "[queryPurchases] signature verification failed : " + purchaseData);
			}
			// getString gives null when the key is absent, and TextUtils.isEmpty treats null as
			// empty, which ends the loop.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned SKUs and moreSkus are merged without duplicates. For example, owned [a] and
		// moreSkus [a, b] give [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// With nothing to ask about, the service is not called at all, and this counts as success.
		if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
		ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		// A missing details list returns the store's code, or BAD_RESPONSE when that code is OK.
		if (responseList == null) {
			int response = getResponseCodeFromBundle(skuDetails);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : responseList) {
			// One SkuDetails per entry; a repeated SKU replaces the earlier entry in the
			// inventory.
			inv.addSkuDetails(new SkuDetails(itemType, json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	// 응답 코드가 없으면 성공(0)으로 본다.
	private int getResponseCodeFromBundle(Bundle b) {
		Object o = (b == null) ? null : b.get(RESPONSE_CODE);
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		// Any Number is accepted, whether Integer or Long; a value of another type counts as a bad
		// response.
		if (o instanceof Number) return ((Number) o).intValue();
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * True only when the signature is the store's SHA1withRSA signature of signedData under the
	 * app's public key; an empty key, data or signature fails.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature))
			return false;
		try {
			// The key is decoded again on every call. Its bytes must form an X.509 encoded RSA
			// public key.
			byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The data's UTF-8 bytes are what the signature covers.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			SelvasLog.e(TAG, "[verifyPurchase] " + e);
			return false;
		}
	}
}
