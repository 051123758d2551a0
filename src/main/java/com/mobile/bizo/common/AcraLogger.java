/*
 * Collects key/value strings and either writes them to a file as key=value lines or copies them,
 * with a prefix added to each key, into ACRA's error reporter before sending a silent report.
 * Values longer than the configured start and end lengths are shortened before they are sent.
 */
package com.mobile.bizo.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

/**
 * Logger for custom data sent with ACRA.
 * 
 */
public class AcraLogger {
	/**
	 * The synchronized wrapper guards single puts and clears; both loops below also lock this map
	 * object, because iterating the wrapper is not atomic on its own.
	 */
	protected final Map<String, String> customLogs = Collections.synchronizedMap(new HashMap<String, String>());
	protected final String customDataPrefix;

	protected int maxCustomDataStartLength = 0;
	protected int maxCustomDataEndLength = 0;

	public AcraLogger(String customDataPrefix) {
		this.customDataPrefix = customDataPrefix;
	}

	public void clearCustomData() {
		customLogs.clear();
	}

	public boolean dumpCustomLogs(File path) {
		FileWriter fw = null;
		try {
			fw = new FileWriter(path);

			synchronized (customLogs) {
				for (Map.Entry<String, String> pair : customLogs.entrySet()) {
					fw.write(pair.getKey() + "=" + pair.getValue() + "\n");
				}
			}

			fw.flush();
		} catch (IOException e) {
			// The finally block still runs before this false is returned. If the FileWriter
			// constructor threw, fw is null, and the exception from close is swallowed there.
			return false;
		} finally {
			try {
				fw.close();
			} catch (Exception e) {
				/* IGNORE */}
		}

		return true;
	}

	public void putCustomData(String key, Object value) {
		putCustomData(key, String.valueOf(value));
	}

	public void putCustomData(String key, String value) {
		customLogs.put(key, value);
	}

	public void sendReport(Throwable throwable) {
		synchronized (customLogs) {
			for (Map.Entry<String, String> pair : customLogs.entrySet()) {
				String val = pair.getValue();
				if(maxCustomDataStartLength > 0 && maxCustomDataEndLength > 0
						&& val.length() > maxCustomDataStartLength + maxCustomDataEndLength) {
					// Example: start 10 and end 5 with a 30-character value give its first 10
					// characters, " ...... ", and its last 5 characters; values of 15 characters
					// or fewer pass unchanged.
					val = val.substring(0, maxCustomDataStartLength) + " ...... " + val.substring(val.length() - maxCustomDataEndLength, val.length());
				}
				
				ACRA.getErrorReporter().putCustomData(customDataPrefix + pair.getKey(), val);
			}
		}

		ACRA.getErrorReporter().handleSilentException(throwable);
	}
	
	/**
	 * If custom data exceeds startLength + endLength (both positive), only its first startLength
	 * and last endLength characters are sent.
	 */
	public void setMaxCustomDataLength(int startLength, int endLength) {
		this.maxCustomDataStartLength = startLength;
		this.maxCustomDataEndLength = endLength;
	}
}
