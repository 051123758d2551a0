package com.mobile.bizo.ads;

/**
 * Base class for all types of ads to pause and resume them accordingly or reload on {@link #onResume()}
 * when last ad load was before threshold time passed in {@link #getStaleAdTimeMs()}
 */
public abstract class AbstractAdManager implements IAdManager {
    /**
     * 50 * 60 * 1000 = 3,000,000 ms.
     */
    protected long getStaleAdTimeMs() {
        // 50 minutes
        return 50 * 60 * 1000L;
    }

    /**
     * Stays 0 until the first load, so the first onResume always reloads.
     */
    protected long adLoadedTimeMs;

    protected long getCurrentTimeMs() {
        return System.currentTimeMillis();
    }

    /**
     * Name of the ad network, used in logged ad events. Defaults to the manager's class name.
     */
    public String getNetworkName() {
        return getClass().getSimpleName();
    }

    protected boolean isAdsEnabled() {
        return true;
    }

    protected void onAdLoaded() {
        adLoadedTimeMs = getCurrentTimeMs();
    }

    public void onPause() { }

    public void onResume() {
        // Subclasses refresh adLoadedTimeMs through onAdLoaded(); without that, every resume
        // reloads.
        if (getCurrentTimeMs() - adLoadedTimeMs > getStaleAdTimeMs()) {
            // Ad is too old, trigger reload
            loadAd();
        }
    }

    public void onDestroy() { }
}
