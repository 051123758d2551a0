package com.braneria.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;

/**
 * Lazily created process-wide instance that reports the active network as OFFLINE, CELLULAR or
 * WIFI through ConnectivityManager. The three boolean methods are exposed to JavaScript and query
 * the system on every call, so their answers track connectivity changes.
 */
public final class NetworkStatus {
    private static NetworkStatus instance;
    private Context context;

    private NetworkStatus() { }
    
    private NetworkStatus(Context context) {
    	this.context = context;
    }
    
    private NetworkStatus$ConnectionStatus getConnectionStatus() {
    	final ConnectivityManager connectivityManager = ((ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE));
    	final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	// OFFLINE stays the answer when there is no active network or it is not connected.
    	NetworkStatus$ConnectionStatus connectionStatus = NetworkStatus$ConnectionStatus.OFFLINE;
    	if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
    		// any connected network other than mobile is reported as WIFI
    		connectionStatus = (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) ?
    				NetworkStatus$ConnectionStatus.CELLULAR :
    					NetworkStatus$ConnectionStatus.WIFI;
    	}
    	return connectionStatus;
    }
    
    /**
     * Synchronized so concurrent first calls create one instance; the context from that first call
     * is kept, and later ones are ignored.
     */
    public static synchronized NetworkStatus getInstance(Context context){
		if(instance == null)
			instance = new NetworkStatus(context);
		return instance;
	}
    
    @JavascriptInterface
    public final boolean isCellular() { return getConnectionStatus() == NetworkStatus$ConnectionStatus.CELLULAR; }

    @JavascriptInterface
    public final boolean isWifi() { return getConnectionStatus() == NetworkStatus$ConnectionStatus.WIFI; }

    @JavascriptInterface
    public final boolean isConnected() { return getConnectionStatus() != NetworkStatus$ConnectionStatus.OFFLINE; }
}
