/*
 * Runs in-app purchasing on top of the Play Billing client. initBilling connects, and once setup
 * succeeds on the UI thread, owned purchases are restored and the product catalog is loaded.
 * Product details come from two chained async queries, in-app first and then subscriptions, and
 * the merged result is stored in skuDetailsCache; purchases are fetched the same way, and the
 * subscription ones are stored in purchaseCache. Buying uses cached details when they exist;
 * otherwise it loads them first and launches the flow from a callback. Each bought or restored
 * purchase goes through handlePurchase, which verifies it, delivers it, then consumes or
 * acknowledges it.
 */
package com.mobile.bizo.billing;

import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.vending.billing.util.Security;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity that handles in-app billing through the Play Billing client, falling back to the base
 * implementation when the billing library is disabled.
 */
public class BillingLibV5Activity extends BillingActivity implements PurchasesUpdatedListener {

    /**
     * The listener and task classes in this package write the same tag string as a literal.
     */
    protected static final String LOG_TAG = "BillingLibActivity";

    /**
     * Stays null until initBilling builds it, and stays null when the billing lib is disabled. It
     * is package-visible because the listener and task classes issue follow-up queries on it.
     */
    BillingClient billingClient;
    /**
     * Product details keyed by product id, filled only through cacheSkuDetails after a full
     * inventory load. Entries are added or overwritten and never removed here. The synchronized
     * wrapper makes single get and put calls synchronized.
     */
    private Map<String, ProductDetails> skuDetailsCache = Collections.synchronizedMap(new HashMap<String, ProductDetails>());
    /**
     * Maps each product id to the latest queried purchase that contains it. Only the subscription
     * purchase query in SubsQueryListener fills it, and updateSubscription reads it to find the
     * token of the subscription being replaced.
     */
    private Map<String, Purchase> purchaseCache = Collections.synchronizedMap(new HashMap<String, Purchase>());

    /**
     * Override to list the in-app product ids loaded with the inventory. startPurchase copies this
     * list before adding to it, but queryInventory passes it on as is.
     */
    protected List<String> getBillingInAppSkus() {
        return new ArrayList<String>();
    }

    /**
     * Subscription counterpart of getBillingInAppSkus, queried as SUBS in the second step of each
     * inventory load.
     */
    protected List<String> getBillingSubsSkus() {
        return new ArrayList<String>();
    }

    /**
     * By default we assume all items are not consumable
     * @param purchase - item to check
     * @return Whether purchase should be consumed
     */
    protected boolean isPurchaseConsumable(Purchase purchase) {
        // Returning true makes handlePurchase consume the purchase instead of acknowledging it,
        // which lets the same product be bought again.
        return false;
    }

