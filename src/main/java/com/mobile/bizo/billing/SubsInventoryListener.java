/*
 * Receives the in-app details response for queryInventoryDetails and moves it to the UI thread,
 * carrying the subscription ids and the caller's callback to the next step.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

class SubsInventoryListener implements ProductDetailsResponseListener {

    final BillingLibV5Activity.InventoryCallback callback;
    /**
     * Subscription ids that SubsInventoryTask queries next, taken as passed to
     * queryInventoryDetails.
     */
    final List skus;
    final BillingLibV5Activity activity;

    SubsInventoryListener(BillingLibV5Activity activity, BillingLibV5Activity.InventoryCallback callback, List skus) {
        this.activity = activity;
        this.callback = callback;
        this.skus = skus;
    }

    @Override // com.android.billingclient.api.ProductDetailsResponseListener
    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
        activity.runOnUiThread(new SubsInventoryTask(this, result, details));
    }
}
