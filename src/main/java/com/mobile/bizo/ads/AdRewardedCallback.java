/*
 * AdCallback variant for rewarded ads that redeclares onRewardGranted with an empty default.
 */
package com.mobile.bizo.ads;

public abstract class AdRewardedCallback extends AdCallback {
    public void onRewardGranted(IAdManager adManager) { }
}
