/*
 * Continues a purchase after its product details had to be loaded. It picks the requested id's
 * details from the inventory result and passes them to PurchaseFlowTask on the UI thread, keeping
 * the offer tag and update params for the launch.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;

import java.util.Map;

class PurchaseFlowCallback implements BillingLibV5Activity.InventoryCallback {

    final String offerTag;
    final BillingLibV5Activity outer;
    final String sku;
    final BillingFlowParams.SubscriptionUpdateParams updateParams;

    PurchaseFlowCallback(BillingLibV5Activity outer, String sku, String offerTag, BillingFlowParams.SubscriptionUpdateParams updateParams) {
        this.outer = outer;
        this.sku = sku;
        this.offerTag = offerTag;
        this.updateParams = updateParams;
    }

    @Override // com.mobile.bizo.billing.BillingLibV5Activity$InventoryCallback
    public void onInventoryReady(Map<String, ProductDetails> skuDetailsMap, String str) {
        ProductDetails skuDetails;
        // A null map from a not-ready failure and an id missing from the result both give null
        // details, which PurchaseFlowTask reports as an error.
        if (skuDetailsMap != null) {
            skuDetails = skuDetailsMap.get(sku);
        } else {
            skuDetails = null;
        }
        this.outer.runOnUiThread(new PurchaseFlowTask(this, skuDetails));
    }
}
