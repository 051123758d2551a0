/*
 * Stand-in for Google's sign-in screen (play-services-auth can't sign in here). It signs in the
 * account named by the setting "bizo.account" (a system property, an e-mail) and cancels when
 * none is set. The result goes back to the caller in the Intent that GoogleSignInResult reads
 * (and, for the account choice, under AccountManager.KEY_ACCOUNT_NAME).
 */
package com.mobile.bizo.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
	public static final String ACCOUNT_PROPERTY = "bizo.account";
	static final String EXTRA_EMAIL = "signInEmail";
	static final String EXTRA_NAME = "signInName";
	static final String EXTRA_PHOTO_URL = "signInPhotoUrl";
	static final String EXTRA_HINT = "signInHint";

	/** The account the stand-in signs in, or null when none is set (sign-in is cancelled). */
	public static String getAccountName() {
		String account = System.getProperty(ACCOUNT_PROPERTY);
		return account == null || account.length() == 0 ? null : account;
	}

	public static Intent getSignInIntent(Context context, String hint) {
		return new Intent(context, SignInActivity.class).putExtra(EXTRA_HINT, hint);
	}

	public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String email = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
		if (email == null) {
			return new GoogleSignInResult(null);
		}
		return new GoogleSignInResult(new GoogleSignInAccount(email, data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_PHOTO_URL)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String account = getAccountName();
		if (account == null) {
			setResult(RESULT_CANCELED);
		} else {
			int at = account.indexOf('@');
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, account).putExtra(AccountManager.KEY_ACCOUNT_NAME, account)
					.putExtra(EXTRA_NAME, at > 0 ? account.substring(0, at) : account)
					.putExtra(EXTRA_PHOTO_URL, System.getProperty(ACCOUNT_PROPERTY + ".photo")));
		}
		finish();
	}
}
