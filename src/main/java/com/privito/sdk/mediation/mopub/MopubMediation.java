/*
 * Creates MoPub banner, interstitial and native adapters for the mediation layer under the key
 * "mopub", and refuses video requests. Each build method first raises the MoPub SDK log level when
 * the logger is in debug mode. It then turns the request's server parameters into a MopubParams
 * object through its builder and passes that, with the container, activity or context and the
 * listener, to the matching adapter. The available method limits the network to Android API level
 * 16 or higher.
 */
package com.privito.sdk.mediation.mopub;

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
import com.mopub.common.logging.MoPubLog;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

public class MopubMediation implements MediationConfig {

    @Override
    public boolean available(Context context) {
        // Checks only the OS version and ignores the context, so any device at API 16 or above
        // reports the network as usable.
        return Build.VERSION.SDK_INT >= 16;
    }

    @Override
    public BannerMediationAdapter buildBannerAdAdapter(Activity activity, ViewGroup container, AdRequestData requestData, BannerMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        // The level is only raised here and never lowered, so after one request runs in debug mode
        // the MoPub log stays at ALL for later requests too.
        if (logger.isDebugMode()) {
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }
        // The activity argument is not passed on, and the banner adapter receives only the
        // container it will fill.
        return new MopubBannerAdapter(new MopubParams.Builder(requestData.serverParameters).build(), container, listener);
    }

    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(Activity activity, AdRequestData requestData, InterstitialMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        if (logger.isDebugMode()) {
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }
        return new MopubInterstitialAdapter(new MopubParams.Builder(requestData.serverParameters).build(), activity, listener);
    }

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context, String adType, AdRequestData requestData, boolean isJsonAd, NativeMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        if (logger.isDebugMode()) {
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }
        return new MopubNativeAdapter(new MopubParams.Builder(requestData.serverParameters).build(), context, listener, logger);
    }

    @Override
    public VideoMediationAdapter buildVideoAdAdapter(Activity activity, AdRequestData requestData, boolean isJsonAd, VideoMediationListener listener, MediationLogger logger) throws InvalidConfigurationException {
        // Video is refused by throwing, so callers learn of the unsupported format through the
        // same exception they get for bad configuration.
        throw new InvalidConfigurationException("[VideoAd] not supported on [mopub]");
    }

    @Override
    public String name() {
        return "mopub";
    }

    @Override
    public List<String> names() {
        return Collections.singletonList("mopub");
    }

}
