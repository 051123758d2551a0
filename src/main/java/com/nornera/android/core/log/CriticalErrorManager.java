/*
 * Collects SDK errors and queues them as upload events through a DataController that has its own
 * SQLite store. One shared manager lives in an AtomicReference: init stores it with a given
 * config, getInstance creates it with defaults if it is absent, and reset clears it. notifyError
 * logs on the caller's thread. Then, on a background thread, it checks the module, the manager and
 * the environment before reportError builds the event map and adds it to the controller on a pool
 * thread. start schedules a delayed task that turns on the controller's transmission interval, and
 * params set through addExtraParam are merged into every event.
 */
package com.nornera.android.core.log;

import android.content.Context;

import com.nornera.android.core.Environment;
import com.nornera.android.core.Module;
import com.nornera.android.core.annotations.AccessedByTests;
import com.nornera.android.core.communication.APIConstants;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.config.DataControllerConfig;
import com.nornera.android.core.data.local.database.DatabaseStorage;
import com.nornera.android.core.data.local.database.LazyCloseSQLiteOpenHelper;
import com.nornera.android.core.data.remote.DataController;
import com.nornera.android.core.data.remote.DataRequestor;
import com.nornera.android.core.data.remote.JSONProcessor;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.profile.Device;
import com.nornera.android.core.util.SaltedDelayedTask;
import com.nornera.android.core.util.ThreadPool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

public class CriticalErrorManager implements Thread.UncaughtExceptionHandler
{

    private static final String TAG = Logger.makeTag(CriticalErrorManager.class);

    /**
     * The pattern ends in a literal 'Z', so the static block sets the zone to UTC; without it,
     * local device time would be printed with a Z suffix.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    static
    {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Static and final, so it is shared by every manager and survives reset; it is handed to each
     * DataRequestor.
     */
    @AccessedByTests
    private static final ErrorHandlerManager errorHandler = new ErrorHandlerManager();

    /**
     * compareAndSet in init and getInstance keeps whichever manager is stored first, so when two
     * threads race, the loser's newly built manager is dropped and both get the same one.
     */
    @AccessedByTests
    private static AtomicReference<CriticalErrorManager> instance = new AtomicReference<CriticalErrorManager>();

    /**
     * buildErrorEvent adds these last, so a key here replaces a built-in field of the same name;
     * putting "tag", for example, overrides the sanitized error tag.
     */
    private final Map<String, Serializable> extraParams;

    private Context appContext;

    @AccessedByTests
    private DataController dataController;

    @AccessedByTests
    private SaltedDelayedTask delayedTask;

    /**
     * The config, or a default when it is null, gets the critical-error service and bounds the
     * database store by its row and memory limits. This manager is the uncaught-exception handler
     * of both the database helper and the controller, so their failures reach uncaughtException.
     */
    private CriticalErrorManager(Context context, DataControllerConfig config)
    {
        appContext = context.getApplicationContext();

        extraParams = new HashMap<String, Serializable>();

        if (config == null)
        {
            config = new DataControllerConfig();
        }

        // This sets the service on the same config object the caller passed to init.
        config.setService(APIConstants.criticalErrorM());

        LazyCloseSQLiteOpenHelper helper = new LazyCloseSQLiteOpenHelper(context, "NorneRaCriticalError", null, 1, this);
        DatabaseStorage storage = new DatabaseStorage(helper, config.getMaxDatabaseRows(), config.getMaxMemorySize());

        DataRequestor requestor = new DataRequestor(context, errorHandler);

        JSONProcessor processor = new JSONProcessor();

        dataController = new DataController.Builder()
                .setContext(context)
                .setDataControllerConfig(config)
                .setStorage(storage)
                .setProcessor(processor)
                .setRequestor(requestor)
                .setId("NorneRaCriticalErrorLogs")
                .setUncaughtExceptionHandler(this)
                .build();
    }

