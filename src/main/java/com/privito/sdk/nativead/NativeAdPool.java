/*
 * Hands out native ads from a static cache shared by all callers. load builds the config, then
 * reuses a cached ad for the same ad unit and key, or creates and caches a new one. It then sets
 * the callback and reloads the ad.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.nativead.pool.NativeAdKey;

public class NativeAdPool {
    private static final NativeAdCache cache = new NativeAdCache();

    private NativeAdPool() {
    }

    public static NativeAd load(Context context, final String adUnitId, NativeAdConfig.Builder configBuilder) {
        return load(context, adUnitId, configBuilder, null);
    }

    public static NativeAd load(Context context, final String adUnitId, NativeAdConfig.Builder configBuilder, final NativeAdCallback callback) {
        // TextUtils.isEmpty covers both a null id and a zero-length one, so either throws before
        // anything is built; configBuilder must be non-null.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        final NativeAdConfig config = configBuilder.buildConfig(context);
        NativeAd nativeAd = (NativeAd) cache.get(adUnitId, new NativeAdKey(context, config.adView));
        if (nativeAd == null) {
            // The last flag is true only for DynamicNativeAdView, whose content comes from a view
            // factory.
            NativeAdLoader loader = new NativeAdLoader(context, adUnitId, config.adView, new StandaloneVisibilityChecker(), null, config.adView instanceof DynamicNativeAdView);
            NativeAdImpl nativeAdImpl = new NativeAdImpl(loader, cache);
            cache.add(nativeAdImpl);
            nativeAd = nativeAdImpl;
        }
        // Runs on cache hits too, so every load passes its callback, including null from the
        // shorter overload, and calls reloadAd.
        nativeAd.setCallback(callback);
        nativeAd.reloadAd();
        return nativeAd;
    }
}
