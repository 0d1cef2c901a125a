/*
 * The SKUs to consume in one call, each with whether it was a paid item (only the END statistics
 * log reads that flag). A SKU put twice is kept once, with the last flag, so it is not consumed
 * twice.
 */
package com.evraren.purchase.google;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelvasConsumeClass {
	private final Map<String, Boolean> mItems = new LinkedHashMap<String, Boolean>();

	public SelvasConsumeClass() {}

	public void putConsumeItem(String sku, boolean isPaidItem) {
		mItems.put(sku, isPaidItem);
	}

	public ArrayList<String> getSkus() {
		return new ArrayList<String>(mItems.keySet());
	}

	// 저장되지 않은 sku 는 false
	public boolean getIsPaidItem(String sku) {
		return Boolean.TRUE.equals(mItems.get(sku));
	}

	@Override
	public String toString() { return "SelvasConsumeClass" + mItems; }
}
