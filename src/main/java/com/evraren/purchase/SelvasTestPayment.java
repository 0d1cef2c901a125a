/*
 * Runs in-app billing calls against a remote store and answers them through one listener as a
 * status code, a result code (1000 on success) and a JSON object, while the purchase data itself
 * is assembled locally. testIabQueryInventory fetches the product list and caches a SkuDetails per
 * product in mSkuMap. testIabPurchaseProduct later reads that cache for its confirmation dialog
 * and statistics log, so an inventory query that listed the product must run first. The purchase
 * path reads the user's cash, asks for confirmation, posts the purchase and returns a built
 * Purchase. The developer payload it records is reused by both consume methods, which answer at
 * once without any request.
 */
package com.evraren.purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SelvasTestPayment {
	/**
	 * Created on the first getInstance call; this one instance carries the SKU cache and the
	 * payload across calls.
	 */
	private static SelvasTestPayment sInstance = null;
	/**
	 * Filled by testIabQueryInventory and keyed by getSku(). It is never cleared, so products from
	 * earlier queries stay and a repeated key is replaced by the newest entry.
	 */
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	/**
	 * Set at the start of every testIabPurchaseProduct call, even if that purchase later fails or
	 * is cancelled, and copied into the purchase JSON of both consume methods; null before the
	 * first purchase call.
	 */
	private String mDeveloperPayload = null;
	private static String TAG = "SelvasTestPayment";

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	static SelvasTestPayment getInstance() {
		if (sInstance == null) sInstance = new SelvasTestPayment();
		return sInstance;
	}

	private SelvasTestPayment() {

	}
	/**
	 * Two requests in sequence: a GET of the charge object reads the user's cash, a dialog shows
	 * title, price and cash, and only the positive button posts the purchase. A JSONException
	 * while parsing either response is only printed, and the listener is then not called.
	 */
	void testIabPurchaseProduct(final Activity activity, final String product_id, final String transactionId, String payload, final Selvas.SelvasResponseListener listener) {
		mDeveloperPayload = payload;
		JSONObject purchaseParam = new JSONObject();
		try {
			purchaseParam.put("object", Constants.ApiURL.VSTORE_CHARGE);
			purchaseParam.put("method", "GET");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		RequestHandler.getInstance().request(purchaseParam, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String reqId, int statusCode, String response) {
				// Any non-200 HTTP status is reported as result code 904 with message string 13,
				// before the body is looked at.
				if (statusCode != 200) {
					JSONObject reason = new JSONObject();
					try {
						reason.put("result", SelvasString.getString(13));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					listener.onError(statusCode, 904, reason);
				} else {
					try {
						JSONObject purchaseResp = new JSONObject(response);
						// optInt yields 0 when "error" is absent, which takes the error branch
						// below.
						int error = purchaseResp.optInt("error");
						if (1000 == error) {
							int cash = purchaseResp.getJSONObject("result").getInt("cash");
							SelvasLog.d(TAG, "cash : " + cash + ", product_id : " + product_id);
							// Taken from the cache filled by testIabQueryInventory; the dialog and
							// the statistics log below read its title, price and SKU.
							final SkuDetails skudetail = mSkuMap.get(product_id);
							if(skudetail == null) {
								SelvasLog.d(TAG, "skudetail IS NULL");
								JSONObject reason = new JSONObject();
								try {
									reason.put("result", SelvasString.getString(9));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								listener.onError(statusCode, 902, reason);
								return;
							} else {
								SelvasLog.d(TAG, "skudetail.getTitle() : " + skudetail.getTitle());
							}
							// Posts the dialog to the activity's UI thread, where Android requires
							// dialogs to be shown; if the response already arrives on that thread,
							// it runs at once.
							activity.runOnUiThread(new Runnable() {
								@SuppressLint({ "NewApi", "InlinedApi" })
								@Override
								public void run() {
									// Button clicks dismiss the dialog without firing the cancel
									// listener, so the negative button and a back press or outside
									// tap each report 906 on their own and never together.
									new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog)
											.setTitle("SelvasPurchase")
											.setMessage("?\ufffd\ud488\t :"+skudetail.getTitle()+"\n\uac00\ufffd?t : "+skudetail.getPrice()+"\n?\ufffd\uace0\t : " +cash)
											.setPositiveButton("?\ufffd\uc778", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Second request: posts the product id to the
													// purchase object; only its success turns into a
													// Purchase.
													JSONObject purchaseParam = new JSONObject();
													JSONObject purchaseArgs = new JSONObject();
													try {
														purchaseArgs.put("productId", product_id);
														purchaseParam.put("object", Constants.ApiURL.VSTORE_PURCHASE);
														purchaseParam.put("method", "POST");
														purchaseParam.put("argument", purchaseArgs);
													} catch (JSONException e) {
														e.printStackTrace();
													}

													RequestHandler.getInstance().request(purchaseParam, new ResponseListener() {
														@Override
														public void onResponse(String elapsedTime, String reqId, int statusCode, String response) {
															// Same 904 mapping as the charge request.
															if (statusCode != 200) {
																JSONObject reason = new JSONObject();
																try {
																	reason.put("result", SelvasString.getString(13));
																} catch (JSONException e) {
																	e.printStackTrace();
																}
																listener.onError(statusCode, 904, reason);
															} else {
																try {
																	JSONObject purchaseResp = new JSONObject(
																			response);
																	int error = purchaseResp.optInt("error");
																	if (error == 1000) {
																		JSONObject retJson = new JSONObject();
																		JSONObject purchaseJson = new JSONObject();
																		JSONObject jsonPurchaseInfo = new JSONObject();
																		// The application context supplies the package name
																		// for the purchase JSON.
																		Context appContext = InternalContext.getInstance().getApplicationContext();
																		try {
																			// Only productId, purchaseTime and developerPayload
																			// vary between calls; purchaseTime is the current
																			// epoch time in milliseconds, stored as a string,
																			// and the other fields are the same constant text
																			// every time.
																			jsonPurchaseInfo.put("orderId", "12999763169054705758.1330846630103550");
																			jsonPurchaseInfo.put("packageName", appContext.getPackageName());
																			jsonPurchaseInfo.put("productId", product_id);
																			jsonPurchaseInfo.put("purchaseTime",
																					Long.toString(System.currentTimeMillis()));
																			jsonPurchaseInfo.put("purchaseState", "0");
																			jsonPurchaseInfo.put("developerPayload", mDeveloperPayload);
																			jsonPurchaseInfo.put("token", "cypwoytcyrziqtlanschgkea.AO-J1OzT7ApnNjHQQhrB7qp-ROx5hw-sauWMv13y3Lof1ni2M3eF5Lewa9FAP1sX00UYk0DVxybjBF1ELerhblWmNIh6Kgw8K-mEl_7oXf1Vp6hySAUrMGheWAekjw7jTMu]jz5x5yLiT");
																			Purchase purchase = new Purchase("inapp",
																					jsonPurchaseInfo.toString(),
																					"MIIBIjANBgkq");
																			// Kept in its own try so that a failure while
																			// building the statistics payload still lets
																			// sendPurchaseEnd and the result below run.
																			try {
																				JSONObject payload = new JSONObject();
																				payload.put("market_product_id", skudetail.getSku());

																				SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Purchase.PURCHASE)
																						.setTarget(skudetail.getSku())
																						.setValue(skudetail.getPrice())
																						.setPayload(payload)
																						.setTransactionId(transactionId)
																						.build();
																				SelvasStatisticsV2.getInstance().sendLog(log);
																			}catch(JSONException e) {
																				e.printStackTrace();
																			}
																			// Reports the completed purchase with success true
																			// before the listener is told.
																			SelvasPayment.sendPurchaseEnd(true, product_id, product_id, transactionId);
																			// Stores the Purchase object itself rather than its
																			// JSON text, so the listener reads it back as an
																			// object from result.purchase.
																			purchaseJson.put("purchase", purchase);
																			retJson.put("result", purchaseJson);
																		} catch (JSONException e1) {
																			e1.printStackTrace();
																		}
																		SelvasLog.d(TAG,
																				"mSelvasIabPurchaseListener retJson : "
																						+ retJson);
																		listener.onSuccess(
																				200,
																				1000,
																				retJson);
																	} else {
																		// A 200 response with another error code passes the
																		// server's own code and result text to the listener.
																		// getString throws when "result" is missing, and the
																		// outer catch then only prints it.
																		String result = purchaseResp
																				.getString("result");
																		JSONObject reason = new JSONObject();
																		try {
																			reason.put(
																					"result",
																					result);
																		} catch (JSONException e) {
																			e.printStackTrace();
																		}
																		SelvasLog.e(TAG,
																				"mSelvasIabPurchaseListener reason : "
																						+ reason);
																		listener.onError(statusCode, error, reason);
																	}
																} catch (JSONException e1) {
																	e1.printStackTrace();
																}
															}
														}
													});
												}
											})
											.setNegativeButton("\ucde8\uc18c", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Declining is reported as 906 with message string
													// 1, under HTTP status 200 because the charge
													// request itself succeeded.
													JSONObject reason = new JSONObject();
													try {
														reason.put("result", SelvasString.getString(1));
													} catch (JSONException e) {
														e.printStackTrace();
													}
													listener.onError(200, 906, reason);
												}
											}).setCancelable(true)
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													// setCancelable(true) lets a back press or outside
													// tap close the dialog; that path reports the same
													// 906 as the negative button.
													JSONObject reason = new JSONObject();
													try {
														reason.put("result", SelvasString.getString(1));
													} catch (JSONException e) {
														e.printStackTrace();
													}
													listener.onError(200, 906, reason);
												}}).show();
								}
							});
						} else {
							// The server refused the cash lookup, so its error code and result
							// text go straight to the listener and no dialog is shown.
							String result = purchaseResp.getString("result");
							JSONObject reason = new JSONObject();
							try {
								reason.put("result", result);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							listener.onError(statusCode, error, reason);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Answers immediately, listing every requested SKU as consumed alongside an empty fail list;
	 * no request is made. For skus ["a","b"], successlist holds two entries whose productId is a
	 * and b, each with itemtype, response 0 and a message. For an empty list both arrays are empty
	 * and onSuccess still fires.
	 */
	void testIabConsumeProducts(SelvasConsumeClass consumeClass, final Selvas.SelvasResponseListener listener) {
		JSONObject jsonPurchaseInfo = new JSONObject();
		Context appContext = InternalContext.getInstance().getApplicationContext();
		JSONArray successPurchaseList = new JSONArray();
		JSONArray failPurchaseList = new JSONArray();

		try {
			int length = consumeClass.getSkus().size();
			if (length > 0) {
				// one fake consumed purchase per SKU
				jsonPurchaseInfo.put("orderId", "12999763169054705758.1330846630103550");
				jsonPurchaseInfo.put("packageName", appContext.getPackageName());
				jsonPurchaseInfo.put("purchaseTime", Long.toString(System.currentTimeMillis()));
				jsonPurchaseInfo.put("purchaseState", "0");
				jsonPurchaseInfo.put("developerPayload", mDeveloperPayload);
				jsonPurchaseInfo.put("token", "cypwoytcyrziqtlanschgkea.AO-J1OzT7ApnNjHQQhrB7qp-ROx5hw-sauWMv13y3Lof1ni2M3eF5Lewa9FAP1sX00UYk0DVxybjBF1ELerhblWmNIh6Kgw8K-mEl_7oXf1Vp6hySAUrMGheWAekjw7jTMu]jz5x5yLiT");

				ArrayList<String> skus = consumeClass.getSkus();
				for (int i=0; i<length; i++) {
					// The info object is reused, but each toString below snapshots the current
					// productId, so later iterations do not change earlier entries.
					jsonPurchaseInfo.remove("productId");
					jsonPurchaseInfo.put("productId", skus.get(i));

					Purchase purchase = new Purchase("inapp", jsonPurchaseInfo.toString(), "Ws3GCiPMrYQqgZqzjP73kRq/b7R3EV9R4QayvBj2wKnu+Y3BnB0fQi3jLDFQ5bjtOMkuesB7M9GEJ/Q2r6vrJ/3tZKLaNq0KYaY2NfUStvgFSrRRy7BRwrPMWuCXcYE5QsVxsz3bLj9zavdmr5v+ZJL5gtCRhi0zNBXVyiliGNpYif4VW7EKZvWVwERb5j4CnfaCGl6fGx4h35eY3mn4y02kcfnOTi6lMxCwzgpQPUvvRE/SQTTloIFDAYAoxIcmPSnklEGivNRVKQqAk6cq+qTpLwLlA4hLDTwtZMfOh+L3iuZKXjeICJur0oKkQKlYWr9tOY4HWtMicdC4sSGZ2A==");
					// Reparses the Purchase's original JSON and adds itemtype, response and
					// message, so each entry is the purchase fields plus the consume outcome.
					JSONObject successPurchase = new JSONObject(purchase.getOriginalGoogleJson());
					successPurchase.put("itemtype", purchase.getItemType());
					successPurchase.put("response", 0);
					successPurchase.put("message", "Successful consume of " + skus.get(i) + " (response : 0:OK");
					successPurchaseList.put(successPurchase);
				}
			}

			// return value
			JSONObject retJson = new JSONObject();
			JSONObject purchaseJson = new JSONObject();
			purchaseJson.put("successlist", successPurchaseList);
			purchaseJson.put("faillist", failPurchaseList);
			retJson.put("result", purchaseJson);
			SelvasLog.d(TAG, "[iabConsumeProducts] returnJson : " + retJson);
			// Reached only when no JSONException occurred; otherwise the listener is never told.
			listener.onSuccess(200, 1000, retJson);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single-SKU consume: builds one Purchase for sku and returns it under result.purchase without
	 * any request. Unlike the list version, purchaseState is stored as the number 0 rather than
	 * the string "0".
	 */
	void testIabConsumeProduct(String sku, final Selvas.SelvasResponseListener listener) {
		JSONObject retJson = new JSONObject();
		JSONObject purchaseJson = new JSONObject();
		Context appContext = InternalContext.getInstance().getApplicationContext();
		try {
			JSONObject jsonPurchaseInfo = new JSONObject();
			jsonPurchaseInfo.put("orderId", "12999763169054705758.1330846630103550");
			jsonPurchaseInfo.put("packageName", appContext.getPackageName());
			jsonPurchaseInfo.put("productId", sku);
			jsonPurchaseInfo.put("purchaseTime",
					Long.toString(System.currentTimeMillis()));
			jsonPurchaseInfo.put("purchaseState", 0);
			jsonPurchaseInfo.put("developerPayload", mDeveloperPayload);
			jsonPurchaseInfo.put("token", "cypwoytcyrziqtlanschgkea.AO-J1OzT7ApnNjHQQhrB7qp-ROx5hw-sauWMv13y3Lof1ni2M3eF5Lewa9FAP1sX00UYk0DVxybjBF1ELerhblWmNIh6Kgw8K-mEl_7oXf1Vp6hySAUrMGheWAekjw7jTMu]jz5x5yLiT");

			Purchase purchase = new Purchase("inapp", jsonPurchaseInfo.toString(), "Ws3GCiPMrYQqgZqzjP73kRq/b7R3EV9R4QayvBj2wKnu+Y3BnB0fQi3jLDFQ5bjtOMkuesB7M9GEJ/Q2r6vrJ/3tZKLaNq0KYaY2NfUStvgFSrRRy7BRwrPMWuCXcYE5QsVxsz3bLj9zavdmr5v+ZJL5gtCRhi0zNBXVyiliGNpYif4VW7EKZvWVwERb5j4CnfaCGl6fGx4h35eY3mn4y02kcfnOTi6lMxCwzgpQPUvvRE/SQTTloIFDAYAoxIcmPSnklEGivNRVKQqAk6cq+qTpLwLlA4hLDTwtZMfOh+L3iuZKXjeICJur0oKkQKlYWr9tOY4HWtMicdC4sSGZ2A==");
			purchaseJson.put("purchase", purchase);
			retJson.put("result", purchaseJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even after a JSONException, in which case retJson may lack the purchase entry.
		listener.onSuccess(200, 1000, retJson);
	}

	/**
	 * Fetches the product list and converts each entry into an inapp SkuDetails, which is both
	 * cached for later purchases and returned to the listener.
	 */
	void testIabQueryInventory(final Selvas.SelvasResponseListener listener) {
		JSONObject purchaseParam = new JSONObject();
		try {
			purchaseParam.put("object", Constants.ApiURL.VSTORE_PRODUCTS);
			purchaseParam.put("method", "GET");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		RequestHandler.getInstance().request(purchaseParam, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String reqId, int statusCode, String response) {
				if (statusCode != 200) {
					JSONObject reason = new JSONObject();
					try {
						reason.put("result", SelvasString.getString(13));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					listener.onError(statusCode, 904, reason);
				} else {
					try {
						JSONObject purchaseResponse = new JSONObject(response);
						// getInt, unlike the purchase path's optInt, throws when "error" is
						// missing; the catch below then only prints it and the listener is not
						// called.
						int error = purchaseResponse.getInt("error");
						if (error == 1000) {
							JSONObject result = purchaseResponse.getJSONObject("result");
							JSONArray productslist = result.getJSONArray("productslist");
							SelvasLog.d(TAG, "result : " + result.toString());
							SelvasLog.d(TAG, "productslist : " + productslist.toString());

							List<Purchase> purchaseList = new ArrayList<Purchase>();
							List<SkuDetails> skuDetailList = new ArrayList<SkuDetails>();

							for (int i = 0; i < productslist.length(); i++) {
								JSONObject product = productslist.getJSONObject(i);
								JSONObject skuDetailObj = new JSONObject();
								// Server fields are renamed to SkuDetails fields: product_id
								// becomes productId, and the integer price becomes a string, so
								// 1200 turns into "1200" and a missing price into "0".
								skuDetailObj.put("productId", product.optString("product_id"));
								skuDetailObj.put("type", "inapp");
								skuDetailObj.put("price", String.valueOf(product.optInt("price")));
								skuDetailObj.put("title", product.optString("title"));
								skuDetailObj.put("description", product.optString("description"));
								SelvasLog.d(TAG, "[TestPurchase] skuDetails : " + skuDetailObj.toString());
								SkuDetails skuDetail = new SkuDetails("inapp", skuDetailObj.toString());
								skuDetailList.add(skuDetail);

								// This cache is what lets testIabPurchaseProduct find the
								// product's title, price and SKU.
								mSkuMap.put(skuDetail.getSku(), skuDetail);
							}

							// return value
							JSONObject ret = new JSONObject();
							JSONObject items = new JSONObject();
							// purchaseList is never filled, so the result reports no owned
							// purchases; only skuinfo carries data.
							items.put("purchase", purchaseList);
							items.put("skuinfo", skuDetailList);
							
							ret.put("result", items);

							// statusCode and error here are 200 and 1000, the same pair the other
							// success paths pass.
							listener.onSuccess(statusCode, error, ret);
						} else {
							String result = purchaseResponse.getString("result");
							JSONObject reason = new JSONObject();
							try {
								reason.put("result", result);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							listener.onError(statusCode, error, reason);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
