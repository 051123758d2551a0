/*
 * Declares a native ad delivered as raw assets. The caller registers its own views for
 * impressions, clicks and the ad-choices control, unregisters them later, and can read the config
 * and callback.
 */
package com.privito.sdk.nativead;

import android.view.View;

import com.privito.sdk.banner.Ad;
import com.privito.sdk.listeners.NativeAssetsAdCallback;

import java.util.Collection;

public interface NativeAssetsAd extends Ad {
    void destroy();

    NativeAssetsConfig getConfig();

    void setCallback(NativeAssetsAdCallback callback);

    NativeAssetsAdCallback getCallback();

    void registerAdChoiceViewForClick(View adChoiceContainer);

    void registerViewForImpression(View nativeAdsView);

    void registerViewsForClick(Collection<View> clickableViews);

    void unregisterViews();
}
