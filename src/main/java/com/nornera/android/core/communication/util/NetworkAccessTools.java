/*
 * Asks the system ConnectivityManager for the active network and reduces its state to yes/no
 * checks, or to a NetworkUnavailableException for callers that need a connection before going on.
 * Every method checks the context with Validator first.
 */
package com.nornera.android.core.communication.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nornera.android.core.communication.exception.NetworkUnavailableException;
import com.nornera.android.core.util.Validator;

/**
 * Class used for checking network access
 */
public final class NetworkAccessTools
{
    
    private NetworkAccessTools(){}
    
    public static NetworkInfo getActiveNetworkInfo(Context context){
        Validator.notNull(context, "Context");
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE));
        // Null when no network is active; the methods below treat null as not connected.
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnectedViaWifi(Context context){
        Validator.notNull(context, "Context");
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // "Connecting" counts as well, so this can return true before the Wi-Fi link carries
        // traffic.
        return (networkInfo != null &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                networkInfo.isConnectedOrConnecting()
        );
    }
    
    /**
     * @return true if the active network is connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context){
        Validator.notNull(context, "Context");
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Any network type qualifies, Wi-Fi or mobile alike.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    
    public static void validateNetworkAvailable(Context context) throws NetworkUnavailableException
    {
        Validator.notNull(context, "Context");
        // Same check as isNetworkAvailable, turned into an exception so callers can stop with a
        // typed error.
        if (!isNetworkAvailable(context))
        {
            throw new NetworkUnavailableException();
        }
    }
}
