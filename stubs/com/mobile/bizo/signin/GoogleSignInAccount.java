/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount: the account that
 * SignInActivity signed in.
 */
package com.mobile.bizo.signin;

import android.net.Uri;

public class GoogleSignInAccount {
	private final String email;
	private final String displayName;
	private final String photoUrl;

	GoogleSignInAccount(String email, String displayName, String photoUrl) {
		this.email = email;
		this.displayName = displayName;
		this.photoUrl = photoUrl;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Uri getPhotoUrl() {
		return photoUrl != null ? Uri.parse(photoUrl) : null;
	}
}
