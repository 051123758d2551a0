/*
 * Registers the "vungle" network with the mediation layer: it reports availability from the
 * Android API level, exposes one network key, and acts as the factory for ad adapters. Only video
 * requests produce an adapter, built from the request's server parameters together with the
 * caller's listener and logger. Banner, interstitial and native requests throw
 * InvalidConfigurationException, so the caller learns the format is unsupported before any adapter
 * exists.
 */
package com.privito.sdk.mediation.vungle;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;

import java.util.Collections;
import java.util.List;

public class VungleMediation implements MediationConfig {

    @Override
    public boolean available(Context context) {
        // Available only on API 14 (Ice Cream Sandwich) or later; the context argument plays no
        // part in the answer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public List<String> names() {
        // The list is immutable and holds the same single key that name() returns.
        return Collections.singletonList("vungle");
    }

    @Override
    public String name() {
        return "vungle";
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity context, ViewGroup container, AdRequestData data, BannerMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        // Each unsupported format throws with a message naming the format and the network in
        // brackets.
        throw new InvalidConfigurationException("[BannerAd] not supported on [vungle]");
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity context, AdRequestData data, InterstitialMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[FullscreenAd] not supported on [vungle]");
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity context, AdRequestData data, boolean initPlayer, VideoMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        // Only data.serverParameters is taken from the request, and initPlayer is forwarded
        // unchanged to the adapter.
        return new VungleVideoAdapter(context, data.serverParameters, initPlayer, listener, logger);
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context, String adSpaceId, AdRequestData data, boolean predefined, NativeMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[NativeAd] not supported on [vungle]");
    }
}
