/*
 * Launches the purchase flow on the UI thread once details are known, or reports
 * onLaunchPurchaseException naming the id when they are not.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.ProductDetails;

class PurchaseFlowTask implements Runnable {

    final ProductDetails details;
    final PurchaseFlowCallback callback;

    PurchaseFlowTask(PurchaseFlowCallback callback, ProductDetails details) {
        this.callback = callback;
        this.details = details;
    }

    @Override
    public void run() {
        if (details != null) {
            // launchPurchaseFlow checks readiness again itself before launching.
            callback.outer.launchPurchaseFlow(details, callback.offerTag, callback.updateParams);
        } else {
            callback.outer.onLaunchPurchaseException(
                    new RuntimeException("Product details not found for sku="
                            + callback.sku));
        }
    }
}
