/*
 * Declares a native ad that renders into a NativeAdView, takes a callback, is told when the
 * activity pauses or resumes, and is torn down with destroy.
 */
package com.privito.sdk.nativead;

import com.privito.sdk.banner.ActivityPausedCallback;
import com.privito.sdk.banner.ActivityResumedCallback;
import com.privito.sdk.banner.Ad;
import com.privito.sdk.listeners.NativeAdCallback;

public interface NativeAd extends Ad, ActivityResumedCallback, ActivityPausedCallback {
    void destroy();

    void renderAdView(NativeAdView nativeAdView);

    NativeAdView renderAdView();

    void setCallback(NativeAdCallback callback);

    NativeAdView getAdView();

    NativeAdCallback getCallback();
}
