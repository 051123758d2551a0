/*
 * Second step of an inventory load, run on the UI thread. It collects the in-app details into a
 * new map keyed by product id, then issues the subscription details query with a
 * SubsDetailsListener that carries that map. If the client is no longer ready by then, the
 * callback gets null and a message, and the collected in-app details are dropped.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SubsInventoryTask implements Runnable {

    final List details;
    final BillingResult result;
    final SubsInventoryListener inventoryListener;

    SubsInventoryTask(SubsInventoryListener inventoryListener, BillingResult result, List details) {
        this.inventoryListener = inventoryListener;
        this.result = result;
        this.details = details;
    }

    @Override
    public void run() {
        Map map = new HashMap();
        // An in-app query failure only logs; the load goes on with an empty map, so subscriptions
        // can still be fetched.
        if (result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String message = result != null ? result.getDebugMessage() : "Unknown reason";
            Log.e("BillingLibActivity", "Querying in app items has failed. "
                    + message);
        } else if (details != null) {
            ProductDetails skuDetails;
            // The update clause stores each item after the body fetches it, so details for a and b
            // give the map {a, b}.
            for (Iterator iterator = details.iterator(); iterator.hasNext(); map.put(skuDetails.getProductId(), skuDetails)) {
                skuDetails = (ProductDetails) iterator.next();
            }
        }

        // Readiness is checked again because this runs after an async round trip and billingClient
        // is used below.
        if (!inventoryListener.activity.isBillingReady()) {
            Log.e("BillingLibActivity", "QueryInventory: Billing not ready");
            if (inventoryListener.callback != null) {
                inventoryListener.callback.onInventoryReady(null, "Billing not ready");
            }
            return;
        }

        // Each subscription id becomes one SUBS product entry in the query.
        List products = new ArrayList();
        Iterator iterator = inventoryListener.skus.iterator();
        while (iterator.hasNext()) {
            String s = (String) iterator.next();
            QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
            builder.setProductId(s);
            builder.setProductType(BillingClient.ProductType.SUBS);
            products.add(builder.build());
        }

        QueryProductDetailsParams.Builder queryBuilder = QueryProductDetailsParams.newBuilder();
        queryBuilder.setProductList(products);
        QueryProductDetailsParams query = queryBuilder.build();
        inventoryListener.activity.billingClient.queryProductDetailsAsync(query, new SubsDetailsListener(this, map));
    }
}
