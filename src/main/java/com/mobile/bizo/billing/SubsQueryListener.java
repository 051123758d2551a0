/*
 * Second step of a purchase query. On an OK subscription result it appends those purchases to the
 * shared list, records them in purchaseCache, and posts PurchasesDeliveryTask to the UI thread if
 * a callback is waiting.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.mobile.bizo.common.Log;

import java.util.List;

class SubsQueryListener implements PurchasesResponseListener {

    final InAppQueryListener inAppListener;

    SubsQueryListener(InAppQueryListener inAppListener) {
        this.inAppListener = inAppListener;
    }

    @Override // com.android.billingclient.api.PurchasesResponseListener
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only subscription purchases reach updatePurchases, so in-app purchases stay out of
            // purchaseCache.
            inAppListener.purchases.addAll(purchases);
            // The cache is updated before delivery is posted, which updateSubscription relies on
            // when it checks purchaseCache again in its callback.
            inAppListener.activity.updatePurchases(purchases);
            if (inAppListener.callback != null) {
                inAppListener.activity.runOnUiThread(new PurchasesDeliveryTask(this));
                return;
            }
            return;
        }
        // On failure this only logs, so the callback does not run and the in-app results gathered
        // so far are not delivered.
        String msg = "Querying sub purchases has failed. "
                + result.getDebugMessage();
        Log.e("BillingLibActivity", msg);
    }
}
