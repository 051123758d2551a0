package com.nornera.android.core.config;

import android.content.Context;
import android.os.SystemClock;

import com.nornera.android.core.data.local.SharedPreferencesManager;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.ThreadPool;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;

/**
 * Simple runnable wrapper that has the control logic for rescheduling the task.
 * The reloader launches a Runnable task in a time various execution interval of time to a class that implements
 * {@link ReloaderListener}. The task should be scheduled for every <code>interval</code> milliseconds.
 * For the cyclic execution, in order to be compensated the reloader will persist every time the task runs,
 * registering the current system's clock time.
 */
public class CyclicReloader implements Reloader
{

    // Constants
    private static final String TAG = Logger.makeTag(CyclicReloader.class);

    // Components
    private final Context context;
    private final ReloaderListener listener;
    private final Runnable reloadTask;
    private final String keyPrefix;
    private ScheduledFuture<?> future;

    // Fields
    private long lastRunTime;
    private long interval;

    /**
     * Creates a reloader that encapsulates support for a scheduled periodic task.
     * @param context the application context for preferences management and other permission verifications
     * @param interval the number of milliseconds that must pass before the next execution of the task
     * @param keyPrefix the unique string that identifies the reloader in order to be able to track separately the timestamp
     *                  of the last execution this class.
     * @param listener a {@link ReloaderListener} object that should receive notifications for the events of the task,
     *                 for exemple, reloading or errors.
     */
    public CyclicReloader(Context context, long interval, String keyPrefix, ReloaderListener listener)
    {
        this.context = context;
        this.keyPrefix = keyPrefix;
        this.listener = listener;
        // A stored time of 0, or no stored time, means no previous run; start then waits a full
        // interval.
        this.lastRunTime = getPreferences().getLong(getTimestampKey(), 0);
        this.interval = interval;

        reloadTask = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Persist the execution time and notify the listeners
                    lastRunTime = SystemClock.elapsedRealtime();
                    // The elapsed-realtime clock restarts at boot, so a time saved before a reboot
                    // can be larger than the current clock; start treats that negative delta as no
                    // usable history.
                    getPreferences().put(getTimestampKey(), lastRunTime).commit();

                    if (listener != null)
                    {
                        listener.onTimeToReload();
                    }
                }
                catch (Throwable t)
                {
                    // Unlike the reload call above, this is not null-checked, so a null listener
                    // turns an error into a NullPointerException on the scheduler thread.
                    listener.onError(t);
                }
            }
        };
    }

    private String getTimestampKey()
    {
        // Every reloader writes into the same preferences entry; the prefix keeps their timestamps
        // apart.
        return keyPrefix + "LAST_UPDATE_TIMESTAMP";
    }

    /**
     * Returns an {@link SharedPreferencesManager.Entry} object that can be used to persist settings created in this class,
     * to a preference XML file.
     * @return a {@link SharedPreferencesManager.Entry} associated with the name of this class and the current SDK
     * preference file. If the file doesn't exists, this entry will be created, otherwise it will be read from
     * disk and loaded with his values.
     */
    private SharedPreferencesManager.Entry getPreferences()
    {
        return SharedPreferencesManager.getInstance(context).getEntry("com.nornera.android.core.config.CyclicReloader");
    }

    @Override
    public void changeInterval(long newInterval)
    {
        // Only worry if the interval is changing
        if (interval != newInterval)
        {
            // Set the new interval
            interval = newInterval;

            // Finish the future task
            if (future != null)
            {
                // A running task is not interrupted on an interval change; only future runs are
                // cancelled before rescheduling.
                future.cancel(false);
            }

            // Reschedule with the new interval
            start();
        }
    }

    @Override
    public void finish()
    {
        if (future != null)
        {
            // Interrupts a task that is running now, unlike changeInterval. The future is kept, so
            // a later start replaces it.
            future.cancel(true);
        }
    }

    @Override
    public void start()
    {
        // Always is necessary to start with a initial delay
        long initialDelay = interval;

        // Get the time that has passed between the new execution and the last one
        long delta = SystemClock.elapsedRealtime() - lastRunTime;

        // If the delta is negative or there was no previous run, wait a full interval
        boolean forceEnd = (delta < 0) || (lastRunTime == 0);
        if (!forceEnd)
        {
            // If the delta found is bigger than the expected interval time then the task runs almost immediately.
            initialDelay = delta;
        }

        try
        {
            // The first delay is what remains of the interval, at least 1 ms. Example: interval
            // 1000, last run 300 ms ago gives 700; last run 5000 ms ago gives 1, so it runs almost
            // at once. With no history the delay is interval minus interval, clamped to 1, so the
            // task runs right away.
            future = ThreadPool.executeAtFixedRate(reloadTask, Math.max(1, interval - initialDelay), interval);
        }
        catch(RejectedExecutionException e)
        {
            // A rejected schedule leaves future unchanged, so a later finish may cancel an older
            // task.
            if(listener != null)
            {
                listener.onError(e);
            }
        }
    }

}
