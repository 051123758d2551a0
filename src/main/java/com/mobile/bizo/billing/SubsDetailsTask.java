/*
 * Final step of an inventory load. On an OK result it adds each subscription's details to the map
 * by product id, then caches the merged map in the activity and passes it to the callback.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.mobile.bizo.common.Log;

import java.util.Iterator;
import java.util.List;

class SubsDetailsTask implements Runnable {

    final List details;
    final BillingResult result;
    final SubsDetailsListener detailsListener;

    SubsDetailsTask(SubsDetailsListener detailsListener, BillingResult result, List details) {
        this.detailsListener = detailsListener;
        this.result = result;
        this.details = details;
    }

    @Override
    public void run() {
        // A failed subscription query only logs; the in-app details already in the map are still
        // cached and delivered.
        if (result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String message = result != null ? result.getDebugMessage() : "Unknown reason";
            Log.e("BillingLibActivity", "Querying subs items has failed. "
                    + message);
        } else if (details != null) {
            Iterator iterator = details.iterator();

            while (iterator.hasNext()) {
                ProductDetails skuDetails = (ProductDetails) iterator.next();
                // A subscription entry overwrites an in-app entry with the same product id.
                detailsListener.map.put(skuDetails.getProductId(), skuDetails);
            }
        }

        detailsListener.task.inventoryListener.activity.cacheSkuDetails(detailsListener.map);
        if (detailsListener.task.inventoryListener.callback != null) {
            // The error argument is null here even when a query failed, so callers get a map that
            // may be partial.
            detailsListener.task.inventoryListener.callback.onInventoryReady(detailsListener.map, null);
        }
    }
}