    /**
     * Fields are put in order, then device info, then extraParams, so later puts win on key
     * clashes; each call returns a new map.
     */
    private Map<String, Serializable> buildErrorEvent(String errorTag, Module module, String errorMessage, String errorStack)
    {
        Map<String, Serializable> event = new HashMap<String, Serializable>();
        event.put("type", "sdk_error_log");
        event.put("app_package_name", appContext.getPackageName());
        event.put("sdk_code_version", 30007);
        event.put("sdt", DATE_FORMAT.format(new Date(System.currentTimeMillis())));
        // Spaces and tabs become underscores, e.g. "db write\tfail" becomes "db_write_fail"; a
        // null errorTag throws here, and reportError's catch sends that to the listener.
        event.put("tag", errorTag.replace(' ', '_').replace('\t', '_'));
        event.put("error_msg", errorMessage);
        event.put("stacktrace", errorStack);
        event.put("module", String.valueOf(module));
        event.put("sender_name", "Android-API");
        addDeviceInfo(event);

        event.putAll(extraParams);

        return event;
    }

    /**
     * Runs on a ThreadPool thread so building and storing the event stays off the caller. A
     * disabled ERROR_UPLOAD module or any Throwable reaches the listener as onRequestFailed, when
     * a listener is given.
     */
    private void reportError(final String errorTag, final Throwable error, final Module module, final boolean wifiOnly, final RequestListener<byte[]> listener)
    {
        ThreadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (Environment.CoreModulesManager.ERROR_UPLOAD.isValid())
                    {
                        Map<String, Serializable> event = buildErrorEvent(errorTag, module,
                                NorneRaException.getFormattedMessage(error),
                                stackTraceToString(error));

                        dataController.addEvent(0, event, wifiOnly, listener);
                    }
                    else
                    {
                        if (listener != null)
                        {
                            listener.onRequestFailed(new NorneRaException("Invalid ERROR_UPLOAD module"));
                        }
                    }
                }
                catch (Throwable error)
                {

                    // Catching Throwable keeps a failure while reporting an error from escaping
                    // the pool thread.
                    if (listener != null)
                    {
                        listener.onRequestFailed(new NorneRaException("Critical Error insertion has failed", error));
                    }
                }

            }
        });
    }

    /**
     * The identifier lookups take the application context stored by the constructor.
     */
    private void addDeviceInfo(Map<String, Serializable> event)
    {
        event.put("os", "android");
        event.put("os_version", String.valueOf(Device.ANDROID_VERSION_CODE));
        event.put("device_model", Device.MODEL);
        event.put("device_manufacturer", Device.MANUFACTURER);
        event.put("mad_id", Device.getAdOrDeviceId(appContext));
        event.put("google_aid", Device.getGoogleAdvertisingId(appContext));
        event.put("ilm_id", Device.getDeviceId(appContext));
    }

    /**
     * Goes through getInstance, so it creates the manager with a default config if init has not
     * run; a later init then has no effect.
     */
    public static void addExtraParam(Context context, String key, Serializable value)
    {
        getInstance(context).extraParams.put(key, value);
    }

    /**
     * Captures the whole printStackTrace text, including any causes, as one string.
     */
    private static String stackTraceToString(Throwable throwable)
    {
        StringWriter errors = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    public static Serializable getExtraParamValue(Context context, String key)
    {
        return getInstance(context).extraParams.get(key);
    }

    /**
     * Creates the manager with a null config, which the constructor replaces with a default
     * DataControllerConfig.
     */
    public static CriticalErrorManager getInstance(Context context)
    {
        CriticalErrorManager criticalErrorManager = instance.get();
        if (criticalErrorManager == null)
        {
            instance.compareAndSet(null, new CriticalErrorManager(context, null));
            criticalErrorManager = instance.get();
        }
        return criticalErrorManager;
    }

    /**
     * Only acts when no manager exists, so it must run before getInstance, addExtraParam,
     * getExtraParamValue or start for the given config to be used.
     */
    public static void init(Context context, DataControllerConfig dataControllerConfig)
    {
        if (instance.get() == null)
        {
            instance.compareAndSet(null, new CriticalErrorManager(context, dataControllerConfig));
        }
    }

    /**
     * Defaults wifiOnly to true and passes no listener.
     */
    public static void notifyError(final String errorTag,
                                   final Throwable error,
                                   final Module module)
    {
        notifyError(errorTag, error, module, true, null);
    }

    public static void notifyError(final String errorTag,
                                   final Throwable error,
                                   final Module module,
                                   final boolean wifiOnly)
    {
        notifyError(errorTag, error, module, wifiOnly, null);
    }

    /**
     * Unlike getInstance, this never creates the manager; without a prior init or getInstance the
     * error is only logged and the listener is told it was not stored.
     */
    public static void notifyError(final String errorTag,
                                   final Throwable error,
                                   final Module module,
                                   final boolean wifiOnly,
                                   final RequestListener<byte[]> listener)
    {
        // Logging happens at once on the caller's thread, before any check, so the error reaches
        // the log even when nothing is uploaded.
        Logger.logCriticalError(errorTag, error);

        ThreadPool.executeInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // Reporting goes ahead only when module.isValidAndInvalidate() returns true;
                // otherwise the listener gets "Invalid module".
                if (module.isValidAndInvalidate())
                {
                    try
                    {
                        module.setInvalid();

                        CriticalErrorManager manager = instance.get();
                        if (manager == null)
                        {
                            if (listener != null)
                            {
                                listener.onRequestFailed(new NorneRaException("CriticalErrorManager not initialized before trying to notify a error. The error won't be stored"));
                            }
                        }
                        else
                        {
                            // Events are queued only when isProductionEnvironment() is true;
                            // otherwise the listener gets a failure instead.
                            if (Environment.isProductionEnvironment())
                            {
                                manager.reportError(errorTag, error, module, wifiOnly, listener);
                            }
                            else
                            {
                                if (listener != null)
                                {
                                    listener.onRequestFailed(new NorneRaException("Environment state may be Production."));
                                }
                            }
                        }
                    }
                    catch (Throwable assertionError)
                    {
                        if (listener != null)
                        {
                            listener.onRequestFailed(new NorneRaException("Notify error has failed", assertionError));
                        }
                    }

                }
                else
                {
                    if (listener != null)
                    {
                        listener.onRequestFailed(new NorneRaException("Invalid module"));
                    }
                }
            }
        });

    }

    /**
     * start is synchronized on the same class, so it cannot install a task while this runs. The
     * current task is invalidated, or waited for if it is running, before the reference is
     * cleared, and the next getInstance builds a new manager.
     */
    public static synchronized void reset()
    {
        CriticalErrorManager errorManager = instance.get();
        if (errorManager != null)
        {
            if (errorManager.delayedTask != null)
            {
                errorManager.delayedTask.invalidateOrWaitIfRunning();
                errorManager.delayedTask = null;
            }
            instance.set(null);
        }

    }

    /**
     * A previous task is invalidated before the new one is made, so repeated calls leave only the
     * newest one pending; every error, here and inside the task, is swallowed.
     */
    public static synchronized void start(final Context context)
    {
        try
        {
            final CriticalErrorManager manager = getInstance(context);

            if (manager.delayedTask != null)
            {
                manager.delayedTask.invalidate();
            }

            manager.delayedTask = new SaltedDelayedTask()
            {

                @Override
                protected void runDelayed()
                {
                    try
                    {
                        // Checked when the task fires rather than when start is called, so a
                        // module disabled in the meantime keeps transmissions off.
                        if (Environment.CoreModulesManager.ERROR_UPLOAD.isValid())
                        {
                            manager.dataController.enableTransmissionsInterval(true);
                        }
                    }
                    catch (Throwable error)
                    {
                        // do nothing
                    }
                }

                @Override
                protected void onError(Throwable error)
                {

                }
            };

            manager.delayedTask.start(TAG);
        }
        catch (Throwable error)
        {
            // do nothing
        }
    }

    /**
     * Reached for failures in the database helper and data controller built in the constructor; it
     * only calls isValidAndInvalidate on ERROR_UPLOAD and ignores the result.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        Environment.CoreModulesManager.ERROR_UPLOAD.isValidAndInvalidate();
    }

}
