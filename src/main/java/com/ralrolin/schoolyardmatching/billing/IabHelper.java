/*
 * Setup binds the billing service, and once isBillingSupported answers 0 it sets mSetupDone, which
 * the other operations require through checkSetupDone. queryInventoryAsync and launchPurchaseFlow
 * each claim a single async slot through flagStartAsync and release it with flagEndAsync. The
 * inventory query releases the slot on its worker thread. A launched purchase keeps the slot until
 * handleActivityResult sees the matching request code. dispose unbinds the service and clears the
 * shared service, setup flag and purchase listener.
 */
package com.ralrolin.schoolyardmatching.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API version 3): setup, inventory query and
 * purchase flow. Only one async operation may run at a time. Signatures are not verified; the
 * public key is only kept.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Billing service response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Besides being the service's own code, this value is used when the bind fails or the binder
	 * is null.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Helper error codes, negative so they never collide with service codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	// Keys of the service's bundles and intents
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Records what bindService returned, so dispose unbinds only after a bind that succeeded.
	 */
	boolean mBound = false;
	/**
	 * Becomes true only in onServiceConnected after a 0 answer, and dispose clears it.
	 */
	boolean mSetupDone = false;

	/**
	 * Only one operation may hold the slot, and mAsyncOperation only names the holder in the
	 * exception message.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";

	/**
	 * Stays -1 until a purchase launches, then keeps the last launched flow's code for
	 * handleActivityResult to match.
	 */
	int mRequestCode = -1;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The binding and the package name come from the application context, which does not end
		// with the calling activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/** Binds the billing service; the listener hears whether in-app billing is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Log.d(TAG, "Starting in-app billing setup.");
		// The setup result for a successful bind arrives later through this callback. A failed
		// bind is reported directly below instead.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				Log.d(TAG, "Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				// asInterface yields null for a null binder, and that case is reported as billing
				// unavailable.
				if (mService == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device.");
				} else {
					try {
						int response = mService.isBillingSupported(API_VERSION,
								mContext.getPackageName(), ITEM_TYPE_INAPP);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error checking for billing v3 support.");
						} else {
							mSetupDone = true;
							result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
						}
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
								"RemoteException while setting up in-app billing.");
					}
				}
				if (listener != null) listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Billing service disconnected.");
				// Nulling the service makes checkSetupDone throw from then on, even though
				// mSetupDone stays true.
				mService = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes it explicit, which bindService
		// requires for service intents on current Android.
		intent.setPackage("com.android.vending");
		mBound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		// A refused bind is reported synchronously, before startSetup returns.
		if (!mBound && listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds the service and drops listeners; the helper cannot be used afterwards. */
	public void dispose() {
		Log.d(TAG, "Disposing.");
		mSetupDone = false;
		// Clearing mBound first means a second dispose does not unbind again.
		if (mBound && mServiceConn != null) {
			mBound = false;
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Queries owned purchases on a background thread; the listener runs on the main thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// The worker thread uses this copy rather than the field, which dispose may null while the
		// query runs.
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		// The listener is posted to the main looper, so it runs on the main thread whichever
		// thread called.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(service, packageName, inv);
					result = response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(response, "Inventory refresh successful.")
							: new IabResult(response, "Error refreshing inventory (querying owned items).");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// The slot is freed on the worker thread before the listener is posted.
				// flagEndAsync is synchronized, so the main thread sees the change and the
				// listener may start another operation.
				flagEndAsync();
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	/** Adds all owned in-app purchases to inv, following continuation tokens. */
	private static int queryPurchases(IInAppBillingService service, String packageName, Inventory inv)
			throws RemoteException, JSONException {
		// A null token asks for the first page.
		String continueToken = null;
		do {
			Bundle b = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
			// A null bundle or list counts as a bad response. Purchases added from earlier pages
			// stay in inv, for example two purchases from page one and then response 6 on page two
			// gives 6 with those two purchases still in inv.
			if (b == null) return IABHELPER_BAD_RESPONSE;
			int response = b.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> data = b.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			if (data == null) return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < data.size(); i++) {
				// One malformed entry makes Purchase throw JSONException, which fails the whole
				// query as IABHELPER_BAD_RESPONSE.
				inv.addPurchase(new Purchase(data.get(i)));
			}
			// The loop goes on only while the service returns a continuation token.
			continueToken = b.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null);
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts buying sku; the result comes through handleActivityResult. Throws
	 * IllegalStateException if setup is not done or another async operation runs.
	 */
	@SuppressWarnings("deprecation")
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Log.d(TAG, "Constructing buy intent for " + sku);
			Bundle b = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A null bundle is mapped to a bad response so the branch below handles it like any
			// failing code.
			int response = b == null ? IABHELPER_BAD_RESPONSE : b.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Log.d(TAG, "Unable to buy item, response: " + response);
				// Every early failure frees the slot before the listener runs, so the listener may
				// retry at once.
				flagEndAsync();
				if (listener != null) listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = (PendingIntent) b.getParcelable(RESPONSE_BUY_INTENT);
			if (pendingIntent == null) {
				flagEndAsync();
				if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent"), null);
				return;
			}
			// These are stored only once a buy intent is in hand, and the slot stays taken until
			// handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// An empty fill-in intent and zero flag mask, flag values and extra flags start the
			// sender unchanged. The activity result comes back with requestCode.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return;
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		Log.d(TAG, "Purchase flow failed: " + result);
		flagEndAsync();
		if (listener != null) listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Hands the purchase activity's result to the helper. Returns false if the request code is
	 * not the purchase flow's, true if the result was handled here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes pass through untouched and do not free the slot.
		if (requestCode != mRequestCode) return false;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// A missing RESPONSE_CODE defaults to 0, so RESULT_OK with parseable data counts as
			// success.
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			// RESULT_OK with code 0 parses the purchase, and RESULT_OK with any other code reports
			// that code, so response 7 gives IabResult(7). RESULT_CANCELED gives -1005, and any
			// other result code gives -1006.
			if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
				try {
					// Missing purchase data takes the same path as malformed JSON.
					if (purchaseData == null) throw new JSONException("No purchase data");
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		Log.d(TAG, "Purchase result: " + result);
		if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Ends the current async operation; safe to call when none is running. */
	public synchronized void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	/**
	 * Synchronized together with flagEndAsync, so the check and the set cannot interleave with the
	 * worker thread's release. A second operation is refused with an exception, not queued.
	 */
	synchronized void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void checkSetupDone(String operation) {
		// Both are checked because mSetupDone stays true after the service disconnects.
		if (!mSetupDone || mService == null) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}
}
