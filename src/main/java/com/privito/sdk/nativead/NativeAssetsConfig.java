/*
 * Describes how native asset ads prefetch resources and carries optional mediation info. The
 * Builder turns unset prefetch flags into false and wraps them in PrefetchOptions, which answers
 * the resource loader's Options queries. DEFAULT uses PrefetchOptions.NONE and no mediation info.
 * equals and hashCode let configs serve as cache keys: options are compared by value and mediation
 * info by its own equals.
 */
package com.privito.sdk.nativead;

import com.privito.sdk.mediation.NativeAdResourceLoader;

public class NativeAssetsConfig {

    /**
     * Used by the asset pool when no builder is given.
     */
    static final NativeAssetsConfig DEFAULT = new NativeAssetsConfig(PrefetchOptions.NONE, null);
    final NativeAdResourceLoader.Options options;
    private final MediationInfo mediationInfo;

    private NativeAssetsConfig(NativeAdResourceLoader.Options options, MediationInfo mediationInfo) {
        this.options = options;
        this.mediationInfo = mediationInfo;
    }

    public static class Builder {
        private Boolean adChoiceIconPrefetch;
        private Boolean iconPrefetch;
        private Boolean imagePrefetch;
        private MediationInfo mediationInfo;

        public Builder prefetchAdChoiceIcon(boolean prefetchAdChoiceIcon) {
            this.adChoiceIconPrefetch = prefetchAdChoiceIcon;
            return this;
        }

        public Builder prefetchIcon(boolean prefetchIcon) {
            this.iconPrefetch = prefetchIcon;
            return this;
        }

        public Builder prefetchImage(boolean prefetchImage) {
            this.imagePrefetch = prefetchImage;
            return this;
        }

        public Builder setMediationInfo(MediationInfo mediationInfo) {
            this.mediationInfo = mediationInfo;
            return this;
        }

        /**
         * Null flags become false and are written back into the builder, so a later build sees
         * false rather than null.
         */
        public NativeAssetsConfig build() {
            if (iconPrefetch == null) {
                iconPrefetch = false;
            }
            if (imagePrefetch == null) {
                imagePrefetch = false;
            }
            if (adChoiceIconPrefetch == null) {
                adChoiceIconPrefetch = false;
            }
            // The argument order is icon, image, ad choices, which matches the private constructor
            // rather than the order the fields are declared.
            final PrefetchOptions prefetchOptions = new PrefetchOptions(iconPrefetch, imagePrefetch, adChoiceIconPrefetch);
            return new NativeAssetsConfig(prefetchOptions, mediationInfo);
        }
    }

    static final class PrefetchOptions implements NativeAdResourceLoader.Options {
        static final PrefetchOptions NONE = new PrefetchOptions(false, false, false);
        private final boolean adChoiceIconEnabled;
        private final boolean iconEnabled;
        private final boolean imageEnabled;

        private PrefetchOptions(boolean iconEnabled, boolean imageEnabled, boolean adChoiceIconEnabled) {
            this.iconEnabled = iconEnabled;
            this.imageEnabled = imageEnabled;
            this.adChoiceIconEnabled = adChoiceIconEnabled;
        }

        @Override
        public final boolean cacheVideo() {
            return false;
        }

        @Override
        public final boolean prefetchAdChoiceIcon() {
            return adChoiceIconEnabled;
        }

        @Override
        public final boolean prefetchIcon() {
            return iconEnabled;
        }

        @Override
        public final boolean prefetchImage() {
            return imageEnabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PrefetchOptions that = (PrefetchOptions) o;
            return adChoiceIconEnabled == that.adChoiceIconEnabled &&
                    iconEnabled == that.iconEnabled &&
                    imageEnabled == that.imageEnabled;
        }

        @Override
        public int hashCode() {
            // Folds the flags in declaration order. With only icon set, the steps give 0, then 1,
            // then 31; with all three set, they give 1, 32, 993.
            int result = adChoiceIconEnabled ? 1 : 0;
            result = 31 * result + (iconEnabled ? 1 : 0);
            result = 31 * result + (imageEnabled ? 1 : 0);
            return result;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NativeAssetsConfig that = (NativeAssetsConfig) o;
        // MediationInfo does not override equals, so two configs match on mediation only when they
        // hold the same instance or both hold null.
        return options.equals(that.options) &&
                (mediationInfo != null ? mediationInfo.equals(that.mediationInfo) : that.mediationInfo == null);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal options hash alike, and a null mediation contributes 0.
        int result = options.hashCode();
        result = 31 * result + (mediationInfo != null ? mediationInfo.hashCode() : 0);
        return result;
    }

    /**
     * These getters forward to options, which for any config made here is a PrefetchOptions.
     */
    public boolean prefetchAdChoiceIcon() {
        return options.prefetchAdChoiceIcon();
    }

    public boolean prefetchIcon() {
        return options.prefetchIcon();
    }

    public boolean prefetchImage() {
        return options.prefetchImage();
    }
}
