// Stand-in for the in-app billing sample helper's IabResult (com.android.vending.billing.util), bundled
// with apps rather than served; only the members the app calls.
package com.android.vending.billing.util;

public class IabResult {
	protected final int response;
	protected final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
