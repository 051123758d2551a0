package com.mobile.bizo.rating;

/**
 * Told the stars the user gave in the rate dialog.
 */
public interface OnRateListener {
	void onRate(int rating, boolean finishActivity);
}
