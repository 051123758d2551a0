/*
 * Wraps a task that can be cancelled before it starts and carries a creation timestamp from
 * elapsedRealtime. run marks the task running unless it is invalidated, then takes the shared
 * ReentrantLock before calling invalidatableRun. invalidateOrWaitIfRunning takes the same lock, so
 * it blocks while the task body executes, and it only invalidates a task that has neither started
 * nor finished.
 */
package com.nornera.android.core.util;

import android.os.SystemClock;

import java.util.concurrent.locks.ReentrantLock;

public abstract class InvalidatableRunnable implements Runnable
{
    private long timestamp;
    private boolean running;
    private boolean invalidated;
    private boolean finished;
    private ReentrantLock lock;

    protected InvalidatableRunnable()
    {
        this.timestamp = SystemClock.elapsedRealtime();
        this.lock = new ReentrantLock();
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    public abstract void invalidatableRun();

    public synchronized void invalidate()
    {
        this.invalidated = true;
    }

    /**
     * If run set running before this method takes the lock, the task is not invalidated, and run
     * goes ahead once the lock is released.
     */
    public void invalidateOrWaitIfRunning()
    {
        try
        {
            lock.lock();
            synchronized (this)
            {
                if (!running && !finished)
                {
                    this.invalidated = true;
                }
            }
        }
        finally
        {
            if (lock.isHeldByCurrentThread())
            {
                lock.unlock();
            }
        }
    }

    public boolean isFinished()
    {
        return this.finished;
    }

    public boolean isRunning()
    {
        return this.running;
    }

    @Override
    public void run()
    {
        try
        {

            synchronized (this)
            {
                if (!invalidated)
                {
                    running = true;
                }
            }

            //Wait for invalidateOrWaitIfRunning unlock
            lock.lock();

            // A task invalidated before run began leaves running false, so it skips the body but
            // is still marked finished.
            if (running)
            {
                invalidatableRun();
            }

            synchronized (this)
            {
                running = false;
                finished = true;
            }
        }
        finally
        {
            if (lock.isHeldByCurrentThread())
            {
                lock.unlock();
            }
        }
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
}
