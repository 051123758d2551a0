/*
 * Thin wrappers over android.util.Log that build tags with a shared prefix; the overloads that
 * take a Context also pass the message to FileLogger.insert.
 */
package com.nornera.android.core.log;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.AppContext;

public final class Logger {

  public static final String TAG = "AcmeSdk";

  private Logger() {
  }

  /**
   * Gives TAG, a colon and the simple class name, so for CriticalErrorManager.class the tag ends
   * in ":CriticalErrorManager".
   */
  public static String makeTag(Class<?> klass) {
    return TAG + ":" + klass.getSimpleName();
  }

  public static String makeTag(String title) {
    return TAG + ":" + title;
  }

  public static void d(String title, String msg) {
    Log.d(title, msg);
  }

  public static void d(Context context, String title, String msg) {
    Log.d(title, msg);
    FileLogger.insert(context, msg);
  }

  public static void e(String title, String msg, Throwable t) {
    Log.e(title, msg, t);
  }

  public static void e(String title, String msg) {
    Log.e(title, msg);
  }

  /**
   * Only msg goes to FileLogger; the throwable is logged to logcat alone.
   */
  public static void e(Context context, String title, String msg, Throwable t) {
    Log.e(title, msg, t);
    FileLogger.insert(context, msg);
  }

  /**
   * Package-private, for CriticalErrorManager. When AppContext.sContext is set, the message
   * includes t.getMessage() and is also written through FileLogger; otherwise it goes to logcat
   * only, with the throwable attached either way.
   */
  static void logCriticalError(String title, Throwable t) {
    if (AppContext.sContext != null) {
      e(AppContext.get(), title, TAG + " critical error: " + t.getMessage(), t);
    } else {
      e(title, TAG + " critical error", t);
    }
  }

  public static void i(String title, String msg) {
    Log.i(title, msg);
  }

  public static void i(Context context, String title, String msg) {
    Log.i(title, msg);
    FileLogger.insert(context, msg);
  }

  public static void w(String title, String msg) {
    Log.w(title, msg);
  }

  public static void w(String title, String msg, Exception e) {
    Log.w(title, msg, e);
  }

  public static void w(Context context, String title, String msg) {
    Log.w(title, msg);
    FileLogger.insert(context, msg);
  }

  public static void w(Context context, String title, String msg, Throwable t) {
    Log.w(title, msg, t);
    FileLogger.insert(context, msg);
  }
}
