/*
 * Lifecycle of one ad load by a mediation adapter: load, interrupt, activity pause, resume and
 * destroy, and invalidation.
 */
package com.privito.sdk.mediation;

public interface MediationAdapter {
    void loadAd();

    void interruptLoadAd();

    void onActivityPaused();

    void onActivityResumed();

    void onActivityDestroyed();

    void invalidateAd();
}
