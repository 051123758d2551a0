/*
 * Calls onOperationsFinished once the number of finishOperation calls reaches the amount given to
 * setAmountOfOperations, which has to be called first.
 */
package com.nornera.android.core.util;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class OperationsCounter
{
    private AtomicInteger counter;

    protected OperationsCounter()
    {
    }

    public void finishOperation()
    {
        if (this.counter.decrementAndGet() == 0)
        {
            onOperationsFinished();
        }
    }

    protected abstract void onOperationsFinished();

    public void setAmountOfOperations(int amount)
    {
        this.counter = new AtomicInteger(amount);
    }
}
