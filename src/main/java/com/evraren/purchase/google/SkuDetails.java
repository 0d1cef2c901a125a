/*
 * Parses one product's details JSON as the store returns it (productId, price, price_amount_micros,
 * price_currency_code, title, description). The item type ("inapp" or "subs") comes from the
 * caller. Every field uses opt*, because the test-mode product list gives no currency or micros.
 */
package com.evraren.purchase.google;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String mItemType;
	private final String mSku;
	private final String mPrice;
	private final long mPriceAmountMicros;
	private final String mCurrency;
	private final String mTitle;
	private final String mDescription;
	private final String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mCurrency = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public String getType() { return mItemType; }
	// 표시용 가격 (ex : "$1,200.00")
	public String getPrice() { return mPrice; }
	public long getPriceAmountMicros() { return mPriceAmountMicros; }
	public String getCurrency() { return mCurrency; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }

	@Override
	public String toString() { return "SkuDetails:" + mJson; }
}
