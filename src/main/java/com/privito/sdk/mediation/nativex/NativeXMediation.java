/*
 * Registers the NativeX network under the key "nativex" and supports interstitial and video ads,
 * while banner and native requests throw InvalidConfigurationException. The two supported builders
 * pass the activity, the request's raw server parameter map, the listener and the logger straight
 * to their adapters, with no parameter object built first. Availability and both builders share
 * the same floor of Android API level 11.
 */
package com.privito.sdk.mediation.nativex;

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

public class NativeXMediation implements MediationConfig {

    @Override
    public boolean available(Context context) {
        // Reports availability from the OS version alone, the same test the two supported builders
        // repeat.
        return Build.VERSION.SDK_INT >= 11;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity, ViewGroup container, AdRequestData requestData, BannerMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[BannerAd] not supported on [nativex]");
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity, AdRequestData requestData, InterstitialMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        // The version check is repeated so that a caller who skips available still gets an
        // exception rather than an adapter on an older device. For example, SDK_INT 10 gives the
        // message Build.VERSION[10] not supported on [nativex].
        if (Build.VERSION.SDK_INT < 11) {
            throw new InvalidConfigurationException("Build.VERSION[" + Build.VERSION.SDK_INT + "] not supported on [nativex]");
        }
        return new NativeXInterstitialAdapter(activity, requestData.serverParameters, listener, logger);
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context, String adType, AdRequestData requestData, boolean isJsonAd, NativeMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[NativeAd] not supported on [nativex]");
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity, AdRequestData requestData, boolean isJsonAd, VideoMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        // This is the same guard as in the interstitial builder, so both supported formats fail
        // the same way below API 11.
        if (Build.VERSION.SDK_INT < 11) {
            throw new InvalidConfigurationException("Build.VERSION[" + Build.VERSION.SDK_INT + "] not supported on [nativex]");
        }
        return new NativeXVideoAdapter(activity, requestData.serverParameters, listener, logger);
    }

    @Override
    public String name() {
        return "nativex";
    }

    @Override
    public List<String> names() {
        // Holds the same single key that name returns, so lookup by either finds this network.
        return Collections.singletonList("nativex");
    }

}
