/*
 * Runs a task once after the deadline set by the latest refresh passes, using a single
 * self-rescheduling check instead of one timer per refresh. Each refresh moves the deadline
 * forward. checkRunnable wakes at most checkInterval apart and reschedules itself for the
 * remaining time, posting the task through the handler or ThreadPool once no time is left. The
 * scheduled flag keeps only one check chain pending, and stop clears the deadline so the next
 * check ends the chain without firing.
 */
package com.nornera.android.core.util;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class ShutdownTimer
{
    private MessageHandler handler;
    private Runnable task;
    private Runnable checkRunnable;

    private long deadline;
    private long checkInterval;

    private boolean scheduled;

    public ShutdownTimer(MessageHandler handler, Runnable task)
    {
        this.handler = handler;
        this.task = task;

        checkRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                checkDeadline();
            }
        };
    }

    private synchronized void checkDeadline()
    {
        long remaining = remainingTime();

        if (deadline != 0)
        {
            if (remaining > 0)
            {
                scheduleCheck(remaining, TimeUnit.MILLISECONDS);
                return;
            }
            else
            {
                deadline = 0;
                fire();
            }
        }
        // Reached after firing or after stop cleared the deadline; resetting scheduled lets the
        // next refresh start a new chain.
        scheduled = false;
    }

    private void scheduleCheck(long delay, TimeUnit timeUnit)
    {
        if (handler != null)
        {
            handler.postDelayed(checkRunnable, delay, timeUnit);
        }
        else
        {
            ThreadPool.executeAt(checkRunnable, delay, timeUnit);
        }
    }

    private void fire()
    {
        if (handler != null)
        {
            handler.post(task);
        }
        else
        {
            ThreadPool.execute(task);
        }
    }

    private long remainingTime()
    {
        // Capping the wait at checkInterval means a refresh that shortens the deadline is still
        // seen at the next check; for example, a 300000 ms timeout checks every 30000 ms.
        return Math.min(deadline - SystemClock.elapsedRealtime(), checkInterval);
    }

    public synchronized void refresh(long timeoutMillis)
    {
        deadline = SystemClock.elapsedRealtime() + timeoutMillis;

        // Check every 10 % of the timeout, but no more often than every 10 seconds
        checkInterval = Math.max(timeoutMillis / 10, 10000);

        // Only a refresh made while idle starts the chain; later refreshes just move the deadline
        // that the pending check will read.
        if (!scheduled)
        {
            scheduled = true;
            checkDeadline();
        }
    }

    public synchronized void stop()
    {
        // The pending check is not cancelled: it sees a zero deadline, skips firing and clears
        // scheduled.
        deadline = 0;
    }

}
