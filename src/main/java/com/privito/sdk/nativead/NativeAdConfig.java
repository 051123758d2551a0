/*
 * Turns builder settings into a config holding one NativeAdView. The view is either supplied
 * directly or made by a NativeAdView.Builder, and optional attributes are applied to it.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.view.ViewGroup;

public class NativeAdConfig {

    final NativeAdView adView;

    private NativeAdConfig(NativeAdView adView) {
        this.adView = adView;
    }

    public static class Builder {
        private NativeAdView adView;
        private NativeAdView.Builder adViewBuilder;
        private NativeAdView.Attributes attributes;

        public Builder setAdView(NativeAdView adView) {
            // Wraps the view in a builder, so setAdView and setAdViewBuilder overwrite each other
            // and the last call wins.
            this.adViewBuilder = new FixedAdViewBuilder(adView);
            return this;
        }

        public Builder setAdViewAttributes(NativeAdView.Attributes attributes) {
            // A null argument is ignored, keeping any attributes set earlier.
            if (null != attributes) {
                this.attributes = attributes;
            }
            return this;
        }

        public Builder setAdViewBuilder(NativeAdView.Builder adViewBuilder) {
            this.adViewBuilder = adViewBuilder;
            return this;
        }

        final NativeAdConfig buildConfig(Context context) {
            // Calls the builder with a null container, so templates that size themselves from a
            // container skip that step. If no builder is set, adView keeps the value from any
            // earlier buildConfig call on this builder, or stays null.
            if (adViewBuilder != null) adView = adViewBuilder.createAdView(context, null);
            if (adView != null && attributes != null) adView.setAttributes(attributes);
            return new NativeAdConfig(adView);
        }
    }

    static final class FixedAdViewBuilder implements NativeAdView.Builder {
        private final NativeAdView adView;

        FixedAdViewBuilder(NativeAdView adView) {
            this.adView = adView;
        }

        @Override
        public final NativeAdView createAdView(Context context, ViewGroup container) {
            return adView;
        }
    }
}
