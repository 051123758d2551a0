package com.nornera.android.core;

import android.content.Context;

import com.nornera.android.core.util.Validator;

/**
 * Utility class to handle un-managed globals data.
 */
public final class AppContext
{
    public static Context sContext;

    private AppContext() { }

    /**
     * Getter for the application context.
     *
     * @return ApplicationContext
     */
    public static Context get()
    {
        // Throws through Validator if set was never called with a non-null context.
        Validator.notNull(sContext, "Context");
        return sContext;
    }

    /**
     * Stores the application context of the given context.
     */
    public static synchronized void set(Context context)
    {
        if (context != null)
        {
            // Only the application context is kept, so a static reference does not hold onto an
            // activity.
            sContext = context.getApplicationContext();
        }
    }
}
