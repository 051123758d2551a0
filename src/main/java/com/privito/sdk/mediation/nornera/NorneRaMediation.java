/*
 * Connects the NorneRa SDK to the mediation layer under the key "inloco", building banner,
 * interstitial and native adapters and refusing video. A stored base configuration is merged with
 * each request's server parameters and with the user's birthday and gender. That base is empty by
 * default, or filled with keywords and test devices through the nested Builder. Each supported
 * build call first initialises the SDK with options derived from the merged configuration, then
 * builds the configuration again and gives it to the new adapter. The available method requires
 * Android API level 14.
 */
package com.privito.sdk.mediation.nornera;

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
import com.nornera.android.ads.NorneRa;
import com.nornera.android.ads.NorneRaOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class NorneRaMediation implements MediationConfig {

    /**
     * Holds the base settings for the life of this instance. Each request starts a new builder
     * from them, and the field is never reassigned.
     */
    private final ControlsView.ControlsListener config;

    public NorneRaMediation() {
        this(new ControlsView.ControlsListener.NorneRaConfigBuilder().build());
    }

    private NorneRaMediation(ControlsView.ControlsListener config) {
        this.config = config;
    }

    /**
     * The byte argument only separates this package-visible constructor from the private one, so
     * that Builder can create instances with a prepared config.
     */
    NorneRaMediation(ControlsView.ControlsListener config, byte unused) {
        this(config);
    }

    /**
     * Works in three steps. It wraps the request's server parameters, then derives a user config
     * from the stored base with the request's birthday and gender. Finally it turns that config's
     * test device ids and keywords into JSON array strings and sets them as targeting, along with
     * the same birthday and gender. Each call returns a new object, so the two calls made per
     * build method share no state.
     */
    private ControlsView buildConfig(final AdRequestData data) throws InvalidConfigurationException {
        final ControlsView.MediationParamsBuilder paramsBuilder = new ControlsView.MediationParamsBuilder()
                .setServerParameters(new ControlsView.ServerConfig.ServerParameters(data.serverParameters));
        final ControlsView.ControlsListener userConfig = new ControlsView.ControlsListener.NorneRaConfigBuilder(config)
                .setBirthday(data.userProfile.birthday)
                .setGender(data.userProfile.gender)
                .build();
        // Test devices and keywords are passed on as JSON arrays
        final Map<String, String> targeting = new HashMap<>();
        // For example, test devices a and b become the string ["a","b"] under the key
        // testDeviceIds.
        targeting.put("testDeviceIds", new JSONArray(userConfig.testDeviceIds).toString());
        targeting.put("keywords", new JSONArray(userConfig.keywords).toString());
        return paramsBuilder
                .setTargeting(new ControlsView.ControlsListener.NorneRaConfigBuilder(targeting)
                        .setBirthday(data.userProfile.birthday)
                        .setGender(data.userProfile.gender))
                .build();
    }

    /**
     * Logging, and then the merged configuration, are applied to the options object before
     * NorneRa.init receives it, so init sees this request's settings.
     */
    private void initSdk(Context context, AdRequestData requestData, MediationLogger logger) throws InvalidConfigurationException {
        NorneRaOptions options = NorneRaOptions.getInstance(context);
        options.setLogEnabled(logger.isDebugMode());
        buildConfig(requestData).applyTo(options);
        NorneRa.init(context, options);
    }

    @Override
    public boolean available(Context context) {
        return Build.VERSION.SDK_INT >= 14;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity, ViewGroup container, AdRequestData requestData, BannerMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        // The SDK is initialised before the adapter is constructed, using the activity as the
        // context.
        initSdk(activity, requestData, logger);
        return new NorneRaBannerAdapter(container, requestData.bannerSize, buildConfig(requestData), listener, logger);
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity, AdRequestData requestData, InterstitialMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        initSdk(activity, requestData, logger);
        return new NorneRaInterstitialAdapter(activity, buildConfig(requestData), listener, logger);
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context, String adType, AdRequestData requestData, boolean isJsonAd, NativeMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        initSdk(context, requestData, logger);
        return new NorneRaNativeAdapter(context, buildConfig(requestData), listener, logger);
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity, AdRequestData requestData, boolean isJsonAd, VideoMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[VideoAd] not supported on [inloco]");
    }

    @Override
    public String name() {
        return "inloco";
    }

    @Override
    public List<String> names() {
        return Collections.singletonList("inloco");
    }

    /**
     * Starts the new Builder from this instance's config, so keywords and test devices added later
     * extend the current settings, and build returns a separate NorneRaMediation.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        /**
         * Stays null until first needed; each add method and build create an empty config builder
         * on demand, so a Builder made with no arguments still works.
         */
        private ControlsView.ControlsListener.NorneRaConfigBuilder configBuilder;

        public Builder() {
        }

        public Builder(NorneRaMediation mediation) {
            configBuilder = new ControlsView.ControlsListener.NorneRaConfigBuilder(mediation.config);
        }

        public Builder addKeyword(String keyword) {
            if (configBuilder == null) {
                configBuilder = new ControlsView.ControlsListener.NorneRaConfigBuilder();
            }
            configBuilder.addKeyword(keyword);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            if (configBuilder == null) {
                configBuilder = new ControlsView.ControlsListener.NorneRaConfigBuilder();
            }
            configBuilder.addTestDevice(deviceId);
            return this;
        }

        public NorneRaMediation build() {
            if (configBuilder == null) {
                configBuilder = new ControlsView.ControlsListener.NorneRaConfigBuilder();
            }
            // With no add calls, this yields the same empty configuration as the public
            // no-argument constructor.
            return new NorneRaMediation(configBuilder.build(), (byte) 0);
        }

    }

}
