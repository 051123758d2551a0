// Stand-in for the in-app billing sample helper IabHelper (com.android.vending.billing.util). There is no
// Play billing service here: setup always reports "billing unavailable", so nothing is ever bought or
// restored.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;

/**
 * Unlike the sample helper, no method here checks that setup succeeded or that another async call
 * is running, so nothing throws; asyncInProgress is never set to true.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	protected boolean asyncInProgress;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
	}

	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}

	public void flagEndAsync() {
		asyncInProgress = false;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (listener != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
		}
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener, Handler handler) throws IabAsyncInProgressException {
		if (listener != null) {
			final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onQueryInventoryFinished(result, null);
				}
			});
		}
	}
}
