/*
 * Exposes Chartboost as a mediation network that supports only interstitials. The banner, native
 * and video builders each throw InvalidConfigurationException. The interstitial builder turns the
 * request's server parameters into a ChartboostConfig and passes it to
 * ChartboostInterstitialAdapter. The class keeps no state, so every call builds its config from
 * scratch.
 */
package com.privito.sdk.mediation.chartboost;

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

/**
 * Provides facade for interaction with Chartboost mediation adapters.
 */
public class ChartboostMediation implements MediationConfig {

    @Override
    public boolean available(final Context context) {
        // Availability depends only on API level 14 or higher; the context is not consulted.
        return Build.VERSION.SDK_INT >= 14;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity,
                                                       ViewGroup container,
                                                       AdRequestData request,
                                                       BannerMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        // The caller gets this checked exception instead of an adapter, so a banner placement
        // routed to chartboost fails when the adapter is built.
        throw new InvalidConfigurationException("[BannerAd] not supported on [chartboost]");
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity,
                                                                   AdRequestData request,
                                                                   InterstitialMediationListener listener,
                                                                   MediationLogger logger) throws InvalidConfigurationException {
        // A fresh config on every call, with no base config or test devices to merge; an
        // InvalidConfigurationException raised while building it reaches the caller.
        final ChartboostConfig config = new ChartboostConfig.ChartboostConfigBuilder(request.serverParameters).build();
        return new ChartboostInterstitialAdapter(activity, config, listener, logger);
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context,
                                                       String type,
                                                       AdRequestData request,
                                                       boolean cacheAssets,
                                                       NativeMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        // Native requests always fail, whatever type or cacheAssets value is given.
        throw new InvalidConfigurationException("[NativeAd] not supported on [chartboost]");
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity,
                                                     AdRequestData request,
                                                     boolean autoCached,
                                                     VideoMediationListener listener,
                                                     MediationLogger logger) throws InvalidConfigurationException {
        // Video requests always fail, whatever the autoCached value.
        throw new InvalidConfigurationException("[VideoAd] not supported on [chartboost]");
    }

    @Override
    public String name() {
        return "chartboost";
    }

    @Override
    public List<String> names() {
        // A single name, so only placements labelled chartboost route here.
        return Collections.singletonList("chartboost");
    }

}
