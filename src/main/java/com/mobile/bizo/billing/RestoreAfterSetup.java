/*
 * Runs after the post-setup restore has handled owned purchases. It then loads the configured
 * inventory and passes the purchases on to InventoryAfterRestore.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

class RestoreAfterSetup implements BillingLibV5Activity.PurchasesCallback {

    final SetupResultTask task;

    RestoreAfterSetup(SetupResultTask task) {
        this.task = task;
    }

    @Override // com.mobile.bizo.billing.BillingLibV5Activity$PurchasesCallback
    public void onPurchasesQueried(List<Purchase> purchases) {
        task.listener.activity.queryInventory(new InventoryAfterRestore(this, purchases));
    }
}
