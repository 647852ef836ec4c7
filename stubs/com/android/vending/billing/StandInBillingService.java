// Plain stand-in for Google Play's in-app billing service: it always answers unpaid (nothing
// owned) and never sells (every buy request is refused).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class StandInBillingService extends Service {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type)
					? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}

		/** This store sells nothing. */
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			// This stub refuses every purchase with response code 4 and no BUY_INTENT, whereas the
			// Play service returns a purchase PendingIntent for an item on sale.
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
			return b;
		}

		/** Nothing is owned; no continuation token. */
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return b;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
