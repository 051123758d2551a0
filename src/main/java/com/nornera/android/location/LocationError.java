/*
 * Location failure reasons, each holding a display string that getValue and toString return in
 * place of the constant name.
 */
package com.nornera.android.location;

public enum LocationError
{
    WIFI_UNAVAILABLE("Wifi Unavailable"),
    GPS_UNAVAILABLE("Gps Unavailable"),
    NETWORK_UNAVAILABLE("Network Unavailable"),
    UNAUTHORIZED("Unauthorized"),
    TEMPORARY_UNAVAILABLE("Temporary_Unavailable"),
    UNAVAILABLE("Unavailable"),
    INTERNAL_ERROR("Internal error");
    private String mValue;

    LocationError(final String value)
    {
        mValue = value;
    }

    public final String getValue()
    {
        return mValue;
    }

    /**
     * Because of this override, valueOf(INTERNAL_ERROR.toString()) fails, since valueOf looks up
     * the constant name.
     */
    @Override
    public final String toString()
    {
        return mValue;
    }

}
