/*
 * Runs posted Runnables on its own named HandlerThread. start creates and starts the thread,
 * builds a Handler on its Looper and attaches the optional uncaught-exception handler. Before
 * start, and again after stop, post, postAtFrontOfQueue and postDelayed drop their work without
 * error. stop quits the thread, so a later start builds a fresh thread and handler.
 */
package com.nornera.android.core.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class MessageHandler
{
    private boolean started;
    private final String name;
    private HandlerThread thread;
    private Handler handler;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    public MessageHandler(String name)
    {
        this.name = name;
    }

    public MessageHandler(String name, Thread.UncaughtExceptionHandler uncaughtExceptionHandler)
    {
        this.name = name;
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    public Handler getHandler()
    {
        return handler;
    }

    public Looper getLooper()
    {
        // Needs start to have been called, since handler is null before that.
        return handler.getLooper();
    }

    public void post(Runnable runnable)
    {
        if (this.started)
        {
            this.handler.post(runnable);
        }
    }

    public void postAtFrontOfQueue(Runnable runnable)
    {
        if (this.started)
        {
            this.handler.postAtFrontOfQueue(runnable);
        }
    }

    public void postDelayed(Runnable runnable, long delay, TimeUnit timeUnit)
    {
        if (this.started)
        {
            long milliseconds = delay;
            // Units other than milliseconds are converted, so a delay of 4 in TimeUnit.MINUTES
            // posts after 240000 ms.
            if (timeUnit != TimeUnit.MILLISECONDS)
            {
                milliseconds = timeUnit.toMillis(delay);
            }

            this.handler.postDelayed(runnable, milliseconds);
        }
    }

    public void reset()
    {
        //Reset thread
        this.thread = new HandlerThread(this.thread.getName());

        // Reset handler
        this.handler = null;
    }

    public void start()
    {
        if (!this.started)
        {
            // Start handler thread
            this.thread = new HandlerThread(this.name);
            this.thread.start();

            // Start handler
            this.handler = new Handler(thread.getLooper());

            if (this.uncaughtExceptionHandler != null)
            {
                this.thread.setUncaughtExceptionHandler(this.uncaughtExceptionHandler);
            }

            this.started = true;
        }
    }

    public void stop()
    {
        if (this.started)
        {
            //Set state to stopped
            this.started = false;

            // quit discards messages still queued, including pending delayed posts.
            this.thread.quit();
        }
    }
}
