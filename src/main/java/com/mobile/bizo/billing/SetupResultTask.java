/*
 * Applies the connection result on the UI thread. It records whether billing is supported and, on
 * success, starts a restore that goes on to load the inventory.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.mobile.bizo.common.Log;

class SetupResultTask implements Runnable {

    final BillingResult result;
    final BillingSetupListener listener;

    SetupResultTask(BillingSetupListener listener, BillingResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        // Any non-OK code marks billing unsupported, so startPurchase then calls
        // onBillingNotSupported.
        boolean success = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!success) {
            String msg = "Problem setting up in-app billing: "
                    + result.getDebugMessage();
            Log.i("BillingLibActivity", msg);
            listener.activity.billingSupported = false;
        } else {
            listener.activity.billingSupported = true;
            listener.activity.restorePurchases(new RestoreAfterSetup(this));
        }
        // Both setup hooks run after the restore request is issued, not after it completes, and
        // the boolean one runs first.
        listener.activity.onBillingSetupFinished(success);
        listener.activity.onBillingSetupFinished(result);
    }
}
