/*
 * What one inventory query found: the owned purchases and the product details, each keyed by SKU.
 * SelvasIabHelper fills it; SelvasPayment keeps it as its cache and adds or erases purchases as
 * they are bought and consumed. The getAll* lists are plain java.util.Lists, because callers put
 * them into JSON objects and cast them back.
 */
package com.evraren.purchase.google;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	Inventory() {}

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }

	public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }
	public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
	void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

	public List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(mSkuMap.values()); }
	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

	/** SKUs owned with the given item type; their details are queried along with the extra SKUs. */
	List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.getItemType().equals(itemType)) result.add(p.getSku());
		}
		return result;
	}

	@Override
	public String toString() { return "Inventory: purchases " + mPurchaseMap.keySet() + ", details " + mSkuMap.keySet(); }
}
