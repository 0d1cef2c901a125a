/*
 * Parses one store purchase JSON and its signature into fixed fields. It also unpacks the
 * developer payload. When the payload is a JSON object it supplies a transaction id, a hub product
 * id, a game payload and a channel; otherwise it passes through unchanged as the game payload.
 * getOriginalJsonEx combines these fields with app, user and price data from SelvasAppInfoClass,
 * SelvasUserInfoClass and SelvasPayment into a receipt, Base64-encodes it and caches it in the
 * only mutable field. getOriginalJson returns that encoded receipt, while getOriginalGoogleJson
 * and toString return the raw input.
 */
package com.evraren.purchase.google;

import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.Base64;
import com.evraren.purchase.SelvasPayment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase.
 */
public class Purchase {
   	// 구매 시작 시 전달한 오브젝트
	private final String mGameDeveloperPayload;
	/**
	 * The raw developerPayload as received; it is an empty string when the key is absent, because
	 * optString defaults to empty.
	 */
	private final String mOriginalDeveloperPayload;

	// 미디에이션 계정 데이터
	public static final String HUB = "hub";
	/**
	 * These keys are looked up inside a JSON developer payload: HUB gives the game product id,
	 * GAME the payload returned to the game, and CHANNEL the channel.
	 */
	public static final String GAME = "game";
	public static final String CHANNEL = "channel";

	private final String mGameProductId;

	// 거래번호
	private final String mTid;
	public static final String T_ID = "tId";

	// 스마트폰에 대한 계정 구분자
	private final String mChannel;

	private final String mItemType; // ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
	private final String mOrderId;
	private final String mPackageName;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mToken;
	private final String mMarketType;
	private final String mMarketType2;

	// 구글이 반환하는 구조에 따라 삼성, 아마존 전의 데이터를 전달하기 위한 오리지널 json 정보  
	private final String mOriginalJson;

	// 삼성, 아마존 용 데이터를 추출한 정보 
	private String mSelvasReceiptDataEx;

	// 구글이 반환하는 오리지널 데이터 들고 있음 signatrue
	private final String mSignature;

	/**
	 * Only a jsonPurchaseInfo that is not valid JSON throws; every field uses opt*, so missing
	 * keys become empty strings, 0 or the given defaults.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		
		// Prefers "token" and falls back to "purchaseToken", giving an empty string if neither key
		// exists.
		mToken = o.optString("token", o.optString("purchaseToken"));
		mMarketType = o.optString("market", "GooglePlayStore_IAP");
		// Both market fields take the JSON "market" value when present and differ only in their
		// fallback; only mMarketType2 goes into the built receipt.
		mMarketType2 = o.optString("market", SelvasAppInfoClass.getInstance().getStoreType());

		mOriginalDeveloperPayload = o.optString("developerPayload");

		String mediationPayload = null;
		String channel = null;
		String tId = null;
		String productId = null;
		// Example: {"tId":"T1","hub":"p1","game":"g"} gives transaction id T1, game product id p1
		// and game payload g, while a non-JSON payload such as abc becomes the game payload as is,
		// with tId, hub id and channel left null.
		if (mOriginalDeveloperPayload != null && !mOriginalDeveloperPayload.isEmpty()) {
			JSONObject mediationPayloadJO = null;

			try {
				mediationPayloadJO = new JSONObject(mOriginalDeveloperPayload);
			} catch (JSONException e) {}

			if (mediationPayloadJO != null) {
				tId	= mediationPayloadJO.optString(T_ID, null);

				productId = mediationPayloadJO.optString(HUB, null);
				// Without a default, a missing game key yields an empty string rather than the
				// null that the other three keys give.
				mediationPayload = mediationPayloadJO.optString(GAME);
				channel = mediationPayloadJO.optString(CHANNEL, null);
			} else {
				mediationPayload = mOriginalDeveloperPayload;
			}
		} else {
			mediationPayload = mOriginalDeveloperPayload;
		}

		mChannel = channel;
		mGameProductId = productId;
		mGameDeveloperPayload = mediationPayload;
		mTid = tId;

		mSignature = signature;
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }	
	public String getPackageName() { return mPackageName; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mGameDeveloperPayload; }
	public String getOriginalDeveloperPayload() { return mOriginalDeveloperPayload; }
	public String getToken() { return mToken; }
	// 구글 플레이스토어에서 받은 json string 을 리턴한다.
	public String getOriginalGoogleJson() { return mOriginalJson; }
	// 구글로 부터 받은 오리지널 signature 를 리턴한다.
	public String getSignature() { return mSignature; }	
	// 마켓 타입 (ex : "GooglePlayStore_IAP") 	
	public String getMarket() { return mMarketType; }

	/**
	 * Returns the Base64 receipt from getOriginalJsonEx, not the raw store JSON;
	 * getOriginalGoogleJson returns the raw JSON.
	 */
	public String getOriginalJson() { return getOriginalJsonEx(); }

	public String getChannel() {
		return mChannel;
	}
	/**
	 * 금액조회를 위하여
	 * 삼성, 아마존 데이터 형식을 만들어서 리턴하기 위한 메소드
	 * @return 새로 만들어낸 json 을 리턴한다.
	 */
	public String getOriginalJsonEx() {
		// The receipt is built on the first call only, so later changes to the user id or prices
		// are not reflected. If a put throws, the partly filled object is still encoded and
		// cached.
		if (mSelvasReceiptDataEx == null) {

			JSONObject selvasPurchase = new JSONObject();
			try {
				selvasPurchase.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId()); 
				selvasPurchase.put("account_sp_id", SelvasUserInfoClass.getInstance().getUserId());		
				selvasPurchase.put(CHANNEL, mChannel);		

				JSONArray  products = new JSONArray(); 
				JSONObject item = new JSONObject();

				item.put("order_id", mOrderId);
				item.put("market_product_id", mSku);
				// Uses the hub product id from the payload, or the store SKU when the payload gave
				// none.
				item.put("game_product_id", getGameProductId());
				item.put("amount", SelvasPayment.INSTANCE.getAmount(mSku));
				item.put("currency", SelvasPayment.INSTANCE.getCurrency(mSku));

				products.put(item);	        
				selvasPurchase.put("products", products);	  
				// The raw store JSON is nested as a single string value.
				selvasPurchase.put("receiptData", mOriginalJson);
				selvasPurchase.put("market", mMarketType2);	

			} catch (JSONException e) {
				e.printStackTrace();
			} 
			//선바스 인증에 필요한 정보추출을 위해 .. 수신된 값을 base64 하여 리턴해줌. ..
			mSelvasReceiptDataEx = Base64.encode(selvasPurchase.toString().getBytes());
		}
		return mSelvasReceiptDataEx;
	}

	public String getGameProductId()
	{
		// For example, a payload without a hub key and SKU gem_100 gives gem_100.
		return (mGameProductId != null ? mGameProductId : mSku);
	}
	/**
	 * 거래번호 확인
	 * @return 거래 id 를 리턴한다.
	 */
	public String getTransactionId()
	{
		// Null when the payload had no tId key or was not a JSON object.
		return mTid;
	}
	@Override
	public String toString() { return mOriginalJson; }
}
