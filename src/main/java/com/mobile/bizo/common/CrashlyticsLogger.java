/*
 * Sends a report to Crashlytics in three steps: it first dumps recent logcat lines, then copies
 * each custom log entry as a custom key with a prefix, then records the exception.
 */
package com.mobile.bizo.common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

/**
 * {@link AcraLogger} subclass that sends its reports to Crashlytics.
 */
public class CrashlyticsLogger extends AcraLogger {

	public CrashlyticsLogger(String customDataPrefix) {
		super(customDataPrefix);
	}

	@Override
	public void sendReport(Throwable exception) {
		LogcatCrashlytics.logLogcat();
		
		synchronized (customLogs) {
			for (Map.Entry<String, String> entry : customLogs.entrySet()) {
				// Values are cut when both limits are positive. For example, with limits 10 and 5,
				// a 20-character value becomes its first 10 characters, then " ...... ", then its
				// last 5.
				String data = entry.getValue();
				// Shorten long values, keeping only their start and end
				if (maxCustomDataStartLength > 0 && maxCustomDataEndLength > 0 && data.length() > maxCustomDataStartLength + maxCustomDataEndLength)
					data = data.substring(0, maxCustomDataStartLength) + " ...... " + data.substring(data.length() - maxCustomDataEndLength);
				FirebaseCrashlytics.getInstance().setCustomKey(customDataPrefix + entry.getKey(), data);
			}
		}
		
		// Null is replaced so that recordException always gets a Throwable.
		if(exception == null) {
			exception = new RuntimeException("Unknown exception");
		}
		FirebaseCrashlytics.getInstance().recordException(exception);
	}
}
