/*
 * Base for work whose onStart runs on a ThreadPool thread after start, while post delivers
 * Runnables to the main thread through a Handler built on the main Looper.
 */
package com.nornera.android.core.util;

import android.os.Handler;
import android.os.Looper;

public abstract class Operation
{
    private Handler handler;
    private boolean started;
    private boolean stopped;

    protected Operation()
    {
        this.handler = new Handler(Looper.getMainLooper());
    }

    protected Handler getHandler()
    {
        return handler;
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public abstract void onStart();

    protected void onStop()
    {
    }

    protected void post(Runnable runnable)
    {
        handler.post(runnable);
    }

    public final void start()
    {
        started = true;
        ThreadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                onStart();
            }
        });
    }

    /**
     * Only sets the flag and calls onStop on the caller's thread; it does not interrupt an onStart
     * already running, which can poll isStopped.
     */
    public final void stop()
    {
        stopped = true;
        onStop();
    }
}
