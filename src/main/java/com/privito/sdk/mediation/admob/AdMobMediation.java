/*
 * Exposes AdMob as a mediation network. It holds one base AdMobConfig, and each banner,
 * interstitial or native builder first runs buildRequest. That step merges the base config with
 * the request's server parameters, birthday, gender and location into AdMobRequestParams, then
 * hands the result to the matching adapter. Video requests are rejected with
 * InvalidConfigurationException. The nested Builder starts from an existing instance's config or
 * from defaults, collects test devices, and produces a new AdMobMediation.
 */
package com.privito.sdk.mediation.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.privito.sdk.device.AdvertisingIdInfoRetriever;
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

import java.util.Arrays;
import java.util.List;

/**
 * Provides facade for interaction with AdMob mediation adapters.
 */
public class AdMobMediation implements MediationConfig {

    /**
     * Base settings, such as test devices added through Builder; buildRequest seeds every
     * request's builder from it.
     */
    private final AdMobConfig config;

    public AdMobMediation() {
        this(new AdMobConfig.AdMobConfigBuilder().build()); // use default config
    }

    /**
     * Private, so a non-default config can only come in through Builder.
     */
    private AdMobMediation(AdMobConfig config) {
        this.config = config;
    }

    /**
     * Configurate parameters for mediation network request
     *
     * @param request required data for request
     * @return configured request AdMob
     * @throws InvalidConfigurationException throws if in request exist an inappropriated server parameters.
     **/
    final AdMobRequestParams buildRequest(AdRequestData request) throws InvalidConfigurationException {
        // Nothing here catches InvalidConfigurationException, so a bad request propagates to the
        // build*AdAdapter caller and no adapter is created.
        AdMobRequestBuilder requestBuilder = new AdMobRequestBuilder().setServerParameters(new ServerParameters.ServerParametersBuilder(request.serverParameters));
        // request.userProfile is dereferenced directly, so a request without a user profile fails
        // with NullPointerException before any adapter exists.
        AdMobConfig requestConfig = new AdMobConfig.AdMobConfigBuilder(config).setBirthday(request.userProfile.birthday).setGender(request.userProfile.gender).setLocation(request.location).build();
        // The final config is built from the per-request copy, so the request carries the test
        // device ids along with birthday, gender and location.
        return requestBuilder.setConfig(new AdMobConfig.AdMobConfigBuilder(requestConfig)).build();
    }

    @Override
    public boolean available(Context context) {
        // A device whose advertising id is null or empty makes AdMob unavailable, whatever its API
        // level.
        String advertisingId = new AdvertisingIdInfoRetriever(context).getAdvertisingId();
        // Both conditions must hold: a non-empty advertising id and API level 14 or higher.
        return !TextUtils.isEmpty(advertisingId) && Build.VERSION.SDK_INT >= 14;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity,
                                                       ViewGroup container,
                                                       AdRequestData request,
                                                       BannerMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        // The banner size comes straight from the request; the request params are built fresh for
        // this adapter.
        return new AdMobBannerAdapter(buildRequest(request), request.bannerSize, container, listener, logger);
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity,
                                                                   AdRequestData request,
                                                                   InterstitialMediationListener listener,
                                                                   MediationLogger logger) throws InvalidConfigurationException {
        return new AdMobInterstitialAdapter(buildRequest(request), activity, listener, logger);
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context,
                                                       String type,
                                                       AdRequestData request,
                                                       boolean cacheAssets,
                                                       NativeMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        // Params are built before the type is checked, so a malformed request fails with its own
        // error even when the type is also unsupported.
        final AdMobRequestParams requestParams = buildRequest(request);
        // A switch on a String throws NullPointerException when type is null.
        switch (type) {
            case "admob_ntv_app_inst":
            case "admob_ntv_app_inst_p1":
            case "admob_ntv_app_inst_p2":
                // The plain, _p1 and _p2 variants all map to the same adapter, so the suffix
                // changes nothing here.
                return new AdMobAppInstallAdapter(requestParams, context, listener, logger);
            case "admob_ntv_cont_ads":
            case "admob_ntv_cont_ads_p1":
            case "admob_ntv_cont_ads_p2":
                return new AdMobContentAdapter(requestParams, context, listener, logger);
            default:
                // Any other type is rejected here, including names such as "admob" or "admob_p1"
                // that names() also lists.
                throw new InvalidConfigurationException(String.format("[%s] not supported on [admob]", type));
        }
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity,
                                                     AdRequestData request,
                                                     boolean autoCached,
                                                     VideoMediationListener listener,
                                                     MediationLogger logger) throws InvalidConfigurationException {
        // Always throws, so AdMob never serves video through this class.
        throw new InvalidConfigurationException("[VideoAd] not supported on [admob]");
    }

    @Override
    public String name() {
        return "admob";
    }

    @Override
    public List<String> names() {
        // Every identifier this network answers to; the six native types handled in
        // buildNativeAdAdapter are a subset of this list.
        return Arrays.asList("admob", "admob_p1", "admob_p2",
                "admob_ntv_app_inst", "admob_ntv_app_inst_p1", "admob_ntv_app_inst_p2",
                "admob_ntv_cont_ads", "admob_ntv_cont_ads_p1", "admob_ntv_cont_ads_p2"
        );
    }

    /**
     * Seeds a Builder from this instance's config, so build() yields a new AdMobMediation with the
     * same settings plus any added test devices.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        /**
         * Stays null until addTestDevice or build needs it, so the no-argument Builder falls back
         * to a default config.
         */
        private AdMobConfig.AdMobConfigBuilder configBuilder;

        public Builder() {
        }

        public Builder(AdMobMediation mediation) {
            configBuilder = new AdMobConfig.AdMobConfigBuilder(mediation.config);
        }

        public Builder addTestDevice(String deviceId) {
            // Lazily creates a default builder, so test devices can be added without first passing
            // an instance.
            if (configBuilder == null) {
                configBuilder = new AdMobConfig.AdMobConfigBuilder();
            }
            configBuilder.addTestDevice(deviceId);
            return this;
        }

        public AdMobMediation build() {
            // Same fallback as addTestDevice, so building with no calls at all still gives a
            // default config.
            if (configBuilder == null) {
                configBuilder = new AdMobConfig.AdMobConfigBuilder();
            }
            return new AdMobMediation(configBuilder.build());
        }

    }

}
