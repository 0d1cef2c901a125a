/*
 * Receives the outcome of one in-app purchase flow. SelvasPurchaseActivity calls it with the
 * helper's result, or with a synthetic failure (-1005 when a flow is cancelled, 3 when the flow
 * could not be started); info is the bought Purchase on success and null on failure.
 */
package com.evraren.purchase;

import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Purchase;

public interface SelvasIabPurchaseListener {
	void onSelvasIabPurchase(IabResult result, Purchase info);
}
