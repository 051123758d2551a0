/*
 * Receives the billing client's connection result and moves its handling onto the UI thread
 * through SetupResultTask.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

class BillingSetupListener implements BillingClientStateListener {

    final BillingLibV5Activity activity;

    BillingSetupListener(BillingLibV5Activity activity) {
        this.activity = activity;
    }

    @Override // com.android.billingclient.api.BillingClientStateListener
    public void onBillingSetupFinished(BillingResult result) {
        activity.runOnUiThread(new SetupResultTask(this, result));
    }

    @Override // com.android.billingclient.api.BillingClientStateListener
    public void onBillingServiceDisconnected() {
    }
}
