/*
 * Describes one ad network for mediation: its names, whether it can run, and factories for banner,
 * interstitial, native and video adapters, each of which receives the request data, a listener and
 * a logger.
 */
package com.privito.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import java.util.List;

public interface MediationConfig {
    @NonNull
    String name();

    /**
     * The registry indexes the config under each of these names, while getAvailableAdapters
     * reports name().
     */
    @NonNull
    List<String> names();

    /**
     * Checked with the caller's context before the network is listed as available.
     */
    boolean available(@NonNull Context context);

    /**
     * Needs the activity and the container that will hold the ad view; may return null or throw
     * for a bad configuration.
     */
    @Nullable
    BannerMediationAdapter buildBannerAdAdapter(
            @NonNull Activity activity,
            @NonNull ViewGroup adViewContainer,
            @NonNull AdRequestData adRequestData,
            @NonNull BannerMediationListener bannerMediationListener,
            @NonNull MediationLogger logger)
            throws InvalidConfigurationException;

    /**
     * Takes no container, unlike the banner factory.
     */
    @Nullable
    InterstitialMediationAdapter buildInterstitialAdAdapter(
            @NonNull Activity activity,
            @NonNull AdRequestData adRequestData,
            @NonNull InterstitialMediationListener interstitialMediationListener,
            @NonNull MediationLogger logger) throws InvalidConfigurationException;

    /**
     * Uses a plain Context rather than an Activity, and also receives a unit id and a sandbox
     * flag.
     */
    @Nullable
    NativeMediationAdapter buildNativeAdAdapter(
            @NonNull Context context,
            @NonNull String unitId,
            @NonNull AdRequestData adRequestData,
            boolean sandboxMode,
            @NonNull NativeMediationListener nativeMediationListener,
            @NonNull MediationLogger logger) throws InvalidConfigurationException;

    /**
     * Also receives a flag that says whether archived media content may be used.
     */
    @Nullable
    VideoMediationAdapter buildVideoAdAdapter(
            @NonNull Activity activity,
            @NonNull AdRequestData adRequestData,
            boolean allowArchivedMediaContent,
            @NonNull VideoMediationListener bannerMediationListener,
            @NonNull MediationLogger logger) throws InvalidConfigurationException;
}
