/*
 * Holds an advertising id and its tracking-limit flag; a null flag means not yet loaded.
 */
package com.privito.sdk.device;

class AdvertisingIdInfo {

    public String advertisingId;
    public Boolean limitAdTracking;

}
