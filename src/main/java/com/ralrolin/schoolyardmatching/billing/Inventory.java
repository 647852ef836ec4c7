package com.ralrolin.schoolyardmatching.billing;

import java.util.HashMap;
import java.util.Map;

/** The purchases owned by the user, by SKU, as answered by an inventory query. */
public class Inventory {
	final Map<String, Purchase> mPurchaseMap = new HashMap<>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** Returns the purchase for this SKU, or null if it is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
