/*
 * Reads numeric Remote Config values. When remote config is disabled in the app, or the value is
 * empty or does not parse, each getter returns the caller's default.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class FirebaseHelper {
	/**
	 * The default is returned as given, so it may be null.
	 */
	public static Double getRemoteConfigDouble(Context context, String key, Double defaultValue) {
		// The application context must be an AppLibraryApp; any other type throws
		// ClassCastException here.
		if (((AppLibraryApp) context.getApplicationContext()).isFirebaseRemoteConfigEnabled()) {
			String remoteConfigValue = FirebaseRemoteConfig.getInstance().getString(key);
			if (!TextUtils.isEmpty(remoteConfigValue)) {
				try {
					// "2.5" gives 2.5, while "abc" throws NumberFormatException, which is caught
					// so that the default is returned.
					return Double.parseDouble(remoteConfigValue);
				} catch (RuntimeException e) {
					// Ignored - default will be returned
				}
			}
		}

		return defaultValue;
	}

	/**
	 * Same rules as getRemoteConfigDouble; "1.5" does not parse as a long and gives defaultValue.
	 */
	public static Long getRemoteConfigLong(Context context, String key, Long defaultValue) {
		if (((AppLibraryApp) context.getApplicationContext()).isFirebaseRemoteConfigEnabled()) {
			String remoteConfigValue = FirebaseRemoteConfig.getInstance().getString(key);
			if (!TextUtils.isEmpty(remoteConfigValue)) {
				try {
					return Long.parseLong(remoteConfigValue);
				} catch (RuntimeException e) {
					// Ignored - default will be returned
				}
			}
		}

		return defaultValue;
	}
}
