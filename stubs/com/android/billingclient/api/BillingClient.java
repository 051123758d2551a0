/*
 * Stand-in for the Play Billing Library 5 (com.android.billingclient:billing, not served): only the
 * members the app calls. There is no store behind it: it connects, knows every product asked for,
 * and answers unpaid. Nothing is owned and every purchase flow ends cancelled, unless a test hands it
 * a purchase (testPurchases): then the queries return that purchase and a flow for its product ends
 * with it. Answers come on the main looper, as the library's do. Every request is noted in requests.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
	/** Purchases a test hands the store (a test's own call; the app never adds any). */
	public static final List<Purchase> testPurchases = new CopyOnWriteArrayList<Purchase>();
	/** What the app asked the store, in order: "connect", "queryPurchases inapp", "launch pro", ... */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;

		private BillingResponseCode() {
		}
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";

		private ProductType() {
		}
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";

		private SkuType() {
		}
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private boolean pendingPurchasesEnabled;
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			pendingPurchasesEnabled = true;
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			if (!pendingPurchasesEnabled) {
				throw new IllegalArgumentException("Support for pending purchases must be enabled");
			}
			if (listener == null) {
				throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
			}
			return new BillingClient(listener);
		}
	}

	private final PurchasesUpdatedListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	private static BillingResult result(int code, String message) {
		return new BillingResult(code, message);
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		requests.add("connect");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ready = true;
				stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * The library cannot reconnect a client after this; here startConnection works again.
	 */
	public void endConnection() {
		requests.add("disconnect");
		ready = false;
	}

	/**
	 * Answers OK even before connecting; the library answers SERVICE_DISCONNECTED then.
	 */
	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
		requests.add("queryPurchases " + params.productType);
		// A test's purchases are answered once, with the in-app query.
		final List<Purchase> owned = new ArrayList<Purchase>();
		if (ProductType.INAPP.equals(params.productType)) {
			owned.addAll(testPurchases);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned);
			}
		});
	}

	/**
	 * Also answers before connecting, with details for every ID; the library leaves unknown IDs
	 * out.
	 */
	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
		final List<ProductDetails> details = new ArrayList<ProductDetails>();
		for (QueryProductDetailsParams.Product product : params.products) {
			requests.add("queryProductDetails " + product.productType + " " + product.productId);
			details.add(new ProductDetails(product.productId, product.productType));
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!ready) {
			return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
		}
		final List<Purchase> bought = new ArrayList<Purchase>();
		for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParams) {
			String productId = product.productDetails.getProductId();
			requests.add("launch " + productId);
			for (Purchase purchase : testPurchases) {
				if (purchase.getSkus().contains(productId)) {
					bought.add(purchase);
				}
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (bought.isEmpty()) {
					listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase was cancelled"), null);
				} else {
					listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought);
				}
			}
		});
		return result(BillingResponseCode.OK, "");
	}

	/**
	 * Answers OK even unconnected, where the library answers SERVICE_DISCONNECTED.
	 */
	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
		requests.add("consume " + params.purchaseToken);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				responseListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
			}
		});
	}

	/**
	 * Likewise answers OK even unconnected.
	 */
	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
		requests.add("acknowledge " + params.purchaseToken);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
			}
		});
	}
}
