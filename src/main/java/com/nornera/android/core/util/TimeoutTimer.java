/*
 * Timer that calls a callback once after a timeout and can be paused and resumed with the unused
 * time kept. start schedules this object on ThreadPool's scheduler; run then marks the timer as
 * fired and calls the callback outside the lock. pause cancels the scheduled run and subtracts the
 * elapsed time, and resume calls start again with what remains. All state is guarded by this
 * object's monitor.
 */
package com.nornera.android.core.util;

import android.os.SystemClock;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Timer with callback that supports pause/resume operations
 */
public class TimeoutTimer implements Runnable
{

    private long remainingMillis;
    private Runnable callback;
    private FutureTask<?> scheduledTask;
    private long startTime;

    private boolean running;
    private boolean fired;

    public synchronized boolean isFired()
    {
        return fired;
    }

    /**
     * Under the lock, a true result means the callback has not run and any pending run will now
     * return without calling it.
     */
    public synchronized boolean isNotFiredAndStop()
    {
        final boolean canRun = !fired;
        if (canRun)
        {
            stop();
        }
        return canRun;
    }

    public synchronized boolean isRunning()
    {
        return running;
    }

    /**
     * Allows the timer to be paused
     *
     * @return true if paused, false otherwise
     */
    public synchronized boolean pause()
    {
        boolean result = false;
        if (running)
        {
            running = false;

            // Cancelling without interrupting: if run has already started, it blocks on the lock,
            // then sees running false and returns.
            scheduledTask.cancel(false);

            final long timeElapsed = SystemClock.elapsedRealtime() - startTime;
            // For example, a 5000 ms timer paused after 2000 ms keeps 3000 ms; an overdue timer is
            // clamped to 0.
            remainingMillis = Math.max(0, remainingMillis - timeElapsed);

            result = true;
        }
        return result;
    }

    /**
     * Allows the timer to be reset
     *
     * @return true if reset, false otherwise
     */
    public synchronized boolean reset()
    {
        boolean result = false;
        // Reset is refused while running; clearing fired makes isFired false again.
        if (!running)
        {
            remainingMillis = 0;
            fired = false;
            startTime = 0;
            result = true;
        }
        return result;
    }

    /**
     * Resumes the timer
     *
     * @return true if resumed, false otherwise
     */
    public synchronized boolean resume()
    {
        // Simply start again an already primed timer
        return start(callback, remainingMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run()
    {
        final Runnable firedCallback;
        synchronized (this)
        {
            // A run that arrives after stop or pause does nothing.
            if (running)
            {
                running = false;
                fired = true;
                firedCallback = callback;
            }
            else
            {
                return;
            }
        }

        if (firedCallback != null)
        {
            // Run only outside the synchronized block
            firedCallback.run();
        }
    }

    public synchronized boolean start(Runnable callback, long timeout, TimeUnit timeUnit)
    {

        boolean result = false;
        if (!running)
        {
            // A zero timeout, which is what resume passes after stop, reset or a pause that left
            // no time, leaves the timer idle and returns false.
            if (timeout > 0)
            {
                this.callback = callback;

                running = true;
                fired = false;
                startTime = SystemClock.elapsedRealtime();
                // For example, 2 seconds becomes 2000 ms; startTime is set here so that pause can
                // measure elapsed time.
                remainingMillis = timeUnit != TimeUnit.MILLISECONDS ? timeUnit.toMillis(timeout) : timeout;

                // The timer itself is the scheduled Runnable, so run is called on the scheduler's
                // thread after remainingMillis.
                scheduledTask = (FutureTask<?>) ThreadPool.executeAt(this, remainingMillis, TimeUnit.MILLISECONDS);
                result = true;
            }
        }
        return result;
    }

    public synchronized boolean stop()
    {
        boolean result = false;
        if (running)
        {
            if (scheduledTask != null)
            {
                scheduledTask.cancel(false);
            }
            running = false;
            // Zeroing the remaining time makes a later resume return false; fired is left as it
            // was.
            remainingMillis = 0;
            result = true;
        }
        return result;
    }

}
