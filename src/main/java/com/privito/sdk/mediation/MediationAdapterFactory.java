/*
 * Creates a mediation adapter of type T from a banner view, a banner or an event tracker; each
 * overload either returns an adapter or throws InvalidConfigurationException.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;

import com.privito.sdk.banner.AdBanner;
import com.privito.sdk.banner.AdBannerView;
import com.privito.sdk.banner.EventTracker;

public abstract class MediationAdapterFactory<T extends MediationAdapter> {
    @NonNull
    public abstract T build(@NonNull AdBannerView bannerView) throws InvalidConfigurationException;

    @NonNull
    public abstract T build(@NonNull AdBanner banner) throws InvalidConfigurationException;

    @NonNull
    public abstract T build(@NonNull EventTracker tracker) throws InvalidConfigurationException;
}
