/*
 * Logs each message both to the preferences-backed log of the superclass and to the Crashlytics
 * log. It also hooks logcat dumping into uncaught exceptions.
 */
package com.mobile.bizo.common;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LoggerSPCrashlytics extends LoggerSP {
    public LoggerSPCrashlytics(Context context, String preferencesName, int maxEntriesSize) {
        super(context, preferencesName, maxEntriesSize);

        // Each construction wraps the current default uncaught handler once more.
        LogcatCrashlytics.install();
    }

    @Override
    synchronized public void log(String message) {
        super.log(message);

        // A Crashlytics failure only warns, because the message is already stored by super.log.
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (RuntimeException e) {
            Log.w("LoggerSPCrashlytics", "Logging failed", e);
        }
    }
}
