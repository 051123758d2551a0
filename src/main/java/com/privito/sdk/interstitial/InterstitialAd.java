/*
 * Interstitial ad that combines Ad and lifecycle callbacks with a settable callback and with show,
 * load-then-show and delayed load-then-show operations.
 */
package com.privito.sdk.interstitial;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.banner.LifecycleCallback;
import com.privito.sdk.listeners.InterstitialAdCallback;

public interface InterstitialAd extends Ad, LifecycleCallback {

    InterstitialAdCallback getCallback();

    void setCallback(InterstitialAdCallback callback);

    void reloadAndShowAd();

    void reloadAndShowAdWithDelay();

    void showAd();

}
