/* Stand-in for the Play Billing Library 5 (com.android.billingclient:billing, not served): only the members the app calls. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
	private final String productId;
	private final String productType;
	private final List<SubscriptionOfferDetails> offers;

	/** A subscription gets one offer (token "offer:" + id, no tags); an in-app product none. */
	ProductDetails(String productId, String productType) {
		this.productId = productId;
		this.productType = productType;
		if (BillingClient.ProductType.SUBS.equals(productType)) {
			offers = new ArrayList<SubscriptionOfferDetails>();
			offers.add(new SubscriptionOfferDetails("offer:" + productId));
		} else {
			offers = null;
		}
	}

	public String getProductId() {
		return productId;
	}

	public String getProductType() {
		return productType;
	}

	/** Null for in-app products. */
	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		return offers;
	}

	public static final class SubscriptionOfferDetails {
		private final String offerToken;

		SubscriptionOfferDetails(String offerToken) {
			this.offerToken = offerToken;
		}

		public String getOfferToken() {
			return offerToken;
		}

		public List<String> getOfferTags() {
			return new ArrayList<String>();
		}
	}
}
