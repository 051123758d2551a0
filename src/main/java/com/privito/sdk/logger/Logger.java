/*
 * Process-wide SDK logger: each level method may print to Logcat under the Privito_SDK tag and
 * also passes the message to an optional LogDispatcher. Logcat printing depends on the local level
 * in LoggerSettings, which setDebugMode switches, or on Log.isLoggable for the tag. Forwarding
 * happens only after configure has installed a dispatcher. A fair read-write lock lets many
 * threads dispatch at once while configure replaces the dispatcher exclusively. A static block
 * routes MRAIDLog and VASTLog output through these same methods.
 */
package com.privito.sdk.logger;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.privito.sdk.banner.LoggerConfig;
import com.privito.sdk.mraid.internal.MRAIDLog;
import com.privito.sdk.vast.util.VASTLog;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Logger {

    /**
     * Holder idiom: the single Logger is created when InstanceHolder is first accessed.
     */
    static final class InstanceHolder {
        private static final Logger instance = new Logger();
    }

    /**
     * Null until configure gets a non-null config, and set back to null by a null config; read and
     * written only under lock.
     */
    private LogDispatcher dispatcher;
    /**
     * Local level that governs only Logcat printing; it has no effect on what reaches the
     * dispatcher.
     */
    private final LoggerSettings settings = new LoggerSettings();
    /**
     * Fair mode grants the lock roughly in arrival order, so a waiting configure is not held off
     * by a steady stream of log calls.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    private Logger() {
    }

    public static void configure(Context context, LoggerConfig config) {
        Logger logger = InstanceHolder.instance;

        logger.lock.writeLock().lock();
        try {
            if (config == null) {
                logger.dispatcher = null;
            } else {
                // Passes the current dispatcher to the builder when one exists; otherwise the
                // builder starts empty.
                LogDispatcher.Builder builder = logger.dispatcher == null ?
                        new LogDispatcher.Builder() : new LogDispatcher.Builder(logger.dispatcher);
                logger.dispatcher = builder
                        .level(config.level)
                        .url(config.url)
                        .source(config.source)
                        .interval(config.interval)
                        .handler(new ContextLogHandler(context))
                        .build();
            }
        } finally {
            logger.lock.writeLock().unlock();
        }
    }

    /**
     * The read lock covers both the null check and the log call, so configure cannot replace or
     * clear the dispatcher in between; with no dispatcher the message is dropped.
     */
    private void dispatch(LogLevel level, String message, Throwable throwable, String... info) {
        lock.readLock().lock();
        try {
            if (dispatcher != null) {
                dispatcher.log(level, message, throwable, info);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * PRIVATE messages never go to Logcat here; they reach only the dispatcher, if one is set.
     */
    public static void logPrivate(String message, String... info) {
        Logger logger = InstanceHolder.instance;

        logger.dispatch(LogLevel.PRIVATE, message, null, info);
    }

    @Keep
    public static void debug(String message, Throwable t) {
        Logger logger = InstanceHolder.instance;

        logger.settings.printDebug(message);
        // The throwable is not passed as such; its stack trace string goes into info after an
        // "exception" key.
        logger.dispatch(LogLevel.DEBUG, message, null, "exception", Log.getStackTraceString(t));
    }

    @Keep
    public static void debug(String message, String... info) {
        Logger logger = InstanceHolder.instance;

        logger.settings.printDebug(message);
        logger.dispatch(LogLevel.DEBUG, message, null, info);
    }

    @Keep
    public static void error(String message) {
        // Resolves to the varargs error overload with a null throwable and empty info.
        error(message, null);
    }

    @Keep
    public static void error(String message, Throwable t, String... info) {
        Logger logger = InstanceHolder.instance;

        LoggerSettings settings = logger.settings;
        // Prints when ERROR's ordinal is at least the settings level's ordinal. With debug mode
        // off the level is ERROR, so the ordinals are equal and errors print. The tag's system log
        // property can also enable printing.
        if (LogLevel.ERROR.ordinal() >= settings.level.ordinal() || Log.isLoggable("Privito_SDK", Log.ERROR)) {
            Log.e("Privito_SDK", message, t);
        }
        logger.dispatch(LogLevel.ERROR, message, t, info);
    }

    @Keep
    public static void info(String message, String... info) {
        Logger logger = InstanceHolder.instance;

        LoggerSettings settings = logger.settings;
        // Uses the same ordinal test as error; whether info prints with the level at ERROR or
        // DEBUG depends on LogLevel's declaration order.
        if (LogLevel.INFO.ordinal() >= settings.level.ordinal() || Log.isLoggable("Privito_SDK", Log.INFO)) {
            Log.i("Privito_SDK", message);
        }
        logger.dispatch(LogLevel.INFO, message, null, info);
    }

    @Keep
    public static boolean isDebugMode() {
        Logger logger = InstanceHolder.instance;
        // Tests equality, so any level other than DEBUG reads as off.
        return logger.settings.level == LogLevel.DEBUG;
    }

    @Keep
    public static void setDebugMode(boolean enabled) {
        Logger logger = InstanceHolder.instance;
        // Only DEBUG or ERROR is ever assigned here.
        logger.settings.level = enabled ? LogLevel.DEBUG : LogLevel.ERROR;
    }

    @Keep
    public static void verbose(String message, String... info) {
        Logger logger = InstanceHolder.instance;

        LoggerSettings settings = logger.settings;
        if (LogLevel.VERBOSE.ordinal() >= settings.level.ordinal() || Log.isLoggable("Privito_SDK", Log.VERBOSE)) {
            Log.v("Privito_SDK", message);
        }
        logger.dispatch(LogLevel.VERBOSE, message, null, info);
    }

    @Keep
    public static void warn(String message, String... info) {
        Logger logger = InstanceHolder.instance;

        LoggerSettings settings = logger.settings;
        if (LogLevel.WARN.ordinal() >= settings.level.ordinal() || Log.isLoggable("Privito_SDK", Log.WARN)) {
            Log.w("Privito_SDK", message);
        }
        logger.dispatch(LogLevel.WARN, message, null, info);
    }

    static {
        // Runs when the Logger class is first initialized, so MRAIDLog and VASTLog forward here
        // only after some Logger member has been touched.
        MRAIDLog.setLogger(new MRAIDLog.Logger() {
            @Override
            public void verbose(String s) {
                Logger.verbose(s);
            }

            @Override
            public void debug(String s) {
                // Calls with one argument resolve to the varargs overloads with empty info.
                Logger.debug(s);
            }

            @Override
            public void info(String s) {
                Logger.info(s);
            }

            @Override
            public void warn(String s) {
                Logger.warn(s);
            }

            @Override
            public void error(String s) {
                Logger.error(s);
            }

            @Override
            public void error(String s, Throwable t) {
                // The throwable reaches both Logcat and the dispatcher through the varargs error
                // overload.
                Logger.error(s, t);
            }
        });
        // VASTLog gets the same forwarding as MRAIDLog above.
        VASTLog.setLogger(new VASTLog.Logger() {
            @Override
            public void verbose(String s) {
                Logger.verbose(s);
            }

            @Override
            public void debug(String s) {
                Logger.debug(s);
            }

            @Override
            public void info(String s) {
                Logger.info(s);
            }

            @Override
            public void warn(String s) {
                Logger.warn(s);
            }

            @Override
            public void error(String s) {
                Logger.error(s);
            }

            @Override
            public void error(String s, Throwable t) {
                Logger.error(s, t);
            }
        });
    }
}
