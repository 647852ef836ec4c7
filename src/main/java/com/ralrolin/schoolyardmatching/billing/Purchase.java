package com.ralrolin.schoolyardmatching.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase JSON the billing service answers.
 */
public class Purchase {
	final String mSku;
	final int mPurchaseState;

	/** Throws JSONException if the JSON is malformed or lacks productId or purchaseState. */
	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mPurchaseState = o.getInt("purchaseState");
	}

	public String getSku() { return mSku; }

	/** 0 means purchased. */
	public int getPurchaseState() { return mPurchaseState; }
}
