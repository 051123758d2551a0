// Stand-in for the in-app billing sample helper's Purchase (com.android.vending.billing.util); only the
// members the app calls.
package com.android.vending.billing.util;

public class Purchase {
	protected final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
