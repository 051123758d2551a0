package com.mobile.bizo.billing;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.KeyActivity;

import java.util.List;

/**
 * Activity with IAP capabilities, use this class to implement classes for
 * specific apps.
 * 
 */
public abstract class BillingActivity extends KeyActivity {
	protected static final String TAG = "BillingActivity";
	protected static final int BILLING_REQUEST_CODE = 1527;

	/** Helper responsible for IAPs operations. */
	protected IabHelper mHelper;
	/**
	 * Info is stored here if billing is supported or not (after finishing of
	 * BillingHelper initialization).
	 */
	protected boolean billingSupported = false;

	@Override
	protected void onDestroy() {
		// The helper may already be unusable when the activity is torn down, so any failure while
		// disposing it is swallowed so that super.onDestroy() still runs.
		if(mHelper != null) {
			try {
				mHelper.dispose();
			} catch(Throwable t) {
				// ignore
			}
		}

		super.onDestroy();
	}

	/**
	 * Initializes billing operations. In order to perform IAPs, this method should be
	 * called (preferable in onCreate method).
	 */
	protected void initBilling() {
		// Prepare BillingHelper
		mHelper = new IabHelper(this, getBillingEncodedPublicKey());
		mHelper.enableDebugLogging(false);

		// The callback sets billingSupported before onBillingSetupFinished runs, so subclasses can
		// rely on it there. Purchases are restored only after a successful setup.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(com.android.vending.billing.util.IabResult result) {
				boolean success = result.isSuccess();
				if (!success) {
					Log.i(TAG, "Problem setting up in-app billing: " + result);
					billingSupported = false;
				} else {
					billingSupported = true;
					if(isBillingRestoreNeeded()) {
						restorePurchasesAsync();
					}
				}
				
				onBillingSetupFinished(success);
			}
		});
	}
	
	/**
	 * This method is called after finishing of BillingHelper initialization. By
	 * default does nothing.
	 * 
	 * @param success
	 *            - information about initialization result (if billing is
	 *            supported).
	 */
	protected void onBillingSetupFinished(boolean success) {}

	/**
	 * Returns encoded public key which will be used to verify purchases. By
	 * default return null (you should override this method in your subclass
	 * in order to provide it).
	 * 
	 * @return encoded public key
	 */
	protected String getBillingEncodedPublicKey() {
		return null;
	}

	/**
	 * Specifies if helper restoring purchases is needed. By default return true.
	 * 
	 * @return true if helper restore is needed (during onBillingSetupFinished), otherwise false
	 */
	protected boolean isBillingRestoreNeeded() {
		return true;
	}

	/**
	 * Checks if billing is enabled, i.e. if an encoded public key is provided.
	 * 
	 * @return true if getBillingEncodedPublicKey returns a non-null key, false in other case
	 */
	protected boolean isBillingEnabled() {
        return getBillingEncodedPublicKey() != null;
    }
	
	/**
	 * Checks if there is flow of purchasing items currently handled by
	 * billingHelper
	 * 
	 * @return
	 */
	public boolean isPurchaseFlowInProgress() {
		// Short-circuits on billingSupported, which stays false until setup succeeds, so mHelper
		// is not queried before that.
		return billingSupported && mHelper.isAsyncInProgress();
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for the purchase flow are consumed by the helper; everything else, or everything
		// when billing was never initialized, goes to the superclass.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Method called when IAP is requested when billing is not supported. By
	 * default displays toast. 
	 * Can be override in subclass to custom actions.
	 */
	protected void onBillingNotSupported() {
		showToastOnUI(getString(R.string.billing_not_supported));
	}

	/**
	 * Method called when launching of purchase flow fails. By default
	 * displays toast.
	 * Can be override in subclass to custom actions.
	 * @param t - caught exception
	 */
	protected void onLaunchPurchaseException(Throwable t) {
		showToastOnUI(getString(R.string.billing_launch_purchase_error));
	}

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(com.android.vending.billing.util.IabResult result, com.android.vending.billing.util.Purchase purchase) {
			// Failed or cancelled purchases are only logged; onItemBought is reached only for a
			// successful result, with restored set to false.
			if (result.isFailure()) {
				Log.i(TAG, "Error purchasing: " + result);
				return;
			}

			onItemBought(purchase.getSku(), false);
		}
	};

	/**
	 * Executes IAP in order to buy item.
	 * 
	 * @param itemId
	 *            id of item to buy
	 */
	public void purchaseItem(String itemId) {
		if (billingSupported) {
			// A second request while a flow is running, or on a finishing activity, is dropped
			// silently, with no toast or exception callback.
			if (!mHelper.isAsyncInProgress() && !isFinishing()) {
				mHelper.flagEndAsync();
				try {
					// Every purchase uses the same request code and listener; onActivityResult
					// hands the result back to the helper.
					mHelper.launchPurchaseFlow(this, itemId, "inapp", null, BILLING_REQUEST_CODE, mPurchaseFinishedListener, "");
				} catch (Throwable t) {
					onLaunchPurchaseException(t);
				}
			}
		} else {
			onBillingNotSupported();
		}
	}

	/**
	 * Executes IAP in order to buy subscription.
	 * 
	 * @param subscriptionId
	 *            id of subscription to buy
	 */
	public void purchaseSubscription(String subscriptionId) {

		if (billingSupported) {
			if (!mHelper.isAsyncInProgress() && !isFinishing()) {
				mHelper.flagEndAsync();
				try {
					mHelper.launchPurchaseFlow(this, subscriptionId, "subs", null, BILLING_REQUEST_CODE, mPurchaseFinishedListener, "");
				} catch (Throwable t) {
					onLaunchPurchaseException(t);
				}
			}
		} else {
			onBillingNotSupported();
		}
	}

	/**
	 * Perform restoring of purchases (in background thread). Should be called when
	 * billing is up and running.
	 */
	protected void restorePurchasesAsync() {
		restorePurchasesAsync(false, null, null);
	}
	
	protected void showToastOnUI(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BillingActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Perform restoring of purchases (in background thread). Should be called when
	 * billing is up and running.
	 */
	protected void restorePurchasesAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubSkus) {
		// The custom thread group logs any uncaught exception from the restore thread instead of
		// letting the default handler deal with it.
		ThreadGroup group = new RestoreThreadGroup("restorePurchasesThreadGroup");
		// Created on the calling thread, so inventory callbacks are posted to that thread's
		// looper, which is normally the UI thread.
		final Handler mHandler = new Handler();
		Thread thread = new RestoreThread(group, new Runnable() {
			@Override
			public void run() {
				try {
					mHelper.queryInventoryAsync(querySkuDetails, moreItemSkus, moreSubSkus, new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(com.android.vending.billing.util.IabResult result, com.android.vending.billing.util.Inventory inventory) {
							Log.i(TAG, "onQueryInventoryFinished");
							// Update info about purchases
							if (result.isFailure()) {
								Log.i(TAG, "Failed to query inventory: " + result);
							} else {
								onInventoryQueried(inventory);
								// Every owned purchase is reported with restored set to true, so
								// onItemBought may run again for items already handled.
								for(com.android.vending.billing.util.Purchase purchase : inventory.getAllPurchases()) {									
									onItemBought(purchase.getSku(), true);
								}
							}
						}
					}, mHandler);
				} catch(IabHelper.IabAsyncInProgressException e) {
					Log.e(TAG, "restorePurchasesAsync failed", e);
				}
				
			}
		});
		
		thread.start();
	}
	
	private static class RestoreThreadGroup extends ThreadGroup {
		public RestoreThreadGroup(String name) {
			super(name);
		}
		
		@Override
		public void uncaughtException(Thread thread, Throwable t) {
			Log.e(TAG, "restorePurchasesAsync failed with exception: ", t);
		}
	}
	
	private static class RestoreThread extends Thread {
		public RestoreThread(ThreadGroup group, Runnable runnable) {
			super(group, runnable);
		}
	}

	/**
	 * This method is called when user has bought an item (as result of
	 * active transaction or restoring of bought item). By default shows
	 * toast information. Can be override in subclass to custom actions.
	 */
	protected void onItemBought(String itemId, boolean restored) {
		showToastOnUI(getString(R.string.billing_item_bought) + " itemId=" + itemId + ", restored=" + restored);
	}

	/**
	 * Is called when inventory of owned items is queried.
	 * By default does nothing.
	 * 
	 * @param inventory
	 *            - result of query 
	 */
	protected void onInventoryQueried(com.android.vending.billing.util.Inventory inventory) {}

}
