// Stand-in for the in-app billing sample helper's Inventory (com.android.vending.billing.util); only the
// members the app calls.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	protected final List<Purchase> purchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
