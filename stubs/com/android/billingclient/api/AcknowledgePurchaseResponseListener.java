/* Stand-in for the Play Billing Library 5 (com.android.billingclient:billing, not served): only the members the app calls. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult result);
}
