package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This is BroadcastReceiver for receiving {@link Intent#ACTION_BOOT_COMPLETED} and firing content net downloads (if needed).<br/><br/>
 * If using {@link ContentHelper}, next steps are independent and don't require any include of code in existing activity class:
 * <li>Create class that extends {@link AbstractContentBootReceiver}</li>
 * <li>Make method {@link #getContentHelper(Context)} return {@link ContentHelper} instance (eg. with static variable)</li>
 * <li>Register receiver in manifest file for {@link Intent#ACTION_BOOT_COMPLETED}</li>
 */
abstract public class AbstractContentBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        // The subclass picks the helper; returning null skips the download for this boot.
        ContentHelper helper = getContentHelper(context);
        if(helper != null) {
            // This only enqueues work with a short delay. The worker itself checks whether a
            // download is actually due.
            helper.requestDownload(context);
        }
    }
        
    /**
     * Method returning instance of ContentHelper (eg. static variable).
     * 
     * @return ContentHelper instance, or <code>null</code> to skip downloading.
     */
    abstract public ContentHelper getContentHelper(Context context);
}
