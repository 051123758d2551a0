// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), which no registry serves:
// nothing is sent anywhere; keys, log lines and exceptions go to logcat under the tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void log(String message) {
		Log.i(TAG, message);
	}

	public void setCustomKey(String key, String value) {
		Log.i(TAG, key + "=" + value);
	}

	public void recordException(Throwable throwable) {
		Log.e(TAG, "recordException", throwable);
	}
}
