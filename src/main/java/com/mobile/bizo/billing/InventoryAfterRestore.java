/*
 * Last callback of the post-setup chain. It holds the restored purchases and, when the inventory
 * arrives, passes both to the activity's onInventoryQueried on the UI thread.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.ProductDetails;

import java.util.List;
import java.util.Map;

class InventoryAfterRestore implements BillingLibV5Activity.InventoryCallback {

    final List purchases;
    final RestoreAfterSetup restore;

    InventoryAfterRestore(RestoreAfterSetup restore, List purchases) {
        this.restore = restore;
        this.purchases = purchases;
    }

    @Override // com.mobile.bizo.billing.BillingLibV5Activity$InventoryCallback
    public void onInventoryReady(Map<String, ProductDetails> skuDetailsMap, String str) {
        // The error message is ignored; a null map from a not-ready failure becomes an empty map
        // in InventoryDeliveryTask.
        restore.task.listener.activity.runOnUiThread(new InventoryDeliveryTask(this, skuDetailsMap));
    }
}
