/*
 * Runs the in-app purchase lifecycle for the app and reports every outcome to callers through
 * Selvas.SelvasResponseListener with an HTTP-style status and a numeric result code. Calls are
 * expected in order: iabInit builds the SelvasIabHelper, an inventory query fills mInventory,
 * iabPurchaseProduct registers a server transaction and opens SelvasPurchaseActivity, and
 * iabConsumeProduct finishes the transaction on the server and consumes the purchase. The
 * singleton's helper, cached inventory and single pending purchase listener are shared by all of
 * these steps. Statistics logs (start, purchase, recovery, end) go out along the way. In test
 * mode, calls go to SelvasTestPayment and no helper is created.
 */
package com.evraren.purchase;

import android.app.Activity;
import android.content.Intent;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;
import com.evraren.purchase.google.IabException;
import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Inventory;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SelvasIabHelper;
import com.evraren.purchase.google.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enum singleton, so INSTANCE holds one copy of the helper, the inventory and the pending purchase
 * listener for the whole process.
 */
public enum SelvasPayment {
	INSTANCE;
	
	private static final String TAG = "SelvasPayment";
	
	// true: will not call anything of SelvasIabHelper in purchase flow.
	private boolean mIsPurchaseTestMode = false;
	/**
	 * Set only by iabInit and set back to null by iabUnbindService or after any helper call
	 * throws; while it is null, inventory, consume and purchase calls answer with error 951.
	 */
	private SelvasIabHelper mSelvasIabHelper = null;
	/**
	 * Caller listener for the one purchase in progress; iabPurchaseProduct sets it just before
	 * opening the purchase activity, and mSelvasIabPurchaseListener clears it after delivering one
	 * result.
	 */
	private Selvas.SelvasResponseListener mPurchaseListener = null;
	/**
	 * Last inventory returned by a query; consume and purchase need it, and it is updated in place
	 * when a purchase completes or is consumed.
	 */
	private Inventory mInventory;
	
