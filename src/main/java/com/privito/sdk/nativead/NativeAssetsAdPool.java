/*
 * Hands out native asset ads from a static cache. Each load overload funnels into the
 * four-argument one, which resolves the config and then reuses a cached ad for the same ad unit
 * and config key. On a miss it builds a loader and an ad and caches them; either way it then sets
 * the callback and reloads.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.NativeAssetsAdCallback;
import com.privito.sdk.nativead.pool.NativeAssetsKey;

public class NativeAssetsAdPool {
    private static final NativeAssetsAdCache cache = new NativeAssetsAdCache();

    private NativeAssetsAdPool() {
    }

    public static NativeAssetsAd load(final Context context, final String adUnitId) {
        return load(context, adUnitId, null, null);
    }

    public static NativeAssetsAd load(final Context context, final String adUnitId, NativeAssetsAdCallback callback) {
        return load(context, adUnitId, null, callback);
    }

    public static NativeAssetsAd load(final Context context, final String adUnitId, NativeAssetsConfig.Builder config) {
        return load(context, adUnitId, config, null);
    }

    public static NativeAssetsAd load(final Context context, final String adUnitId, NativeAssetsConfig.Builder configBuilder, final NativeAssetsAdCallback callback) {
        // Null and zero-length ids both throw before any lookup.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        // A builder with nothing set yields all-false prefetch options and no mediation info,
        // which equals DEFAULT, so both give equal configs.
        final NativeAssetsConfig config = null == configBuilder ? NativeAssetsConfig.DEFAULT : configBuilder.build();
        NativeAssetsAd nativeAssetsAd = (NativeAssetsAd) cache.get(adUnitId, new NativeAssetsKey(config));
        if (nativeAssetsAd == null) {
            // Reached only on a cache miss, so storage is looked up once per new ad.
            final AdUnitStorage storage = AdUnitStorage.getInstance(adUnitId, AdType.BANNER);
            final NativeAssetsAdLoader loader = new NativeAssetsAdLoader(context, adUnitId, config, storage);
            NativeAssetsAdImpl nativeAssetsAdImpl = new NativeAssetsAdImpl(loader, cache);
            cache.add(nativeAssetsAdImpl);
            nativeAssetsAd = nativeAssetsAdImpl;
        }

        // Also runs on cache hits, so every load passes its callback, null included, and triggers
        // reloadAd.
        nativeAssetsAd.setCallback(callback);
        nativeAssetsAd.reloadAd();
        return nativeAssetsAd;
    }
}
