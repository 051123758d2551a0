package com.mobile.bizo.common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

/**
 * Class used to send a dump of logcat lines to Crashlytics after an uncaught exception.
 * <p>
 * To dump the last 200 logcat lines to Crashlytics on an uncaught exception, use one of the following:
 * 
 * <pre>
 * LogcatCrashlytics.install();
 * </pre>
 * <pre>
 * LogcatCrashlytics.install(200, 4 * 1024);
 * </pre>
 * 
 * To dump 200 lines of logcat to Crashlytics manually, use this:
 * 
 * <pre>
 * LogcatCrashlytics.logLogcat();
 * </pre>
 */
public class LogcatCrashlytics {
	private static final String TAG = "LogcatCrashlytics";
	private static final int DEFAULT_MAX_LINES = 200;
	private static final int DEFAULT_MAX_BYTES = 32 * 1024;
	private static final int DEFAULT_WAIT_TIME_IN_MILLIS = 500;

	/**
	 * Installs the {@link LogcatCrashlytics} logger to log the last {@value #DEFAULT_MAX_LINES} lines of logcat.
	 */
	public static void install() {
		install(DEFAULT_MAX_LINES, DEFAULT_MAX_BYTES);
	}

	/**
	 * Dumps the last {@value #DEFAULT_MAX_LINES} lines of logcat to Crashlytics.
	 */
	public static void logLogcat() {
		logLogcat(DEFAULT_MAX_LINES, DEFAULT_MAX_BYTES);
	}

	/**
	 * Installs the {@link LogcatCrashlytics} logger as the default uncaught exception handler to log the last {@code maxLines} lines
	 * of logcat. The previous default handler is called afterwards.
	 * 
	 * @param maxLines
	 *            The max number of lines to be logged.
	 * @param maxBytes
	 *            The max number of bytes the logged lines may have; older lines are dropped first.
	 */
	public static void install(final int maxLines, final int maxBytes) {
		// The previous handler is kept so the crash still reaches it after the logcat dump.
		final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				logLogcat(maxLines, maxBytes);
				
				try {
					// The short pause gives Crashlytics time to take in the lines before the
					// previous handler runs and ends the process.
					Thread.sleep(DEFAULT_WAIT_TIME_IN_MILLIS);
				} catch (Throwable e) {
					// Ignored
				}

				if(originalHandler != null) {
					originalHandler.uncaughtException(thread, ex);
				}
			}
		};

		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * Dumps the last {@code maxLines} lines of logcat to Crashlytics.
	 * 
	 * @param maxLines
	 *            The max number of lines to be logged.
	 * @param maxBytes
	 *            The max number of bytes the logged lines may have; older lines are dropped first.
	 */
	public static void logLogcat(int maxLines, int maxBytes) {
		try {
			// "-t" makes logcat print the last maxLines lines and exit, so the read loop below
			// ends.
			Process logcatProcess = Runtime.getRuntime().exec("logcat -t " + maxLines + " -v threadtime");
			BufferedReader logcatReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));

			List<String> lines = new LinkedList<String>();
			String line = null;
			while ((line = logcatReader.readLine()) != null) {
				lines.add(line);
			}

			// Walks back from the newest line adding byte sizes; the line that reaches maxBytes
			// and all older ones are dropped. For example, with maxBytes 100 and newest lines of
			// 40, 40 and 30 bytes, only the newest two are sent. If one line alone reaches the
			// limit, nothing is sent.
			int firstLine = 0;
			int currentBytes = 0;
			for (int i = lines.size() - 1; i >= 0; i--) {
				currentBytes += lines.get(i).getBytes().length;
				if (currentBytes >= maxBytes) {
					firstLine = i + 1;
					break;
				}
			}

			// The prefix marks logcat lines apart from other Crashlytics log entries.
			String logPrefix = "|| ";

			for (int i = firstLine; i < lines.size(); i++) {
				FirebaseCrashlytics.getInstance().log(logPrefix + lines.get(i));
			}
		} catch (Throwable e) {
			Log.e(TAG, "Failed to save logcat", e);
			FirebaseCrashlytics.getInstance().log("Failed to save logcat");
		}
	}
}
