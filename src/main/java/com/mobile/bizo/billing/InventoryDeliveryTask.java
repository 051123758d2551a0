/*
 * Calls onInventoryQueried on the UI thread with a fresh copy of the inventory and the restored
 * purchases.
 */
package com.mobile.bizo.billing;

import java.util.HashMap;
import java.util.Map;

class InventoryDeliveryTask implements Runnable {

    final Map inventory;
    final InventoryAfterRestore callback;

    InventoryDeliveryTask(InventoryAfterRestore callback, Map inventory) {
        this.callback = callback;
        this.inventory = inventory;
    }

    @Override
    public void run() {
        // A null inventory gives an empty map, so the hook never receives null.
        Map skuDetails = new HashMap();
        if (inventory != null) {
            skuDetails.putAll(inventory);
        }
        callback.restore.task.listener.activity.onInventoryQueried(skuDetails, callback.purchases);
    }
}
