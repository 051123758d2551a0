/*
 * Receives the subscription details response and moves it to the UI thread. The map it carries
 * already holds the in-app details from SubsInventoryTask, and SubsDetailsTask completes it.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;
import java.util.Map;

class SubsDetailsListener implements ProductDetailsResponseListener {

    final Map map;
    final SubsInventoryTask task;

    SubsDetailsListener(SubsInventoryTask task, Map map) {
        this.task = task;
        this.map = map;
    }

    @Override // com.android.billingclient.api.ProductDetailsResponseListener
    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
        task.inventoryListener.activity.runOnUiThread(new SubsDetailsTask(this, result, details));
    }
}