	//wrapper class for selvas IabHelper's Iab purchase listener
	SelvasIabPurchaseListener mSelvasIabPurchaseListener = new SelvasIabPurchaseListener(){
		@Override
    	public void onSelvasIabPurchase(IabResult result, Purchase info) {
    		// On failure the pending caller gets the offset IAB error and is then cleared; if no
    		// caller is pending, the failure is only logged.
    		if (result.isFailure()) {
    			SelvasLog.d(TAG, "[onSelvasIabPurchase] failed, result :" + result + ", info : " + info);
    	     	if(mPurchaseListener != null){	
    				dispatchSelvasIabError(result, mPurchaseListener);
    				mPurchaseListener = null;
    			}
            }
            else {            	
            	SelvasLog.d(TAG, "[onSelvasIabPurchase] launchPurchaseFlow result : " + result.toString());
            	
            	JSONObject retJson = new JSONObject();
        		JSONObject purchaseJson = new JSONObject();
        		
        		// Adding the purchase before anything else makes a later iabConsumeProduct able to
        		// find it, and makes iabPurchaseProduct reject another purchase of the same SKU
        		// until it is consumed.
        		mInventory.addPurchase(info);
        		String sku = info.getSku();
        		// The price logged with the PURCHASE statistic comes from the SKU details cached
        		// by the last inventory query.
        		SkuDetails skuDetail = mInventory.getSkuDetails(sku);
        		
        		// send purchase(c) - client
				SelvasPayment.sendPurchase(info.getGameProductId(), sku, skuDetail.getPrice(), info.getTransactionId());
            	try{            		
					purchaseJson.put("purchase", info);
					retJson.put("result", purchaseJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	SelvasLog.d(TAG, "[onSelvasIabPurchase] retJson : " + retJson);
            	
            	// Clearing after the callback guarantees the caller hears about this purchase at
            	// most once; the inventory is updated whether or not anyone was listening.
            	if(mPurchaseListener != null){
            		mPurchaseListener.onSuccess(200, 1000, retJson);
            		mPurchaseListener = null;
            	}
            }
		} 
    };
    
    /**
     * Sends a START statistics log for a purchase attempt, keyed by the game product id, with the
     * market product id in the payload and the server transaction id attached; a JSON failure only
     * prints a stack trace and no log is sent.
     */
    public static void sendPurchaseStart(String gameProductId, String marketProductId, String purchaseId){
    	try{
        	JSONObject payload = new JSONObject();
            payload.put("market_product_id", marketProductId);

            SelvasStatisticsV2Log log = 
                    new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.START)
                            .setTarget(gameProductId)
                            .setPayload(payload)
                            .setTransactionId(purchaseId)
                            .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch(JSONException e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Sends a PURCHASE statistics log once the market confirms a purchase, with the price string
     * as the log value and the market product id in the payload.
     */
    public static void sendPurchase(String gameProductId, String marketProductId, String price, String transactionId){
    	try{
        	JSONObject payload = new JSONObject();
            payload.put("market_product_id", marketProductId);

            SelvasStatisticsV2Log log = 
                    new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.PURCHASE)
                            .setTarget(gameProductId)
                            .setValue(price)
                            .setPayload(payload)
                            .setTransactionId(transactionId)
                            .build();
            SelvasStatisticsV2.getInstance().sendLog(log);
        } catch(JSONException e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Sends an END statistics log after a successful consume, but only when a non-empty market
     * product id is given; otherwise it returns without logging.
     */
    public static void sendPurchaseEnd(Boolean isPaidItem, String marketProductId, String gameProductId, String transactionId){
    	if(marketProductId == null || marketProductId.isEmpty()) return;
    	try{
        	JSONObject payload = new JSONObject();
            payload.put("market_product_id", marketProductId);
            
            // The method field carries isPaidItem as a digit: Boolean.compareTo(false) gives 1 for
            // true and 0 for false, so a paid item logs "1".
            SelvasStatisticsV2Log log = 
                    new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.END)
                            .setTarget(gameProductId)
                            .setMethod(String.valueOf(isPaidItem.compareTo(false)))
                            .setPayload(payload)
                            .setTransactionId(transactionId)
                            .build();
            SelvasStatisticsV2.getInstance().sendLog(log);            
        } catch(JSONException e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Sends a RECOVERY statistics log for a purchase found already owned during an inventory
     * query, using the market order id as the log value.
     */
    public static void sendPurchaseRecovery(String marketProductId, String gameProductId, String orderId, String transactionId){
    	try{
        	JSONObject payload = new JSONObject();
            payload.put("market_product_id", marketProductId);

            SelvasStatisticsV2Log log = 
                    new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.RECOVERY)
                            .setTarget(gameProductId)
                            .setValue(orderId)
                            .setPayload(payload)
                            .setTransactionId(transactionId)
                            .build();
            SelvasStatisticsV2.getInstance().sendLog(log);            
        } catch(JSONException e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Posts receipt data to the receipt registration endpoint through RequestHandler; the raw
     * response goes to the given listener unchanged.
     */
    public static void registerReceipt(String receiptData, ResponseListener listener) {
    	try{
    		JSONObject registReceiptParam = new JSONObject();
			JSONObject registReceiptArgs = new JSONObject();
	    	registReceiptArgs.put("receiptData", receiptData);
			registReceiptParam.put("argument", registReceiptArgs);
			registReceiptParam.put("method", "POST");
			registReceiptParam.put("object", Constants.ApiURL.REGIST_RECIPT_URL);
			// The request is sent without attaching the user token.
			registReceiptParam.put("isAttachToken", false);			
			// If building the request JSON fails, the exception is swallowed and no request is
			// made, so the listener is never called.
			RequestHandler.getInstance().request(registReceiptParam, listener);  
    	}
    	catch(JSONException e)
		{
		}
	}
    
    /**
     * Asks the server for stored receipts of the given products for the current game client and
     * user; productList is sent as a single string value.
     */
    public static void getReceipt(String productList, ResponseListener listener) {
    	try{
	    	JSONObject getReceiptParam = new JSONObject();
			JSONObject getReceiptArgs = new JSONObject();
	    	getReceiptArgs.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
	    	getReceiptArgs.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId());
	    	getReceiptArgs.put("product_ids", productList);
			getReceiptParam.put("argument", getReceiptArgs);
			getReceiptParam.put("method", "GET");
			getReceiptParam.put("object", Constants.ApiURL.GET_RECIPTS_URL);
			getReceiptParam.put("isAttachToken", false);		
			RequestHandler.getInstance().request(getReceiptParam, listener);  
    	}
		catch(JSONException e)
		{
		}
	}
    
    /**
     * Reports whether no purchase is currently waiting for its result, that is, whether
     * mPurchaseListener is null.
     */
    boolean notHaveExternalPurchaseListener(){
    	SelvasLog.d(TAG, "[notHaveExternalPurchaseListener] mPurchaseListener : " + mPurchaseListener);
    	return mPurchaseListener == null;
    }
    
    /**
     * Package-private access to the shared wrapper listener that delivers purchase results back to
     * the pending caller.
     */
    SelvasIabPurchaseListener getSelvasIabPurchaseListener(){
    	return mSelvasIabPurchaseListener;
    }
    
    /**
     * Package-private access to the current helper; it can be null before iabInit or after a
     * failure or unbind.
     */
    SelvasIabHelper getSelvasIabHelper(){
    	return mSelvasIabHelper;
    }
    
    /**
     * Prepares billing and tells the listener when purchases can proceed; it must run before the
     * inventory, consume and purchase calls, which need the helper it creates.
     */
    public void iabInit(String base64PublicKey, boolean isTest, final Selvas.SelvasResponseListener listener) {
		// The test mode flag is set here and read by every later call, so the last iabInit decides
		// which mode the singleton is in.
		mIsPurchaseTestMode = isTest;
		if (mIsPurchaseTestMode) {
			// In test mode no helper is created and success is reported at once with a null
			// result.
			listener.onSuccess(200, 1000, null);
		} 
		// For supporting grey market
		else if(isAvailableGreyMarket()) {
			JSONObject retJson = new JSONObject();
			listener.onSuccess(200, 1000, retJson);
		} 
		else {
			try {
				// The helper is built from the application context instead of an Activity, so it
				// does not hold on to any one screen.
				mSelvasIabHelper = new SelvasIabHelper(InternalContext.getInstance().getApplicationContext(), base64PublicKey);

				// A helper that reports setup done is accepted at once; otherwise setup runs
				// asynchronously and the listener is answered from the setup callback.
				if (mSelvasIabHelper.isSetupDone())
					listener.onSuccess(200, 1000, null);
				else
					mSelvasIabHelper.startSetup(new SelvasIabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							// A failed setup keeps the helper object set, but the caller receives
							// the offset IAB error code.
							if (result.isFailure()) {
								dispatchSelvasIabError(result, listener);
							} else {
								SelvasLog.d(TAG, "[iabInit] startSetup result : " + result.toString());
								listener.onSuccess(200, 1000,
										null);
							}
						}
					});
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while creating or starting the helper drops it, so later calls
				// answer error 951 until iabInit succeeds again.
				mSelvasIabHelper = null;
				dispatchSelvasIabExceptionCallback(e, listener);
			}
		}
	}
	
	
	/**
	 * 구독 결제가 지원 되는지 확인 합니다.
	 * 
	 * @return 결제 유형 지원 결과 (지원 True, 미지원 False)
	 */
	public boolean areSubscriptionsSupported(){
		// Returns true in test mode; otherwise it asks the helper, and returns false when there is
		// no helper or the check throws.
		boolean result = false;
		if (mIsPurchaseTestMode) {
			result = true;
		} else {
			if(mSelvasIabHelper != null){
				try{
					result = mSelvasIabHelper.subscriptionsSupported();
				} catch (Exception e) {

				}
			}
		}
		return result;
	}
	

	/**
	 * Releases the billing helper and forgets it; after this, calls that need the helper answer
	 * error 951 until iabInit is called again. In test mode it does nothing.
	 */
	public void iabUnbindService() {
		if (mIsPurchaseTestMode) {
			
		} else {
			if(mSelvasIabHelper != null){
				try{
					mSelvasIabHelper.dispose();
				} catch (Exception e) {

				}
			}
			// The helper is cleared even when dispose throws, so a broken helper is never reused.
			mSelvasIabHelper = null;
			
		}
	}
	
	
	/**
	 * 결제 내역 큐를 요청 합니다.
	 * 
	 * @param skus 아이템 정보를 조회 할 아이템 ID 목록 (1개 이상이어야 합니다)
	 * @param listener
	 * <pre>
	 * JSON Response Example
	 * 		{
	 * 			result:{
	 * 				isEmptyPendingList:false,
	 * 				skuinfo:[...]
	 * 			}
	 * 		}
	 * </pre>
	 */
	public void iabQueryInventoryForPendingList(String[] skus, final Selvas.SelvasResponseListener listener)
	{

		// Without a helper from iabInit the caller gets error 951 and no query is made.
		if (mSelvasIabHelper == null) {
			JSONObject  reason = new JSONObject();
			try {
				reason.put("result", SelvasString.getString(31));
			} catch(JSONException e){
	     		e.printStackTrace();
			}
			listener.onError(200, 951, reason);
		} 
		else {
			// At least one SKU is required; a null or empty array goes to the invalid parameter
			// callback and nothing is queried.
			if (skus != null && skus.length >= 1) {
				List<String> listSkus = new ArrayList<String>(Arrays.asList(skus));
				
				try {
					mSelvasIabHelper.queryInventoryAsync(true, listSkus,
							new SelvasIabHelper.QueryInventoryFinishedListener() {
								public void onQueryInventoryFinished(IabResult result, Inventory inv) {
									if (result.isFailure()) {
										dispatchSelvasIabError(result, listener);
					        		}
					        		else {
					        			if (SelvasLog.getDebugMode()) {
						        			SelvasLog.d(TAG, "[iabQueryInventory] result : " + result.toString());
						        			SelvasLog.d(TAG,"[iabQueryInventory] inventory : " + inv.toString());
					        			}

					    				
					    				// A successful query replaces the whole cached inventory,
					    				// so purchases added or erased locally since the last
					    				// query are dropped in favor of the market's view.
					    				mInventory = null;
					    				mInventory = inv;
					    				
					    				List<SkuDetails> skuDetailList = mInventory.getAllSkuDetails();
			
					    				JSONObject retJson = new JSONObject();
					            		JSONObject items = new JSONObject();
					    				
					            		try{	
											// isEmptyPendingList is true when the market reports
											// no owned purchases for this account, for example
											// none waiting to be consumed.
											items.put("isEmptyPendingList", mInventory.getAllPurchases().isEmpty());
		       
											items.put("skuinfo", skuDetailList);
											retJson.put("result", items);
											
											listener.onSuccess(200, 1000, retJson);
										}
					    				catch (JSONException e) {
					    					// A JSON failure while building the reply is reported
					    					// through the parse error callback instead of
					    					// onSuccess.
					    					Util.sendJsonParseErrorCallback(listener);
					    				}
					        		}
								}
							});					
				} 
				catch (Exception e) {
					e.printStackTrace();
					mSelvasIabHelper = null;
					dispatchSelvasIabExceptionCallback(e, listener);
				}
		
			} 
			else {
				Util.sendInvalidParameterCallback(listener);
			}
		}

	}
	

	
	/**
	 * 결제 내역 와 아이템 정보를 요청 합니다.
	 * 
	 * @param skus 아이템 정보를 조회 할 아이템 구글ID 목록
	 * @param listener
	 * <pre>
	 * JSON Response Example 
	 * 		{
	 *			result:{
	 *				purchase:[...],
	 * 				skuinfo:[...]
	 * 			}
	 * 		}
	 * </pre>
	 */
	public void iabQueryInventory(String[] skus, final Selvas.SelvasResponseListener listener)
	{
		// In test mode the simulated inventory answers instead and no market query is made.
		if (mIsPurchaseTestMode) {
			SelvasTestPayment.getInstance().testIabQueryInventory(listener);
			return;
		}
		
		// For supporting grey market
		if(isAvailableGreyMarket()) return;

		// Without a helper from iabInit the caller gets error 951.
		if (mSelvasIabHelper == null) {
			JSONObject  reason = new JSONObject();
			try {
				reason.put("result", SelvasString.getString(31));
			} catch(JSONException e){
	     		e.printStackTrace();
			}
			listener.onError(200, 951, reason);
		} 
		else {

			// A null skus array is passed on to the helper as a null list; otherwise the array is
			// copied into a new modifiable list.
			List<String> listSkus = null;
			if(skus != null)
				listSkus = new ArrayList<String>(Arrays.asList(skus));
			
			try {
				// The true argument makes the helper fetch SKU details along with owned purchases,
				// which later purchase and price lookups depend on.
				mSelvasIabHelper.queryInventoryAsync(true, listSkus,
						new SelvasIabHelper.QueryInventoryFinishedListener() {
							public void onQueryInventoryFinished(IabResult result, Inventory inv) {
								if (result.isFailure()) {
									dispatchSelvasIabError(result, listener);
				        		}
				        		else {
				        			if (SelvasLog.getDebugMode()) {
					        			SelvasLog.d(TAG, "[iabQueryInventory] result : " + result.toString());
					        			SelvasLog.d(TAG,"[iabQueryInventory] inventory : " + inv.toString());
				        			}

									// The new inventory replaces the cached one, and consume and
									// purchase calls read from it afterwards.
									mInventory = null;
									mInventory = inv;
									
				        			// Every owned purchase gets a RECOVERY statistics log in both
				        			// branches below; debug mode only adds log lines for each
				        			// purchase and SKU.
				        			List<Purchase> purchaseList = mInventory.getAllPurchases();
				    				List<SkuDetails> skuDetailList = mInventory.getAllSkuDetails();
				    				if (SelvasLog.getDebugMode()) {
					    				for (Purchase purchase : purchaseList) {
					    					SelvasLog.d(TAG,"[iabQueryInventory][purchase] " + purchase.toString());
											SelvasPayment.sendPurchaseRecovery(purchase.getSku(), purchase.getGameProductId(), purchase.getOrderId(), purchase.getTransactionId());
					    				}	
					    				for (SkuDetails skuDetails : skuDetailList) {
					    					SelvasLog.d(TAG,"[iabQueryInventory][product] " + skuDetails.toString());
					    				}
				    				}
				    				else {
				    					// send purchase recovery(req) - client
				        				for (Purchase purchase : purchaseList){
				        					SelvasPayment.sendPurchaseRecovery(purchase.getSku(), purchase.getGameProductId(), purchase.getOrderId(), purchase.getTransactionId());
				    					}
				    				}

				    				// The reply is {"result":{"purchase":[...],"skuinfo":[...]}};
				    				// a JSON failure only prints a stack trace, and onSuccess
				    				// still runs with what was built.
				    				JSONObject retJson = new JSONObject();
				            		JSONObject items = new JSONObject();
									try{	
										items.put("purchase", purchaseList);
										items.put("skuinfo", skuDetailList);
										retJson.put("result", items);
									}
									catch (JSONException e) {
										e.printStackTrace();
									}
									
									listener.onSuccess(200, 1000, retJson);
				        		}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				mSelvasIabHelper = null;
				dispatchSelvasIabExceptionCallback(e, listener);
			}
		}
	}
	
	/**
	 * Consumes one owned purchase by SKU; isPaidItem is only passed to the END statistics log. It
	 * needs both the helper and an inventory from an earlier query.
	 */
	public void iabConsumeProduct(final String sku, final boolean isPaidItem, final Selvas.SelvasResponseListener listener)
	{
		SelvasLog.d(TAG, "[iabConsumeProduct] sku : " + sku + ", isPaidItem : " + isPaidItem);
		
		if (mIsPurchaseTestMode) {
			SelvasTestPayment.getInstance().testIabConsumeProduct(sku, listener);
			return;
		}
		
		// For supporting grey market
		if(isAvailableGreyMarket()) return;

		// The purchase is looked up in the cached inventory, so without a prior successful query
		// this returns error 951.
		if (mSelvasIabHelper == null || mInventory == null) {
			JSONObject  reason = new JSONObject();
			try {
				reason.put("result", SelvasString.getString(31));
			} catch(JSONException e){
	     		e.printStackTrace();
			}
			listener.onError(200, 951, reason);
		} 
		else {
			// A SKU that the cached inventory does not own returns error 902 before anything is
			// sent to the server.
			Purchase purchase = mInventory.getPurchase(sku);
			SelvasLog.d(TAG, "[iabConsumeProduct] purchase : " + purchase);
			if(purchase == null) {
				JSONObject reason = new JSONObject();
				try{
					reason.put("result", SelvasString.getString(9));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onError(200, 902, reason);
				return;
			}
			
			// finish the transaction on the server
			String[] skus = { sku };
			// The server finish call is fire-and-forget: its result is ignored and the consume
			// below starts at once without waiting for it.
			SelvasPayment.finishTransaction(getSelvasTids(skus), new Selvas.SelvasResponseListener(){
				@Override
				public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {}
				@Override
				public void onError(int httpStatus, int selvasStatus, JSONObject result) {}
			});
			
			// A throw here drops the helper, and the caller gets the exception's code: 3 unless it
			// is an IabException.
			try {
				mSelvasIabHelper.consumeAsync(purchase, new SelvasIabHelper.OnConsumeFinishedListener(){
					public void onConsumeFinished(Purchase purchase, IabResult result) {
        				if (result.isFailure()) {
        					dispatchSelvasIabError(result, listener);
                 		}
                 		else {
    						SelvasLog.d(TAG, "[iabConsumeProduct] result : " + result.toString());
    						String productId = purchase.getSku();
    						
    						// Erasing the purchase from the cache lets iabPurchaseProduct accept
    						// the same SKU again without a new query.
    						mInventory.erasePurchase(productId);
    						
    						// send purchase end(req) - client
    						SelvasPayment.sendPurchaseEnd(isPaidItem, productId, purchase.getGameProductId(), purchase.getTransactionId());
    						
        					JSONObject retJson = new JSONObject();
                    		JSONObject purchaseJson = new JSONObject();
                    		
                    		try{               			
        						purchaseJson.put("purchase", purchase);
        						retJson.put("result", purchaseJson);
        					} catch (JSONException e) {
        						e.printStackTrace();
        					}
                    		// The reply is {"result":{"purchase":...}} with the consumed purchase
                    		// object.
                    		listener.onSuccess(200, 1000, retJson);    						
                 		}
                 	}
        		});
			} catch (Exception e) {
				e.printStackTrace();
				mSelvasIabHelper = null;
				dispatchSelvasIabExceptionCallback(e, listener);
			}
		}
	}
	
	/**
	 * Consumes several SKUs in one call; SKUs not owned in the cached inventory are skipped, and
	 * each consumed one gets its own isPaidItem from consumeClass for the END log.
	 */
	public void iabConsumeProduct(final SelvasConsumeClass consumeClass, final Selvas.SelvasResponseListener listener)
	{
		SelvasLog.d(TAG, "[iabConsumeProducts] consumeClass : " + consumeClass);
		
		if (mIsPurchaseTestMode) {
			SelvasTestPayment.getInstance().testIabConsumeProducts(consumeClass, listener);
			return;
		}
		
		// For supporting grey market
		if(isAvailableGreyMarket()) return;

		if (mSelvasIabHelper == null || mInventory == null) {
			JSONObject  reason = new JSONObject();
			try {
				reason.put("result", SelvasString.getString(31));
			} catch(JSONException e){
	     		e.printStackTrace();
			}
			listener.onError(200, 951, reason);
		} 
		else {
			// The purchases to consume and their transaction ids are collected in the same order,
			// so the server finish list matches the consumed set.
			List<Purchase> purchaseList = new ArrayList<Purchase>();
			ArrayList<String> skus = consumeClass.getSkus();
			Purchase purchase;
			JSONArray tIds = new JSONArray();
			
			for (String sku : skus) {
				purchase = mInventory.getPurchase(sku);
				// skip items that were not purchased
				if (purchase == null) continue;
				purchaseList.add(purchase);
				tIds.put(purchase.getTransactionId());
			}
			
			// When none of the SKUs is owned, the caller gets IAB response 8 with the offset
			// applied, so error code 808.
			if (purchaseList.size() < 1) {
				IabResult iabResult = new IabResult(8, SelvasString.getString(9));
				dispatchSelvasIabError(iabResult, listener);
				return;
			}
			
			// finish the transactions on the server
			SelvasPayment.finishTransaction(tIds, new Selvas.SelvasResponseListener(){
				@Override
				public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {}
				@Override
				public void onError(int httpStatus, int selvasStatus, JSONObject result) {}
			});
			
			try {
				// The helper answers once with parallel lists, one result for each purchase in the
				// order given.
				mSelvasIabHelper.consumeAsync(purchaseList, new SelvasIabHelper.OnConsumeMultiFinishedListener() {
					public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
						// Both iterators advance together, relying on the results and purchases
						// lists being the same length and order.
						Iterator<IabResult> resultsIt = results.iterator();
						Iterator<Purchase> purchasesIt = purchases.iterator();
						IabResult result;
						Purchase purchase;
	                 	
						
						JSONObject failPurchase = null;
						JSONObject successPurchase = null;
						JSONArray failPurchaseList = new JSONArray();
						JSONArray successPurchaseList = new JSONArray();
						
	                 	// Each purchase goes into exactly one output list, built from its original
	                 	// market JSON plus itemtype, response and message fields.
	                 	while (resultsIt.hasNext()) {
							
	                 		result = resultsIt.next();
	                 		purchase = purchasesIt.next();
	                 		
	                 		SelvasLog.d(TAG,"result : " + result);
	                 		SelvasLog.d(TAG,"purchase : " + purchase);
	                 		
							// A failed consume leaves the purchase in the cached inventory, so it
							// can be retried later.
							if (result.isFailure()) {
								try{
									failPurchase = new JSONObject(purchase.getOriginalGoogleJson());
									failPurchase.put("itemtype", purchase.getItemType());
				            		failPurchase.put("response", result.getResponse());
				                	failPurchase.put("message", result.getMessage());

								} catch (JSONException e) {
									e.printStackTrace();
								}

								failPurchaseList.put(failPurchase);
	        					failPurchase = null;
	                			
	                 		}
	                 		else {
	                 			// Only successful consumes are erased from the cache and get an
	                 			// END statistics log.
	                 			String sku = purchase.getSku();
	        					mInventory.erasePurchase(sku);
	        					
	        					// send purchase end(req) - client
	        					SelvasPayment.sendPurchaseEnd(consumeClass.getIsPaidItem(sku), sku, purchase.getGameProductId(), purchase.getTransactionId());

	        					try{
	        						successPurchase = new JSONObject(purchase.getOriginalGoogleJson());
	        						successPurchase.put("itemtype", purchase.getItemType());
	        	            		successPurchase.put("response", result.getResponse());
	        	                	successPurchase.put("message", result.getMessage());
								} catch (JSONException e) {
									e.printStackTrace();
								}

	        					successPurchaseList.put(successPurchase);
	        					successPurchase = null;
	                 		}
	                 	}
	                 	
	            		// The reply is {"result":{"successlist":[...],"faillist":[...]}}.
	            		JSONObject retJson = new JSONObject();
	            		JSONObject purchaseJson = new JSONObject();
	            		
	            		try{               			
	    					purchaseJson.put("successlist", successPurchaseList);									
	    					purchaseJson.put("faillist", failPurchaseList);
	    					retJson.put("result", purchaseJson);
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    				}
	                    // The overall callback is always onSuccess, even when every item failed;
	                    // callers must read faillist to see the failures.
	                    listener.onSuccess(200, 1000, retJson);
	             	}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
				mSelvasIabHelper = null;
				dispatchSelvasIabExceptionCallback(e, listener);
			}
		}
	}
	
	/**
	 * Maps SKUs to the server transaction ids stored on their cached purchases; SKUs with no
	 * cached purchase are left out, so the array can be shorter than the input.
	 */
	private JSONArray getSelvasTids(String[] skus) {
		JSONArray result = new JSONArray();
		for (String sku : skus) {
			Purchase purchase = mInventory.getPurchase(sku);

			if (purchase != null) {
				result.put(purchase.getTransactionId());
			}
		}
		
		return result;
	}

	/**
	 * Tells the server that the given transactions are finished and turns the raw HTTP response
	 * into a success or error callback.
	 */
	public static void finishTransaction(JSONArray selvasTids, final Selvas.SelvasResponseListener listener) {
		JSONObject param = new JSONObject();
		JSONObject header = new JSONObject();
		JSONObject body = new JSONObject();		
		try {
			// The same x-profile header is sent by registerTransaction, so both transaction
			// endpoints get it.
			header.put("x-profile", "v1n");
			
			body.put("transaction_ids", selvasTids);
			param.put("object", Constants.ApiURL.FINISH_TRANSACTION_URL)
					.put("method", "POST")
					.put("argument", body)
					.put("header", header);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The request runs asynchronously; the listener is called from RequestHandler's response
		// callback, not before this method returns.
		RequestHandler.getInstance().request(param, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId, int status, String response) {
				JSONObject result;
				// A non-200 HTTP status becomes selvas code 600, with the raw response text under
				// "result".
				if (status != 200) {
					result = new JSONObject();
					try {
						result.put("result", response);
					} catch (JSONException e) {
					}
					listener.onError(status, 600, result);
				} else {
					try {
						result = new JSONObject(response);
						// With HTTP 200, only an "error" field of 1000 counts as success; a
						// missing field defaults to 40, so a body without it goes to onError with
						// 40.
						int error = result.optInt("error", 40);	
						if(error == 1000){
							listener.onSuccess(status, error, result);	
						}
						else {
							listener.onError(status, error, result);
						}						
					} catch (JSONException e) {
					}
				}
			}
		});
	}
	
	/**
	 * Registers a new purchase transaction on the server before the market purchase starts; on
	 * success the server's "result" value is used as the transaction id.
	 */
	public static void registerTransaction(String mpid, String gpid, String payload, final Selvas.SelvasResponseListener listener) {
		JSONObject param = new JSONObject();
		JSONObject header = new JSONObject();
		JSONObject body = new JSONObject();		
		try {
			header.put("x-profile", "v1n");
			
			// The body ties the transaction to the game client, user, device udid, store type and
			// both product ids, with the developer payload sent as given.
			body.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId())
			.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId())
			.put("market_product_id", mpid)
			.put("udid", DeviceUtils.getInstance().getUdid())
			.put("market", SelvasAppInfoClass.getInstance().getStoreType())
			.put("game_product_id", gpid)
			.put("payload", payload);
			param.put("object", Constants.ApiURL.TRANSACTION_URL)
					.put("method", "POST")
					.put("argument", body)
					.put("header", header);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The response is handled exactly as in finishTransaction: non-200 becomes 600, and an
		// "error" of 1000 is success.
		RequestHandler.getInstance().request(param, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId, int status, String response) {
				JSONObject result;
				if (status != 200) {
					result = new JSONObject();
					try {
						result.put("result", response);
					} catch (JSONException e) {
					}
					listener.onError(status, 600, result);
				} else {
					try {
						result = new JSONObject(response);
						int error = result.optInt("error", 40);	
						if(error == 1000){
							listener.onSuccess(status, error, result);	
						}
						else {
							listener.onError(status, error, result);
						}						
					} catch (JSONException e) {
					}
				}
			}
		});
	}
	
	/**
	 * Starts a purchase exactly like iabPurchaseProduct, forwarding both callbacks to the given
	 * listener unchanged.
	 */
	public void iabPurchaseProductEx(final Activity activity, final String marketProductId, final String gameProductId, final String developerPayload, final Selvas.SelvasResponseListener listener) {
		iabPurchaseProduct(activity, marketProductId, gameProductId, developerPayload, new Selvas.SelvasResponseListener() {
			@Override
			public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
				listener.onSuccess(httpStatus, selvasStatus, result);
			}
			
			@Override
			public void onError(int httpStatus, int selvasStatus, JSONObject result) {
				listener.onError(httpStatus, selvasStatus, result);
			}
		});
	}
	
	/**
	 * Starts a purchase: it rejects duplicates, registers a server transaction, then opens
	 * SelvasPurchaseActivity; the final result arrives later through mSelvasIabPurchaseListener.
	 */
	public void iabPurchaseProduct(final Activity activity, final String marketProductId, final String gameProductId, final String developerPayload, final Selvas.SelvasResponseListener listener) 
	{
		SelvasLog.d(TAG, "[iabPurchaseProduct] sku : " + marketProductId);
		
		// A SKU already owned in the cached inventory, not yet consumed, is refused with code 204
		// and no server call; with no inventory yet, the check is skipped.
		if(mInventory != null && mInventory.hasPurchase(marketProductId)) {
			JSONObject result = new JSONObject();
			try{
				result.put("result", "Can not purchase duplicate product");
			} catch(JSONException e){
				e.printStackTrace();
			}
			listener.onError(200, 204, result);
		} else {
			// Everything below runs only after the server accepts the transaction; a server error
			// goes to the caller unchanged and no purchase starts.
			SelvasPayment.registerTransaction(marketProductId, gameProductId, developerPayload, new Selvas.SelvasResponseListener() {
				@Override
				public void onSuccess(int httpStatus, int selvasStatus, JSONObject result) {
					// If the server reply has no "result", the id falls back to an MD5 of the
					// udid, an underscore and the current milliseconds, so it is still unique per
					// attempt.
					String transactionId = result.optString("result", Util.getMD5HashValue(DeviceUtils.getInstance().getUdid() + "_" + System.currentTimeMillis()));
					
			    	// This JSON goes to the market as the purchase payload and carries the
			    	// caller's payload, the game product id, the transaction id and the statistics
			    	// channel.
			    	JSONObject payload = new JSONObject();
					try {
						payload.put("game", developerPayload);
						payload.put("hub", gameProductId);
						payload.put("tId", transactionId);
						payload.put("channel", SelvasStatisticsV2Custom.getInstance().getChannel());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
			    	// Test mode is checked only after the server registration, so simulated
			    	// purchases still get a real transaction id.
			    	if (mIsPurchaseTestMode) {
	        			SelvasPayment.sendPurchaseStart(gameProductId, marketProductId, transactionId);
	        			SelvasTestPayment.getInstance().testIabPurchaseProduct(activity, marketProductId, transactionId, payload.toString(), listener);
						return;
					}

					// For supporting grey market
					if (isAvailableGreyMarket())
						return;

					// Without a helper or a queried inventory, the purchase stops with error 951
					// after the server transaction was already registered.
					if (mSelvasIabHelper == null || mInventory == null) {
						JSONObject reason = new JSONObject();
						try {
							reason.put("result", SelvasString.getString(31));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.onError(200, 951, reason);
					} else {
						// The START log is sent before the SKU check, so a START can be logged for
						// an attempt that then fails with 902.
						SelvasPayment.sendPurchaseStart(gameProductId, marketProductId, transactionId);
	        			
	        			// The SKU must appear in the details from the last inventory query, which
	        			// also gives the item type sent to the purchase activity.
	        			SkuDetails skuDetails = mInventory.getSkuDetails(marketProductId);
	        			if(skuDetails == null) {
	        				JSONObject  reason = new JSONObject();
	        				try{
	        					reason.put("result", SelvasString.getString(9));
	        				} catch(JSONException e){
	                     		e.printStackTrace();
	        				}
	        				listener.onError(200, 902, reason);
	        				return;
	        			}
	        			
	        			// Only one purchase can be pending: a second call before the first
	        			// finishes replaces the listener, and the first caller then never hears
	        			// back.
	        			mPurchaseListener = listener;
	        			
	        			// The extras tell SelvasPurchaseActivity what to buy; the SKU, item type
	        			// and payload must match what the market expects for this product.
	        			Intent intent = new Intent(activity, SelvasPurchaseActivity.class);
	        			intent.putExtra("com.evraren.PURPOSE", 1);
	        			intent.putExtra("com.evraren.SKU", marketProductId);
	        			intent.putExtra("com.evraren.ITEMTYPE", skuDetails.getType());
	        			intent.putExtra("com.evraren.PAYLOAD", payload.toString());
	        			// NEW_TASK lets the activity start even when the given context is not the
	        			// caller's foreground task.
	        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	        			activity.startActivity(intent);
	        		}
				}
				
				@Override
				public void onError(int httpStatus, int selvasStatus, JSONObject result) {
					listener.onError(httpStatus, selvasStatus, result);
				}
			});
		}
	}
	
	private boolean isAvailableGreyMarket()
	{
		return false;
	}
	
	
	/**
	 * Converts a failed IAB result into an onError callback, with the message under "result" and
	 * the code offset from the IAB response code.
	 */
	private void dispatchSelvasIabError(IabResult result, final Selvas.SelvasResponseListener listener) {
		JSONObject resultObj = new JSONObject();
		try {
			resultObj.put("result", result.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// IAB response codes are offset into the purchase error range
		int errorCode = result.getResponse() + 800;
		
		// For example, an IAB response code of 7 is reported to the caller as 807, always with
		// HTTP status 200.
		SelvasLog.e(TAG, "[iabError] errorCode : " + errorCode + ". Message : " + result.getMessage());

		listener.onError(200, errorCode, resultObj);
	}
	
	/**
	 * Converts a thrown exception into an onError callback with HTTP status 200.
	 */
	private void dispatchSelvasIabExceptionCallback(Exception exception, final Selvas.SelvasResponseListener listener) {
		// Exceptions that are not IabException are reported with code 3 and their own message.
		int responseCode = 3;
		String responseMsg = "";
		// An IabException reports its IAB response code directly, without the offset that
		// dispatchSelvasIabError adds.
		if(exception instanceof IabException){
			IabException _exception = (IabException) exception;
			responseCode = _exception.getResult().getResponse();
			responseMsg = _exception.getResult().getMessage();
		}
		else {
			responseMsg = exception.getMessage();
		}
		JSONObject  reason = new JSONObject();
		try{
			reason.put("result", responseMsg);	
		}
		catch (JSONException e){
			e.printStackTrace();
		}
		
		listener.onError(200, responseCode, reason);		
	}
	
	
	/**
	 * Returns the numeric part of the cached price string for a SKU, or null when there is no
	 * inventory or no details for it.
	 */
	public String getAmount(String sku){
		String amount = null;
		if(mInventory == null || !mInventory.hasDetails(sku)) return amount;
		
		String price = mInventory.getSkuDetails(sku).getPrice();
		amount = price;
		// An empty price string is returned as it is.
		if(price.length() > 0) {
			// skip the leading currency symbol
			int start = 0;
			for (char a : price.toCharArray()) {
				if(Character.isDigit(a)) break;
				start++;
			}
			// Leading characters up to the first digit are dropped: for "$1,200.00" start ends at
			// 1, giving "1,200.00"; a price with no digits becomes the empty string.
			amount = price.substring(start);
			// Commas are removed, so "1,200.00" becomes "1200.00"; any characters after the
			// number, such as a trailing currency word, are kept.
			amount = amount.replace(",", "");
		}
		
		return amount;
	}
	
	/**
	 * Returns the currency reported in the cached SKU details, or null when there is no inventory
	 * or no details for the SKU.
	 */
	public String getCurrency(String sku){
		String currency = null;
		if(mInventory == null || !mInventory.hasDetails(sku)) return currency;
		
		currency =  mInventory.getSkuDetails(sku).getCurrency();	
		
		return currency;
	}
}
