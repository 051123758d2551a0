/*
 * Wraps android.util.Log behind one process-wide minimum level. Each method compares its own level
 * with minLevel, then either forwards to the matching android.util.Log call and returns its
 * result, or skips the call and returns -1. The constants use android.util.Log's numeric levels,
 * and NONE sits above every level used here, so setting it silences all methods.
 */
package com.mobile.bizo.common;

public class Log
{
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    public static final int NONE = 8;

    /**
     * Starts at VERBOSE, so every call is forwarded until setMinLevel raises the threshold.
     */
    private static int minLevel = VERBOSE;

    private static boolean isLevelLoggable(int level)
    {
        // A call passes when its level is at or above the minimum. For example, with minLevel WARN
        // (5), i at INFO (4) is dropped while e at ERROR (6) is forwarded.
        return minLevel <= level;
    }

    /**
     * Accepts any int without checking it; any value above ERROR, such as NONE, disables every
     * method in this class.
     */
    public static void setMinLevel(int minLevel) {
        Log.minLevel = minLevel;
    }

    public static int d(String tag, String msg)
    {
        // -1 marks a filtered call; otherwise the caller gets whatever android.util.Log returns.
        if(!isLevelLoggable(DEBUG))
            return -1;

        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr)
    {
        if(!isLevelLoggable(DEBUG))
            return -1;

        return android.util.Log.d(tag, msg, tr);
    }

    public static int e(String tag, String msg)
    {
        if(!isLevelLoggable(ERROR))
            return -1;

        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        if(!isLevelLoggable(ERROR))
            return -1;

        return android.util.Log.e(tag, msg, tr);
    }

    public static int i(String tag, String msg)
    {
        if(!isLevelLoggable(INFO))
            return -1;

        return android.util.Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr)
    {
        if(!isLevelLoggable(INFO))
            return -1;

        return android.util.Log.i(tag, msg, tr);
    }

    public static int v(String tag, String msg)
    {
        if(!isLevelLoggable(VERBOSE))
            return -1;

        return android.util.Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr)
    {
        if(!isLevelLoggable(VERBOSE))
            return -1;

        return android.util.Log.v(tag, msg, tr);
    }

    public static int w(String tag, String msg)
    {
        if(!isLevelLoggable(WARN))
            return -1;

        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        if(!isLevelLoggable(WARN))
            return -1;

        return android.util.Log.w(tag, msg, tr);
    }

    public static int w(String tag, Throwable tr)
    {
        if(!isLevelLoggable(WARN))
            return -1;

        return android.util.Log.w(tag, tr);
    }
}
