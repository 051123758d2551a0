/*
 * Schedules itself on ThreadPool after a random delay and then runs runDelayed, passing any
 * Throwable to onError. As an InvalidatableRunnable it can still be cancelled before the delay
 * ends.
 */
package com.nornera.android.core.util;

import android.util.Log;

import com.nornera.android.core.Environment;
import com.nornera.android.core.log.Logger;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SaltedDelayedTask extends InvalidatableRunnable
{

    static final String TAG = Logger.makeTag(SaltedDelayedTask.class);

    /**
     * Shared by all tasks and read once on each start call.
     */
    private static AtomicBoolean debugEnabled = new AtomicBoolean(false);

    protected SaltedDelayedTask(){

    }

    public static void setDebugEnabled(boolean isDebugEnabled){
        debugEnabled.set(isDebugEnabled);
    }

    @Override
    public void invalidatableRun(){
        try
        {
            runDelayed();
        }
        catch (Throwable th)
        {
            onError(th);
        }
    }

    protected abstract void runDelayed();

    protected abstract void onError(Throwable th);

    public void start(String taskTag){
        int intervalInSeconds;

        // nextInt(n + 1) includes n, so debug delays are 2 to 4 seconds and production delays 20
        // to 30 seconds.
        if(debugEnabled.get()) {
            //debug
            intervalInSeconds = 2 + new Random().nextInt(2+1);
        } else {
            //production
            intervalInSeconds = 20 + new Random().nextInt(10+1);
        }

        if(Environment.isCommunicationDebug()){
            Log.i(TAG, "Scheduling task "+taskTag+" in "+intervalInSeconds+" seconds");
        }

        ThreadPool.executeAt(this, intervalInSeconds, TimeUnit.SECONDS);
    }
}
