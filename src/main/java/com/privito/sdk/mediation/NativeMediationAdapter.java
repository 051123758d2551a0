/*
 * A MediationAdapter for native ads that renders into a NativeAdView with visibility and
 * impression settings, and has clear() and an integer id.
 */
package com.privito.sdk.mediation;

import com.privito.sdk.nativead.NativeAdView;

public interface NativeMediationAdapter extends MediationAdapter {

    void renderAdView(NativeAdView adView, VisibilityChecker visibilityChecker, ImpressionOptions impressionOptions);

    void clear();

    int getUniqueId();
}
