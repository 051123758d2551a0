/*
 * Holds one snapshot of app, device, advertising, SIM and network details as nullable boxed fields
 * with read-only getters. Only code in this package or a subclass can set the protected fields. In
 * the shown code, UserRequestParamsFactory writes them directly and then hands the object out. A
 * null field means the value was never collected. Subclasses can add their own fields because the
 * factory creates the concrete type reflectively.
 */
package com.nornera.android.core.profile;

import java.util.List;

public class UserRequestParams
{
    protected String mTimezone;
    protected Integer mHour;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis(), taken when the factory fills the
     * object.
     */
    protected Long mTimestamp;
    protected String mPackageName;
    protected String mDeviceModel;
    protected String mDeviceDesignName;
    protected String mDeviceManufacturer;
    protected Float mScreenDensityRatio;
    protected String mGoogleAId;
    protected String mAdIdentifier;
    protected Boolean mAdTrackingEnabled;
    protected String mNorneRaId;
    /**
     * Decimal text of NetworkInfo.getType(), for example "0" for ConnectivityManager.TYPE_MOBILE,
     * or null when no network was connected or connecting.
     */
    protected String mConnectionType;
    /**
     * Set only when mConnectionType is the mobile type, and then holds the decimal NetworkInfo
     * subtype; otherwise it stays null.
     */
    protected String mMobileConnectionType;
    protected String mOsName;
    protected Integer mOsVersionCode;
    protected String mSdkVersionName;
    protected Integer mSdkVersionCode;
    /**
     * The four lists below are stored exactly as the Device helpers return them from the
     * TelephonyManager, so their size and order depend on those helpers.
     */
    protected List<String> mSimCountryISO;
    protected List<String> mNetworkCountryISO;
    protected List<String> mSimOperator;
    protected List<String> mNetworkOperator;


    public String getTimezone()
    {
        return mTimezone;
    }

    public Integer getHour()
    {
        return mHour;
    }

    public String getGoogleAId()
    {
        return mGoogleAId;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    public String getAdIdentifier()
    {
        return mAdIdentifier;
    }

    public Float getScreenDensityRatio()
    {
        return mScreenDensityRatio;
    }

    public String getDeviceModel()
    {
        return mDeviceModel;
    }

    public String getDeviceDesignName()
    {
        return mDeviceDesignName;
    }

    public String getDeviceManufacturer()
    {
        return mDeviceManufacturer;
    }

    public String getOsName()
    {
        return mOsName;
    }

    public Integer getOsVersionCode()
    {
        return mOsVersionCode;
    }

    public String getSdkVersionName()
    {
        return mSdkVersionName;
    }

    public Integer getSdkVersionCode()
    {
        return mSdkVersionCode;
    }

    public Boolean getAdTrackingEnabled()
    {
        return mAdTrackingEnabled;
    }

    public List<String> getSimCountryISO()
    {
        return mSimCountryISO;
    }

    public List<String> getNetworkCountryISO()
    {
        return mNetworkCountryISO;
    }

    public List<String> getNetworkOperator()
    {
        return mNetworkOperator;
    }

    public List<String> getSimOperator()
    {
        return mSimOperator;
    }

    public String getConnectionType()
    {
        return mConnectionType;
    }

    public String getMobileConnectionType()
    {
        return mMobileConnectionType;
    }

    public String getNorneRaId()
    {
        return mNorneRaId;
    }

    public Long getTimestamp()
    {
        return mTimestamp;
    }
}
