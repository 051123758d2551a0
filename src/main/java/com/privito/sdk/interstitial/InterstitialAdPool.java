/*
 * Static entry point that keeps interstitial ads in one shared cache, keyed by ad unit id. It
 * takes an ad from the cache or builds and caches a new one. It then starts a load, a
 * load-and-show or a delayed load-and-show. Every call sets the ad's callback to the one passed
 * in; the shorter overloads pass null.
 */
package com.privito.sdk.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.privito.sdk.listeners.InterstitialAdCallback;

public class InterstitialAdPool {

    /**
     * Static, so the cache lives beyond any single activity or call.
     */
    private static final InterstitialAdCache cache = new InterstitialAdCache();

    private InterstitialAdPool() {
    }

    /**
     * Throws IllegalArgumentException for a null or empty id; the lookup gets an
     * ActivityAdProvider wrapping the current activity.
     */
    private static InterstitialAd getOrCreateAd(Activity activity, String adUnitId, InterstitialAdCallback callback) {
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        InterstitialAd ad = cache.get(adUnitId, new ActivityAdProvider(activity));
        if (ad == null) {
            InterstitialAdLoader loader = new InterstitialAdLoader(activity, adUnitId, new AdLoadListener());
            InterstitialAdImpl adImpl = new InterstitialAdImpl(loader, cache);
            // Added to the cache, which is also handed to the ad itself, so later lookups for this
            // unit can reach it.
            cache.add(adImpl);
            ad = adImpl;
        }
        // Runs for cached and new ads alike, so the latest caller's callback, possibly null, is
        // the one passed in.
        ad.setCallback(callback);

        return ad;
    }

    public static InterstitialAd load(Activity activity, String adUnitId) {
        return load(activity, adUnitId, null);
    }

    public static InterstitialAd load(Activity activity, String adUnitId, InterstitialAdCallback callback) {
        InterstitialAd ad = getOrCreateAd(activity, adUnitId, callback);
        ad.reloadAd();
        return ad;
    }

    public static InterstitialAd loadAndShow(Activity activity, String adUnitId) {
        return loadAndShow(activity, adUnitId, null);
    }

    public static InterstitialAd loadAndShow(Activity activity, String adUnitId, InterstitialAdCallback callback) {
        InterstitialAd ad = getOrCreateAd(activity, adUnitId, callback);
        ad.reloadAndShowAd();
        return ad;
    }

    public static InterstitialAd loadAndShowWithDelay(Activity activity, String adUnitId) {
        return loadAndShowWithDelay(activity, adUnitId, null);
    }

    public static InterstitialAd loadAndShowWithDelay(Activity activity, String adUnitId, InterstitialAdCallback callback) {
        InterstitialAd ad = getOrCreateAd(activity, adUnitId, callback);
        ad.reloadAndShowAdWithDelay();
        return ad;
    }
}