    /**
     * Handle single purchase.
     * @param purchase Purchase object to handle
     * @param restore Whether call happened while purchases restore action or it is just a purchase
     */
    protected void handlePurchase(Purchase purchase, boolean restore) {
        // Pending and other non-purchased states are ignored, so nothing is delivered until a
        // later update or restore reports the purchase as PURCHASED.
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (verifyPurchase(purchase)) {
                for (String sku : purchase.getSkus()) {
                    // Restores call this for every owned purchase on each resume, so onItemBought
                    // must tolerate being called again for items already granted.
                    onItemBought(sku, restore);
                }

                // Without a ready client, delivery still happens but the consume or acknowledge
                // step is skipped. Each later restorePurchases runs handlePurchase again on every
                // owned purchase, which gives it another chance.
                if (isBillingReady()) {
                    if (isPurchaseConsumable(purchase)) {
                        ConsumeParams.Builder parametersBuilder = ConsumeParams.newBuilder();
                        parametersBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        final ConsumeParams parameters = parametersBuilder.build();
                        // The result arrives asynchronously; a failure is only logged and not
                        // retried here.
                        billingClient.consumeAsync(parameters, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    Log.e(LOG_TAG, "ConsumePurchase: " + billingResult.getDebugMessage());
                                }
                            }
                        });
                    } else if (!purchase.isAcknowledged()) {
                        // Non-consumables that are already acknowledged are left alone, so
                        // restoring owned items does not acknowledge them again.
                        AcknowledgePurchaseParams.Builder parametersBuilder = AcknowledgePurchaseParams.newBuilder();
                        parametersBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        final AcknowledgePurchaseParams parameters = parametersBuilder.build();
                        billingClient.acknowledgePurchase(parameters, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    if(!purchase.isAcknowledged()) {
                                        Log.e(LOG_TAG, "AcknowledgePurchase: " + billingResult.getDebugMessage());
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /** Return whether recent billing lib is enabled in the app.*/
    protected boolean isBillingLibEnabled() {
        // Returns true here. A subclass returning false routes setup and purchases through
        // BillingActivity and skips the restore in onResume.
        return true;
    }

    final boolean isBillingReady() {
        // Ready means built and currently connected. A client whose connection has not finished,
        // or has dropped, counts as not ready.
        return billingClient != null && billingClient.isReady();
    }

    final void updatePurchases(List<Purchase> purchases) {
        // Each product id in a purchase gets its own entry, so a purchase of ids a and b is stored
        // under both keys. A null list is ignored.
        if(purchases != null) {
            for(Purchase purchase : purchases) {
                List<String> skus = purchase.getSkus();
                for(String sku : skus) {
                    purchaseCache.put(sku, purchase);
                }
            }
        }
    }

    final void cacheSkuDetails(Map<String, ProductDetails> skuDetails) {
        // Merges rather than replaces, so details from earlier loads stay when a later load
        // returns fewer products.
        skuDetailsCache.putAll(skuDetails);
    }

    @Override
    protected void initBilling() {
        // With the lib disabled, billingClient stays null and every readiness check in this class
        // fails.
        if(!isBillingLibEnabled()) {
            super.initBilling();
            return;
        }

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // The billing library requires pending purchases to be enabled before build().
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        // The connection is asynchronous. BillingSetupListener handles the result on the UI
        // thread, where billingSupported is set and the first restore starts.
        billingClient.startConnection(new BillingSetupListener(this));
    }

    @Override
    protected void onDestroy() {
        // Exceptions from endConnection are swallowed so that super.onDestroy always runs.
        if(isBillingReady()) {
            try {
                billingClient.endConnection();
            } catch (Throwable exception) {
                // Silent
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // The result code is not checked: any non-null list is handled as fresh purchases, with
        // restore set to false.
        if(purchases != null) {
            for(Purchase purchase : purchases) {
                handlePurchase(purchase, false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isBillingLibEnabled()) {
            // Runs on every resume and re-delivers owned purchases. Before setup completes the
            // client is not ready, so this only logs, and the restore after setup covers that
            // case.
            restorePurchases(null);
        }
    }

    protected void launchPurchaseFlow(ProductDetails details, String offerTag, BillingFlowParams.SubscriptionUpdateParams updateParams) {
        // PurchaseFlowTask calls this after an async details query, so readiness is checked here
        // and not taken from startPurchase.
        if(!isBillingReady()) {
            Log.e(LOG_TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();

        builder.setProductDetails(details);
        // For subscriptions, the first offer whose tags contain offerTag is chosen, or simply the
        // first offer when offerTag is null or empty. For example, offers [base with no tags,
        // promo tagged trial] pick promo for offerTag trial and base for null. If nothing matches,
        // no offer token is set.
        if(BillingClient.SkuType.SUBS.equals(details.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if(offers != null) {
                for(ProductDetails.SubscriptionOfferDetails offerDetails: offers) {
                    if(TextUtils.isEmpty(offerTag) || offerDetails.getOfferTags().contains(offerTag)) {
                        builder.setOfferToken(offerDetails.getOfferToken());
                        break;
                    }
                }
            }
        }
        // A builder failure that surfaces as a NullPointerException is reported through
        // onLaunchPurchaseException instead of crashing the activity.
        try {
            productParamsList.add(builder.build());
        } catch (NullPointerException exception) {

            Log.e(LOG_TAG, "Purchase: Product params building has failed", exception);
            onLaunchPurchaseException(new RuntimeException("Product params building has failed"));
            return;
        }

        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
        flowBuilder.setProductDetailsParamsList(productParamsList);

        // Set only for a subscription replacement, which comes from launchSubscriptionUpdate.
        if(updateParams != null) {
            flowBuilder.setSubscriptionUpdateParams(updateParams);
        }

        BillingFlowParams billingFlowParams = flowBuilder.build();
        BillingResult result = billingClient.launchBillingFlow(this, billingFlowParams);
        // A non-OK launch is reported with its code and message. The outcome of a flow that did
        // launch arrives later in onPurchasesUpdated.
        if(result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(LOG_TAG, "Launch purchasing flow has failed. "
                    + result.getDebugMessage());
            onLaunchPurchaseException(new RuntimeException("Purchase flow failed, code="
                    + result.getResponseCode()
                    + ", msg="
                    + result.getDebugMessage()));
        }
    }

    @Override
    public void purchaseItem(String id) {
        // Goes through purchaseItemWithPayload with no offer tag so that the isBillingLibEnabled
        // fallback applies.
        purchaseItemWithPayload(id, null);
    }

    @Override
    public void purchaseSubscription(String id) {
        purchaseSubscriptionWithPayload(id, null);
    }

    protected void startPurchase(final String sku, final boolean subs, final String offerTag, final BillingFlowParams.SubscriptionUpdateParams updateParams) {
        // SetupResultTask sets billingSupported once the connection result is known.
        if(!billingSupported) {
            onBillingNotSupported();
            return;
        }
        if(!isBillingReady()) {
            Log.e(LOG_TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }
        // Cached details let the flow launch at once; otherwise details are loaded first and
        // PurchaseFlowCallback launches the flow.
        ProductDetails details = skuDetailsCache != null ? skuDetailsCache.get(sku) : null;
        List<String> skus = new ArrayList<String>();
        if(details != null) {
            launchPurchaseFlow(details, offerTag, updateParams);
        } else {
            // Queries the whole configured catalog plus the requested id, so the cache also fills
            // for later purchases, and the sets drop duplicates. Example: in-app [a, b] with a
            // non-subscription request for c queries in-app {a, b, c} and leaves the subscriptions
            // unchanged.
            Set<String> inapps = new HashSet<String>(getBillingInAppSkus());
            Set<String> subscriptions = new HashSet<String>(getBillingSubsSkus());
            if(subs) {
                subscriptions.add(sku);
            } else {
                inapps.add(sku);
            }
            queryInventoryDetails(new ArrayList<String>(inapps), new ArrayList<String>(subscriptions), new PurchaseFlowCallback(this, sku, offerTag, updateParams));
        }
    }

    /**
     * offerTag is passed on, but launchPurchaseFlow only reads it for SUBS details.
     */
    public void purchaseItemWithPayload(String id, String offerTag) {
        if(!isBillingLibEnabled()) {
            super.purchaseItem(id);
            return;
        }
        startPurchase(id, false, offerTag, null);
    }

    /**
     * Same as purchaseItemWithPayload, except that on a details miss the id is queried as a
     * subscription.
     */
    public void purchaseSubscriptionWithPayload(String id, String offerTag) {
        if(!isBillingLibEnabled()) {
            super.purchaseSubscription(id);
            return;
        }
        startPurchase(id, true, offerTag, null);
    }

    protected void queryInventory(InventoryCallback callback) {
        // Loads details for the configured catalog only; the post-setup chain uses this to fill
        // the cache.
        List<String> inappSkus = getBillingInAppSkus();
        List<String> subsSkus = getBillingSubsSkus();
        queryInventoryDetails(inappSkus, subsSkus, callback);
    }

    /**
     * Two-step load: in-app details are requested here, then SubsInventoryTask follows on the UI
     * thread with the subscription query. The callback gets the merged map once both finish, or
     * null and a message if billing is not ready at either step.
     */
    protected void queryInventoryDetails(List<String> inappSkus, final List<String> subsSkus, final InventoryCallback callback) {
        if(!isBillingReady()) {
            Log.e(LOG_TAG, "QueryInventory: Billing not ready");
            if(callback != null) {
                callback.onInventoryReady(null, "Billing not ready");
            }
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for(String productSku : inappSkus) {
            QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
            builder.setProductId(productSku);
            builder.setProductType(BillingClient.ProductType.INAPP);
            products.add(builder.build());
        }
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(products);
        QueryProductDetailsParams query = builder.build();
        billingClient.queryProductDetailsAsync(query, new SubsInventoryListener(this, callback, subsSkus));
    }

    /**
     * Collects in-app and then subscription purchases into one list through InAppQueryListener and
     * SubsQueryListener, and the callback gets the combined list on the UI thread. When the client
     * is not ready, the callback gets an empty list at once.
     */
    protected void queryPurchases(final PurchasesCallback callback) {
        final List<Purchase> purchases = new ArrayList<Purchase>();

        if(!isBillingReady()) {
            Log.e(LOG_TAG, "QueryPurchases: Billing not ready");
            if(callback != null) {
                callback.onPurchasesQueried(purchases);
            }
            return;
        }

        BillingClient client = billingClient;
        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
        builder.setProductType(BillingClient.ProductType.INAPP);

        client.queryPurchasesAsync(builder.build(), new InAppQueryListener(this, purchases, callback));
    }

    /**
     * Receives a details map and a null message on success, or a null map and a message when
     * billing is not ready.
     */
    interface InventoryCallback {
        void onInventoryReady(Map<String, ProductDetails> skuDetails, String errorMessage);
    }

    interface PurchasesCallback {
        void onPurchasesQueried(List<Purchase> purchases);
    }

    /**
     * Hook that receives a copy of the cached details and the owned purchases. It is called once
     * from restorePurchases and again after the post-setup inventory load.
     */
    protected void onInventoryQueried(Map<String, ProductDetails> skuDetailsCache, List<Purchase> restoredPurchases) {

    }

    /**
     * Hook called on the UI thread after billingSupported has been updated.
     */
    protected void onBillingSetupFinished(BillingResult result) {

    }

    /**
     * Both checks use the encoded public key, the original JSON and the signature, and both must
     * pass. On a failure, handlePurchase skips delivery.
     */
    protected boolean verifyPurchase(Purchase purchase) {
        if(!Security.verifyPurchase(getBillingEncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
            Log.e(LOG_TAG, "VerifyPurchase: signature failed");
            return false;
        }
        if (Security.isLVLEmulationDetected(getBillingEncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
            Log.e(LOG_TAG, "VerifyPurchase: lvl emulation detected");
            return false;
        }
        return true;
    }

    public void restorePurchases(PurchasesCallback callback) {
        // Unlike queryPurchases, a client that is not ready returns here without calling the
        // callback.
        if(!isBillingReady()) {
            Log.e(LOG_TAG, "RestorePurchases: Billing not ready");
            return;
        }
        queryPurchases(new PurchasesCallback() {
            @Override
            public void onPurchasesQueried(List<Purchase> purchases) {
                if(purchases != null) {
                    // The hook gets a copy, so changes it makes do not reach skuDetailsCache.
                    Map<String, ProductDetails> skuDetails = new HashMap<String, ProductDetails>();
                    if (skuDetailsCache != null) {
                        skuDetails.putAll(skuDetailsCache);
                    }
                    // The hook runs before purchases are handled, and the caller's callback runs
                    // last.
                    onInventoryQueried(skuDetails, purchases);
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase, true);
                    }
                    if (callback != null) {
                        callback.onPurchasesQueried(purchases);
                    }
                }
            }
        });
    }

    /**
     * The replacement goes through the normal purchase path as a subscription, so details caching
     * and offer selection apply to the new id.
     */
    public void launchSubscriptionUpdate(Purchase currentPurchase, String sku, String offerTag, int prorationMode) {
        BillingFlowParams.SubscriptionUpdateParams.Builder builder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
        builder.setOldSkuPurchaseToken(currentPurchase.getPurchaseToken());
        builder.setReplaceSkusProrationMode(prorationMode);
        startPurchase(sku, true, offerTag, builder.build());
    }

    /**
     * The old subscription's purchase token comes from purchaseCache. On a miss, purchases are
     * queried, which refills the cache before the callback runs, and the lookup is retried once.
     */
    public void updateSubscription(final String oldSku, final String newSku, final String offerTag, final int prorationMode) {
        if(!isBillingReady()) {
            Log.e(LOG_TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        Purchase cachedPurchase = purchaseCache.get(oldSku);
        if(cachedPurchase != null) {
            launchSubscriptionUpdate(cachedPurchase, newSku, offerTag, prorationMode);
            return;
        }

        queryPurchases(new PurchasesCallback() {
            @Override
            public void onPurchasesQueried(List<Purchase> purchases) {
                Purchase currentPurchase = purchaseCache.get(oldSku);
                if(currentPurchase != null) {
                    launchSubscriptionUpdate(currentPurchase, newSku, offerTag, prorationMode);
                } else {
                    Log.e(LOG_TAG, "UpdateSubscription: not purchase found");
                    onLaunchPurchaseException(new RuntimeException("Purchased subscription not found"));
                }
            }
        });
    }
}
