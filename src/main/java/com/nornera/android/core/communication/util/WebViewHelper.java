/*
 * Finds the default WebView user-agent string once and keeps it in a static field for later calls,
 * the method being synchronized so concurrent callers wait for the first result. From API 17 it
 * asks WebSettings directly. Older devices try a non-public WebSettings constructor through
 * reflection, and if that throws, a WebView is created on the main thread while the calling thread
 * waits for it.
 */
package com.nornera.android.core.communication.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nornera.android.core.util.Holder;
import com.nornera.android.core.util.ThreadPool;

import java.lang.reflect.Constructor;

public final class WebViewHelper
{
    private static String userAgent;

    private WebViewHelper()
    {
    }

    public static synchronized String getDefaultUserAgentString(final Context context)
    {
        if (userAgent == null)
        {
            // WebSettings.getDefaultUserAgent exists only from API 17, so the call sits in a
            // nested class that older devices never reach.
            if (Build.VERSION.SDK_INT >= 17)
            {
                userAgent = Api17.getDefaultUserAgent(context);
            } else
            {
                try
                {
                    // Reflection on a non-public constructor; a missing constructor, refused
                    // access or failed construction all land in the catch below.
                    Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                    constructor.setAccessible(true);
                    try
                    {
                        WebSettings settings = constructor.newInstance(context, null);
                        userAgent = settings.getUserAgentString();
                    } finally
                    {
                        // Access is switched back off whether or not construction succeeded.
                        constructor.setAccessible(false);
                    }
                } catch (Exception e)
                {
                    // Fall back to creating a WebView on the main thread and wait for it
                    final Holder<Boolean> holder = new Holder<>(true);
                    // The holder starts true; the main-thread task stores the user agent, then
                    // sets the flag false and notifies under the holder's lock.
                    ThreadPool.executeInMain(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            userAgent = new WebView(context).getSettings().getUserAgentString();
                            synchronized (holder)
                            {
                                holder.set(false);
                                holder.notifyAll();
                            }
                        }
                    });
                    synchronized (holder)
                    {
                        // The flag is re-checked after each wake-up, so a spurious wake-up or a
                        // swallowed interrupt just waits again.
                        while (holder.get())
                        {
                            try
                            {
                                holder.wait();
                            } catch (InterruptedException e1)
                            {
                            }
                        }
                    }
                }
            }
        }

        return userAgent;
    }

    /**
     * Reached only through the API-17 branch, so the newer API reference is never used on older
     * devices.
     */
    @TargetApi(17)
    static class Api17
    {
        static String getDefaultUserAgent(Context context)
        {
            return WebSettings.getDefaultUserAgent(context);
        }
    }
}
