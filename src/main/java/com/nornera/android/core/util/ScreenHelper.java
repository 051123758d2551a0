/*
 * Process-wide helper, created lazily by getInstance, for display density, screen size and
 * orientation, and screen on/off state. Density is read once and cached. Adding the first
 * ScreenStateListener registers a BroadcastReceiver for USER_PRESENT and SCREEN_OFF that stores
 * the latest state and notifies listeners on each change. Removing the last listener unregisters
 * it and forgets the stored state, after which isScreenOn asks PowerManager again.
 */
package com.nornera.android.core.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.nornera.android.core.annotations.VisibleForTesting;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.models.Size;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenHelper
{

    private static final String TAG = Logger.makeTag(ScreenHelper.class);

    @VisibleForTesting
    protected CopyOnWriteArraySet<ScreenStateListener> mListeners;

    private static ScreenHelper instance;

    @VisibleForTesting
    BroadcastReceiver receiver;

    @VisibleForTesting
    AtomicBoolean receiverRegistered;

    /**
     * Null means no broadcast seen since registration; the value is true only after USER_PRESENT
     * and false after SCREEN_OFF.
     */
    @VisibleForTesting
    Boolean screenOn;

    private Context context;
    private Float density;

    @VisibleForTesting
    protected ScreenHelper(Context context)
    {
        // Keeping the application context stops the singleton from holding whatever component was
        // passed in, and it is the context the receiver is registered and unregistered with.
        this.context = context.getApplicationContext();
        this.screenOn = null;
        this.density = null;
        this.receiverRegistered = new AtomicBoolean(false);
    }

    private float loadDensity()
    {
        if (density == null)
        {
            DisplayMetrics dm = getDisplayMetrics2(context);
            density = dm.density;
        }

        return density;
    }

    private static DisplayMetrics getDisplayMetrics2(Context context)
    {
        return context.getResources().getDisplayMetrics();
    }

    private void notifyScreenStateChanged(boolean screenOn)
    {
        if (mListeners != null)
        {
            for (ScreenStateListener screenStateListener : mListeners)
            {
                screenStateListener.onScreenStateChanged(screenOn);
            }
        }
    }

    private boolean addListener(ScreenStateListener screenStateListener)
    {
        boolean listenerAdded = false;

        // A non-null listener set means the receiver is already registered, so registration is
        // tried only for the first listener; if it fails, the listener is not added and false is
        // returned.
        boolean receiverRegistered = mListeners != null || registerBroadcastReceiver();
        if (receiverRegistered)
        {
            if (mListeners == null)
            {
                //TODO: Check the concurrent collection
                mListeners = new CopyOnWriteArraySet<ScreenStateListener>();
            }
            // Returns false for a listener that is already in the set.
            listenerAdded = mListeners.add(screenStateListener);
        }

        return listenerAdded;
    }

    public static boolean addScreenStateListener(Context context, ScreenStateListener
            screenStateListener)
    {
        return getInstance(context).addListener(screenStateListener);
    }

    private boolean checkScreenOn()
    {
        boolean screenOn;
        // A cached value exists only while the receiver is registered; otherwise PowerManager is
        // queried on each call, using isScreenOn before API 20 and isInteractive from then on.
        if (this.screenOn != null)
        {
            // get last known value
            screenOn = this.screenOn;
        }
        else
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT < 20)
            {
                screenOn = powerManager.isScreenOn();
            }
            else
            {
                screenOn = powerManager.isInteractive();
            }
        }
        return screenOn;
    }

    private boolean removeListener(ScreenStateListener screenStateListener)
    {
        boolean listenerRemoved = false;
        if (mListeners != null)
        {
            listenerRemoved = mListeners.remove(screenStateListener);
            // When the set becomes empty, the result is that of unregisterReceiver, not of the
            // remove.
            if (mListeners.isEmpty())
            {
                // No more listeners. Release resources.
                mListeners = null;
                return unregisterReceiver();
            }
        }
        return listenerRemoved;
    }

    public static boolean removeScreenStateListener(Context context, ScreenStateListener screenStateListener)
    {
        return getInstance(context).removeListener(screenStateListener);
    }

    private boolean unregisterReceiver()
    {
        boolean receiverUnregistered = true;
        try
        {
            // The compare-and-set stops a second unregister from calling
            // Context.unregisterReceiver again; receiver and the cached state are cleared either
            // way.
            if (this.receiverRegistered.compareAndSet(true, false))
            {
                this.context.unregisterReceiver(this.receiver);
            }

            // Reset other values
            this.receiver = null;
            this.screenOn = null;

        }
        catch (Exception e)
        {
            receiverUnregistered = false;
        }

        return receiverUnregistered;
    }

    public static float getDensity(Context context)
    {
        return getInstance(context).loadDensity();
    }

    public static synchronized ScreenHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ScreenHelper(context);
        }
        return instance;
    }

    public static int getScreenOrientation(Context context)
    {
        return context.getResources().getConfiguration().orientation;
    }

    public static Size getScreenSizeInDp(Context context)
    {
        DisplayMetrics displayMetrics = getDisplayMetrics2(context);

        Size screenSizeInPx = getScreenSizeInPx(context);

        // Divides pixels by density and rounds, so 1080 × 1920 px at density 3.0 gives 360 × 640
        // dp.
        return new Size(
                Math.round(screenSizeInPx.getWidth() / displayMetrics.density),
                Math.round(screenSizeInPx.getHeight() / displayMetrics.density)
        );
    }

    @SuppressLint({"NewApi"})
    public static Size getScreenSizeInPx(Context context)
    {
        int height, width;

        // From API 17 on, the display metrics give the size; older devices call Display's
        // getRawHeight and getRawWidth through reflection and return 0 × 0 if that fails.
        if (Build.VERSION.SDK_INT >= 17)
        {
            DisplayMetrics metrics = getDisplayMetrics2(context);

            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        else
        {
            height = 0;
            width = 0;

            try
            {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                height = (Integer) mGetRawH.invoke(display);
                width = (Integer) mGetRawW.invoke(display);
            }
            catch (Exception e)
            {
            }
        }

        return new Size(width, height);
    }

    @SuppressLint("NewApi")
    public static boolean isScreenOn(Context context)
    {
        return getInstance(context).checkScreenOn();
    }

    @VisibleForTesting
    public static synchronized void reset()
    {
        //TODO:Able to unregister listener directly from here, needs to check

        if (instance != null)
        {
            // Does what unregisterReceiver does, but also drops density, listeners and the
            // singleton, so the next getInstance builds a fresh helper.
            if (instance.receiverRegistered.compareAndSet(true, false))
            {
                instance.context.unregisterReceiver(instance.receiver);
            }

            instance.density = null;
            instance.screenOn = null;
            instance.mListeners = null;
            instance.receiver = null;

            instance = null;
        }
    }

    @VisibleForTesting
    protected boolean registerBroadcastReceiver()
    {

        boolean registerSucceed = true;
        try
        {
            // An existing receiver means registration already happened, so the method returns true
            // without registering twice.
            if (receiver == null)
            {
                receiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        if (intent != null)
                        {
                            // Any action other than USER_PRESENT, which with this filter is
                            // SCREEN_OFF, counts as screen off. Listeners hear only real changes,
                            // so a repeated SCREEN_OFF is ignored.
                            boolean isScreenOn = Intent.ACTION_USER_PRESENT.equals(intent.getAction());
                            if (screenOn == null || screenOn != isScreenOn)
                            {
                                screenOn = isScreenOn;
                                notifyScreenStateChanged(screenOn);
                            }
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);


                if (receiverRegistered.compareAndSet(false, true))
                {
                    context.registerReceiver(receiver, intentFilter);
                }
            }
        }
        catch (Exception e)
        {
            // The flag is cleared on failure, so unregisterReceiver will not try to unregister
            // this receiver.
            registerSucceed = false;
            receiverRegistered.set(false);
        }
        return registerSucceed;
    }

    /**
     * Called on the thread that delivers the broadcast, which for registerReceiver without a
     * Handler is the main thread.
     */
    public interface ScreenStateListener
    {
        public void onScreenStateChanged(boolean on);


    }
}
