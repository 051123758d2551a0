/* Stand-in for the Play Billing Library 5 (com.android.billingclient:billing, not served): only the members the app calls. */
package com.android.billingclient.api;

public final class ConsumeParams {
	final String purchaseToken;

	private ConsumeParams(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String purchaseToken;

		public Builder setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		public ConsumeParams build() {
			return new ConsumeParams(purchaseToken);
		}
	}
}
