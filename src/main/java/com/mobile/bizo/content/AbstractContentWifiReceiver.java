package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This is BroadcastReceiver for connecting to WiFi or 3G and firing net downloads (if needed).<br/><br/>
 * If using {@link ContentHelper}, next steps are independent and don't require any include of code in existing activity class:
 * <li>Create class that extends {@link AbstractContentWifiReceiver}</li>
 * <li>Make method {@link #getContentHelper(Context)} return {@link ContentHelper} instance (eg. with static variable)</li>
 * <li>Register receiver in manifest file for {@link ConnectivityManager#CONNECTIVITY_ACTION}</li>
 */
abstract public class AbstractContentWifiReceiver extends BroadcastReceiver {
  
    @Override
    public void onReceive(Context context, Intent i) {
    	// The extra can be missing, and connectivity broadcasts also fire on disconnect.
    	NetworkInfo netInfo = (NetworkInfo)i.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // Only a connected network triggers a request. The helper is looked up only in that case.
        if(netInfo != null && netInfo.isConnected()) {
        	ContentHelper helper = getContentHelper(context);
        	if(helper != null) {
        		helper.requestDownload(context);
        	}
        }
    }
        
    /**
     * Method returning instance of ContentHelper (eg. static variable).
     * 
     * @return ContentHelper instance, or <code>null</code> to skip downloading.
     */
    abstract public ContentHelper getContentHelper(Context context);
}
