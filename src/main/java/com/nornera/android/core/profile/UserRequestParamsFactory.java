/*
 * Builds a UserRequestParams, or a caller-chosen subclass, by creating it through its public
 * no-argument constructor and then running a fixed chain of setters. The setters write the
 * protected fields directly. The values come from the JVM clock and time zone, the Context, the
 * Device helpers, TelephonyManager and the active network. Any failure along the way, from
 * creating the object or from any setter, makes the whole call return null rather than a partly
 * filled object.
 */
package com.nornera.android.core.profile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.nornera.android.core.communication.util.NetworkAccessTools;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.ScreenHelper;
import com.nornera.android.core.util.TimeUtils;

import java.util.TimeZone;

public class UserRequestParamsFactory<T extends UserRequestParams>
{

    private static final String TAG = Logger.makeTag(UserRequestParamsFactory.class);
    /**
     * Concrete type to instantiate; it must be public and have a public no-argument constructor,
     * or getConstructor throws and getUserRequestParams returns null.
     */
    private Class<T> paramsClass;

    public UserRequestParamsFactory(Class<T> paramsClass)
    {
        this.paramsClass = paramsClass;
    }

    private void setTimezone(T params)
    {
        params.mTimezone = TimeZone.getDefault().getID();
    }

    /**
     * Each setter is independent of the others, so the order mainly decides which setters have
     * already run when one of them throws; after a throw the whole object is discarded.
     */
    private void populateParams(T params, Context context)
    {
        setTimezone(params);
        setTimestamp(params);
        setHour(params);
        setPackageName(params, context);
        setSdkVersion(params);
        setOsInfo(params);
        setDeviceInfo(params, context);
        setAdInfo(params, context);
        setSimInfo(params, context);
        setConnectionInfo(params, context);
    }

    private void setTimestamp(T params)
    {
        // Epoch milliseconds; mHour is read separately afterwards, so the two can straddle an hour
        // boundary.
        params.mTimestamp = System.currentTimeMillis();
    }

    private void setPackageName(T params, Context context)
    {
        params.mPackageName = context.getPackageName();
    }

    private void setHour(T params)
    {
        params.mHour = TimeUtils.getCurrentHour();
    }

    private void setDeviceInfo(T params, Context context)
    {
        params.mDeviceModel = Device.MODEL;
        params.mDeviceManufacturer = Device.MANUFACTURER;
        params.mDeviceDesignName = Device.INDUSTRIAL_DESIGN_NAME;
        params.mScreenDensityRatio = ScreenHelper.getDensity(context);
    }

    private void setSdkVersion(T params)
    {
        // The name and the code are fixed literals that must be edited together, or the two values
        // will disagree.
        params.mSdkVersionName = "3.0.7";
        params.mSdkVersionCode = 30007;
    }

    private void setAdInfo(T params, Context context)
    {
        params.mGoogleAId = Device.getGoogleAdvertisingId(context);
        params.mAdIdentifier = Device.getAdOrDeviceId(context);
        params.mAdTrackingEnabled = Device.isAdTrackingEnabled(context);
        params.mNorneRaId = Device.getDeviceId(context);
    }

    private void setOsInfo(T params)
    {
        params.mOsName = "android";
        params.mOsVersionCode = Device.ANDROID_VERSION_CODE;
    }

    private void setSimInfo(T params, Context context)
    {
        // The TelephonyManager is passed as-is to every Device helper, so those helpers see the
        // same instance.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        params.mSimCountryISO = Device.getSimCountryISO(manager);
        params.mNetworkCountryISO = Device.getNetworkCountryISO(manager);
        params.mSimOperator = Device.getSimCarrierName(manager);
        params.mNetworkOperator = Device.getNetworkCarrierName(manager);
    }

    private void setConnectionInfo(T params, Context context)
    {
        NetworkInfo networkInfo = NetworkAccessTools.getActiveNetworkInfo(context);
        // With no active network, or one that is not connected or connecting, both connection
        // fields stay null.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
        {
            params.mConnectionType = String.valueOf(networkInfo.getType());
            // The subtype is recorded only for mobile data; for example, on Wi-Fi mConnectionType
            // becomes "1" and mMobileConnectionType stays null.
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                params.mMobileConnectionType = String.valueOf(networkInfo.getSubtype());
        }
    }

    /**
     * Returns a new, fully populated instance on each call, or null if the constructor or any
     * setter throws, so callers must check for null.
     */
    public T getUserRequestParams(Context context)
    {
        T params = null;

        try
        {
            // The instance is created reflectively, which lets subclasses carry extra fields while
            // the shared fields are filled here.
            params = paramsClass.getConstructor().newInstance();
            populateParams(params, context);
        }
        catch (Throwable t)
        {
            params = null;
        }

        return params;
    }

}
