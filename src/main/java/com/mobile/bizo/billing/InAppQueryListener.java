/*
 * First step of a purchase query. On an OK in-app result it adds those purchases to the shared
 * list and chains a subscription purchase query, whose SubsQueryListener reads this object's list,
 * callback and activity. A failed in-app query only logs, so neither the subscription query nor
 * the callback runs.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.mobile.bizo.common.Log;

import java.util.List;

class InAppQueryListener implements PurchasesResponseListener {

    final BillingLibV5Activity.PurchasesCallback callback;
    /**
     * Accumulator shared with SubsQueryListener; queryPurchases creates it empty.
     */
    final List purchases;
    final BillingLibV5Activity activity;

    InAppQueryListener(BillingLibV5Activity activity, List purchases, BillingLibV5Activity.PurchasesCallback callback) {
        this.activity = activity;
        this.purchases = purchases;
        this.callback = callback;
    }

    @Override // com.android.billingclient.api.PurchasesResponseListener
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchases.addAll(purchaseList);

            // billingClient is used without a readiness check here; queryPurchases checked it
            // before the first query.
            BillingClient client = activity.billingClient;
            QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
            builder.setProductType(BillingClient.ProductType.SUBS);
            client.queryPurchasesAsync(builder.build(), new SubsQueryListener(this));

        } else {
            String msg = "Querying in app purchases has failed. "
                    + result.getDebugMessage();
            Log.e("BillingLibActivity", msg);
        }
    }
}
