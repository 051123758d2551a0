/*
 * Exposes Facebook as a mediation network for banner, interstitial and native ads. Each builder
 * calls buildConfig to combine the request's server parameters with the instance's base config
 * holder into a FacebookConfig, then passes it to the matching adapter. Video requests throw
 * InvalidConfigurationException. The nested Builder starts from an existing instance or a default
 * config and collects test devices before producing a new FacebookMediation.
 */
package com.privito.sdk.mediation.facebook;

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
 * Provides facade for interaction with Facebook mediation adapters.
 */
public class FacebookMediation implements MediationConfig {

    /**
     * Base settings, holding the test devices added through Builder; every buildConfig call reads
     * it.
     */
    private final FacebookConfig.FacebookConfigHolder config;

    public FacebookMediation() {
        this(new FacebookConfig.FacebookConfigHolder.FacebookConfigBuilder().build());
    }

    /**
     * Private, so a non-default config holder can only come in through Builder.
     */
    private FacebookMediation(FacebookConfig.FacebookConfigHolder config) {
        this.config = config;
    }

    /**
     * Seeds a builder from config, builds it, then wraps the result in another builder for
     * setConfig. Unlike AdMob, no birthday, gender or location from the request is applied, and
     * any InvalidConfigurationException propagates so no adapter is made.
     */
    private FacebookConfig buildConfig(AdRequestData request) throws InvalidConfigurationException {
        return new FacebookConfig.FacebookRequestBuilder()
                .setServerParameters(new FacebookConfig.FacebookServerParameters.FacebookServerParametersBuilder(request.serverParameters))
                .setConfig(new FacebookConfig.FacebookConfigHolder.FacebookConfigBuilder(new FacebookConfig.FacebookConfigHolder.FacebookConfigBuilder(config).build()))
                .build();
    }

    @Override
    public boolean available(Context context) {
        // Requires API level 15, one higher than AdMob and Chartboost, and does not check the
        // advertising id.
        return Build.VERSION.SDK_INT >= 15;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity,
                                                       ViewGroup container,
                                                       AdRequestData request,
                                                       BannerMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        // The config is built for each call, so each banner adapter gets its own FacebookConfig.
        return new FacebookBannerAdapter(container, request.bannerSize, buildConfig(request), listener, logger);
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity,
                                                                   AdRequestData request,
                                                                   InterstitialMediationListener listener,
                                                                   MediationLogger logger) throws InvalidConfigurationException {
        return new FacebookInterstitialAdapter(activity, buildConfig(request), listener, logger);
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context,
                                                       String type,
                                                       AdRequestData request,
                                                       boolean cacheAssets,
                                                       NativeMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        // cacheAssets is passed on only here, and the type string is never checked, so every
        // native type routed to facebook gets this same adapter.
        return new FacebookNativeAdapter(buildConfig(request), context, cacheAssets, listener, logger);
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity,
                                                     AdRequestData request,
                                                     boolean autoCached,
                                                     VideoMediationListener listener,
                                                     MediationLogger logger) throws InvalidConfigurationException {
        // Always throws, so Facebook never serves video through this class.
        throw new InvalidConfigurationException("[VideoAd] not supported on [facebook]");
    }

    @Override
    public String name() {
        return "facebook";
    }

    @Override
    public List<String> names() {
        // A single name; unlike AdMob there are no suffixed variants.
        return Collections.singletonList("facebook");
    }

    public Builder newBuilder() {
        // Seeds a Builder from this instance's config rather than from defaults.
        return new Builder(this);
    }

    public static class Builder {

        /**
         * Null until addTestDevice or build needs it, so the no-argument Builder falls back to a
         * default config.
         */
        private FacebookConfig.FacebookConfigHolder.FacebookConfigBuilder FacebookConfigHolderBuilder;

        public Builder() {}

        public Builder(FacebookMediation facebookMediation) {
            FacebookConfigHolderBuilder = new FacebookConfig.FacebookConfigHolder.FacebookConfigBuilder(facebookMediation.config);
        }

        public Builder addTestDevice(String deviceId) {
            // Lazily creates a default builder, so devices can be added without first passing an
            // instance.
            if (FacebookConfigHolderBuilder == null) {
                FacebookConfigHolderBuilder = new FacebookConfig.FacebookConfigHolder.FacebookConfigBuilder();
            }
            FacebookConfigHolderBuilder.addTestDevice(deviceId);
            return this;
        }

        public FacebookMediation build() {
            // Same fallback as addTestDevice, so building with no calls at all gives a default
            // config.
            if (FacebookConfigHolderBuilder == null){
                FacebookConfigHolderBuilder = new FacebookConfig.FacebookConfigHolder.FacebookConfigBuilder();
            }
            return new FacebookMediation(FacebookConfigHolderBuilder.build());
        }

    }

}
