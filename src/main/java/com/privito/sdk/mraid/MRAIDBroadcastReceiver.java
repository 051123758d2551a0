/*
 * Relays interstitial show, hide and click events between components over the app-local broadcast
 * bus. Static send methods post an Intent carrying one of three action strings. Each receiver
 * instance registers itself for those same three actions when it is constructed, and onReceive
 * maps each action to a Listener callback. Registration lasts until unregister() is called, so the
 * owner must call it once it no longer needs events.
 */
package com.privito.sdk.mraid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Suppresses the manifest-registration lint check, because the receiver registers itself at
 * runtime through LocalBroadcastManager.
 */
@SuppressLint("Registered")
public class MRAIDBroadcastReceiver extends BroadcastReceiver {

    /**
     * Not final because unregister() clears it; null marks a receiver that is no longer
     * registered.
     */
    private Context context;
    private final Listener listener;

    public MRAIDBroadcastReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.privito.action.interstitial.show");
        filter.addAction("com.privito.action.interstitial.hide");
        filter.addAction("com.privito.action.interstitial.click");
        // Registering inside the constructor means a receiver delivers events as soon as it is
        // built, with no separate start call.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    static void sendShowBroadcast(Context context) {
        sendBroadcast(context, "com.privito.action.interstitial.show");
    }

    private static void sendBroadcast(Context context, String action) {
        final Intent intent = new Intent(action);
        // Sends go through the application context, so the caller's context is not tied to the
        // broadcast.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    static void sendHideBroadcast(Context context) {
        sendBroadcast(context, "com.privito.action.interstitial.hide");
    }

    static void sendClickBroadcast(Context context) {
        sendBroadcast(context, "com.privito.action.interstitial.click");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener every event is ignored; actions other than the three registered
        // ones are also ignored.
        if (listener != null) {
            final String action = intent.getAction();
            if ("com.privito.action.interstitial.show".equals(action)) {
                listener.mraidInterstitialShow();
            } else if ("com.privito.action.interstitial.hide".equals(action)) {
                listener.mraidInterstitialHide();
            } else if ("com.privito.action.interstitial.click".equals(action)) {
                listener.mraidInterstitialClick();
            }
        }
    }

    /**
     * Use this method in onDestroy({@link android.app.Activity} or {@link android.app.Fragment}) methods, to avoid memory leak
     */
    public void unregister() {
        // The null check makes repeated calls harmless, and clearing the field stops the receiver
        // from holding the context after it is unregistered.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            context = null;
        }
    }

    public interface Listener {

        void mraidInterstitialShow();

        void mraidInterstitialHide();

        void mraidInterstitialClick();
    }
}
