/* Stand-in for the Play Billing Library 5 (com.android.billingclient:billing, not served): only the members the app calls. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
	final List<ProductDetailsParams> productDetailsParams;
	final SubscriptionUpdateParams subscriptionUpdateParams;

	private BillingFlowParams(List<ProductDetailsParams> productDetailsParams, SubscriptionUpdateParams subscriptionUpdateParams) {
		this.productDetailsParams = productDetailsParams;
		this.subscriptionUpdateParams = subscriptionUpdateParams;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<ProductDetailsParams> productDetailsParams = new ArrayList<ProductDetailsParams>();
		private SubscriptionUpdateParams subscriptionUpdateParams;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParams) {
			this.productDetailsParams = new ArrayList<ProductDetailsParams>(productDetailsParams);
			return this;
		}

		public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
			this.subscriptionUpdateParams = subscriptionUpdateParams;
			return this;
		}

		/**
		 * Builds even with no products; the Play Billing Library refuses that, throwing
		 * IllegalArgumentException from build().
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(productDetailsParams, subscriptionUpdateParams);
		}
	}

	public static final class ProductDetailsParams {
		final ProductDetails productDetails;
		final String offerToken;

		private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
			this.productDetails = productDetails;
			this.offerToken = offerToken;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private ProductDetails productDetails;
			private String offerToken;

			public Builder setProductDetails(ProductDetails productDetails) {
				this.productDetails = productDetails;
				return this;
			}

			public Builder setOfferToken(String offerToken) {
				this.offerToken = offerToken;
				return this;
			}

			/** A subscription needs an offer token: without one this throws NullPointerException. */
			public ProductDetailsParams build() {
				if (productDetails == null) {
					throw new NullPointerException("ProductDetails is required");
				}
				if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType()) && offerToken == null) {
					throw new NullPointerException("offerToken is required for subscriptions");
				}
				return new ProductDetailsParams(productDetails, offerToken);
			}
		}
	}

	public static final class SubscriptionUpdateParams {
		final String oldPurchaseToken;
		final int prorationMode;

		private SubscriptionUpdateParams(String oldPurchaseToken, int prorationMode) {
			this.oldPurchaseToken = oldPurchaseToken;
			this.prorationMode = prorationMode;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private String oldPurchaseToken;
			private int prorationMode;

			public Builder setOldSkuPurchaseToken(String oldPurchaseToken) {
				this.oldPurchaseToken = oldPurchaseToken;
				return this;
			}

			public Builder setReplaceSkusProrationMode(int prorationMode) {
				this.prorationMode = prorationMode;
				return this;
			}

			public SubscriptionUpdateParams build() {
				return new SubscriptionUpdateParams(oldPurchaseToken, prorationMode);
			}
		}
	}
}
