/*
 * Registers Unity Ads under the key "applifier" and supports video only, because the banner,
 * interstitial and native builders always throw InvalidConfigurationException. The available
 * method returns true on every device, with no OS version check. The video builder passes the
 * activity, the raw server parameter map, the listener and the logger to
 * UnityAdsVideoMediationAdapter, whose constructor parses the parameters and initialises the SDK.
 */
package com.privito.sdk.mediation.unityads;

import android.app.Activity;
import android.content.Context;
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

public class UnityAdsMediation implements MediationConfig {
    @Override
    public boolean available(Context context) {
        // Unlike the other networks here, no API level floor is applied, so availability never
        // blocks a request.
        return true;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity, ViewGroup container, AdRequestData adData, BannerMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[BannerAd] not supported on [UnityAds]");
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity, AdRequestData adData, InterstitialMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        // The message calls this format FullscreenAd, which is the text callers will see for an
        // interstitial request.
        throw new InvalidConfigurationException("[FullscreenAd] not supported on [UnityAds]");

    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context, String adType, AdRequestData requestData, boolean isJsonAd, NativeMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[NativeAd] not supported on [UnityAds]");
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity, AdRequestData adData, boolean isJsonAd, VideoMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        // Any InvalidConfigurationException thrown by the adapter constructor propagates out of
        // this method, and no adapter is returned.
        return new UnityAdsVideoMediationAdapter(activity, adData.serverParameters, listener, logger);
    }

    @Override
    public String name() {
        return "applifier";
    }

    @Override
    public List<String> names() {
        // The key applifier serves both as the name and as the only entry in names.
        return Collections.singletonList("applifier");
    }
}
