/*
 * Base listener for ad events. Every method is an empty default, so subclasses override only the
 * events they need, and each method receives the manager that raised the event.
 */
package com.mobile.bizo.ads;

public abstract class AdCallback {
    public void onAdsDisabled(IAdManager adManager) { }
    public void onAdClosed(IAdManager adManager) { }
    public void onAdFailedToLoad(IAdManager adManager) { }
    public void onAdOpened(IAdManager adManager) { }
    public void onTimeoutReached(IAdManager adManager) { }
    public void onAdClicked(IAdManager adManager) { }
    public void onRewardGranted(IAdManager adManager) { }
}
