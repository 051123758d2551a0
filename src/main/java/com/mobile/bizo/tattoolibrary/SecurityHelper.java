/*
 * Keeps a persistent count of security exception occurrences in app-private shared preferences;
 * reading returns zero when nothing has been stored yet.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurityHelper {
	private static final String preferencesName = "DocumentLoadingPreferences";
	private static final String occurrencesKey = "securityExceptionOccurrences";
	
	public static int getSecurityExceptionOccurrences(Context c) {
		return getPreferences(c).getInt(occurrencesKey,0);
	}
	
	private static SharedPreferences getPreferences(Context c) {
		return c.getSharedPreferences(preferencesName,Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the current count, then writes that count plus one; commit writes synchronously before
	 * returning.
	 */
	public static void incrementSecurityExceptionOccurrences(Context c) {
		int so = getSecurityExceptionOccurrences(c);
		SharedPreferences pref = getPreferences(c);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(occurrencesKey, so+1);
		editor.commit();
	}
}
