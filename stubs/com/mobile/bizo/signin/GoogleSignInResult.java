/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult and its Status: success
 * with an account, otherwise cancelled.
 */
package com.mobile.bizo.signin;

public class GoogleSignInResult {
	public static class Status {
		private final boolean canceled;

		Status(boolean canceled) {
			this.canceled = canceled;
		}

		public boolean isCanceled() {
			return canceled;
		}
	}

	private final GoogleSignInAccount account;

	GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}

	public Status getStatus() {
		return new Status(account == null);
	}
}
