package com.mobile.bizo.billing;

import com.mobile.bizo.key.BatchActivity;

/**
 * Amazon Appstore billing layer of the activity chain. This build has no Amazon store, so the app
 * never counts as installed from it and Amazon purchases are not supported.
 */
public abstract class AmazonBillingActivity extends BatchActivity {

	protected boolean isAppFromAmazonAppStore() {
		return false;
	}

	protected boolean isAmazonBillingEnabled() {
		return false;
	}

	/**
	 * Every Amazon purchase request ends in onBillingNotSupported, whatever the sku.
	 */
	protected void purchaseAmazonItem(String sku) {
		onBillingNotSupported();
	}
}
