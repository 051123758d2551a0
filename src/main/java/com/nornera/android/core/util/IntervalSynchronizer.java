package com.nornera.android.core.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interval synchronizer.
 *
 * <p>It allows a particular task to be executed in a given interval, even if multiple threads/actions competes for its execution.
 * The interval start counting since the moment that the lock of the synchronizer is released.</p>
 *
 */
public final class IntervalSynchronizer
{

    private long interval;
    private long lastUnlockTime;
    private AtomicBoolean locked;

    /**
     * Constructor for a {@link IntervalSynchronizer}.
     *
     * @param interval time in milliseconds in which the lock should still be valid.
     */
    public IntervalSynchronizer(long interval)
    {
        this.interval = interval;
        this.locked = new AtomicBoolean(false);
    }

    /**
     * Reset this instance.
     */
    public final void reset()
    {
        this.locked.set(false);
        this.lastUnlockTime = 0;
    }

    /**
     * Try to lock this instance.
     *
     * @return True if the lock was initialized, false otherwise.
     */
    public final boolean tryLock()
    {
        // The compare-and-set lets only one thread get past here. The interval check runs only for
        // that winner.
        if (this.locked.compareAndSet(false, true))
        {
            // The interval is measured from the last unlock; after reset the last unlock time is
            // 0, so the first try always passes when the interval is shorter than the clock value.
            if ((System.currentTimeMillis() - this.lastUnlockTime) > this.interval)
            {
                return true;
            }
            // Interval not elapsed yet: release the lock again
            this.locked.set(false);
        }
        return false;
    }

    /**
     * Unlock this instance.
     */
    public final void unlock()
    {
        this.locked.set(false);
        // The unlock time is written after the flag is cleared, so a concurrent tryLock may
        // briefly compare against the previous unlock time.
        this.lastUnlockTime = System.currentTimeMillis();
    }
}
