/*
 * Holds the assets of a native ad (texts, images, VAST tag, star rating and ad-choice badge)
 * together with its click URLs, as immutable objects made by nested builders. A builder can be
 * seeded from a map of server parameters or a JSON object, copied from an existing instance
 * through newBuilder() so it can be changed and rebuilt, or filled through Setter callbacks that
 * create a child builder on demand. Most build() methods return null when their required parts are
 * missing, so an incomplete sub-object drops out rather than failing; AdData.Builder.build()
 * always returns an object. openDestinationUrl starts a VIEW activity for the destination URL and
 * tries the fallback URL only when that fails.
 */
package com.privito.sdk.mediation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.nativead.model.NativeAssets;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each NativeAssets getter except getClickUrl reads straight from adData. Instances come only from
 * Builder.build(), which returns null unless ad data exists, so adData is never null.
 */
public class NativeAdData implements NativeAssets {
    @NonNull
    public final AdData adData;
    @Nullable
    public final ClickUrl clickUrl;

    protected NativeAdData(@NonNull AdData adData, @Nullable ClickUrl clickUrl) {
        this.adData = adData;
        this.clickUrl = clickUrl;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.AdChoice getAdChoice() {
        return adData.adChoice;
    }

    @Nullable
    @Override
    public String getCallToAction() {
        return adData.callToAction;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.ClickUrl getClickUrl() {
        return clickUrl;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.Image getIcon() {
        return adData.icon;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.Image getImage() {
        return adData.image;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.Rating getRating() {
        return adData.starRating;
    }

    @Nullable
    @Override
    public String getText() {
        return adData.text;
    }

    @Nullable
    @Override
    public String getTitle() {
        return adData.title;
    }

    @Nullable
    @Override
    public com.privito.sdk.nativead.model.VastTag getVastTag() {
        return adData.vastTag;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A null clickUrl means no link was supplied: ClickUrl.Builder.build() returns null when both
     * URLs are empty. Any ClickUrl that is present therefore has at least one non-empty URL.
     */
    public void openDestinationUrl(@NonNull Context context) {
        if (clickUrl != null) {
            clickUrl.openWithFallback(context);
        }
    }

    /**
     * Every field is nullable, because AdData.Builder.build() keeps whatever each child builder
     * yields, and child builders return null when their required parts are missing.
     */
    public static class AdData {
        @Nullable
        public final Image image;
        @Nullable
        public final Image icon;
        @Nullable
        public final VastTag vastTag;
        @Nullable
        public final String text;
        @Nullable
        public final String title;
        @Nullable
        public final String callToAction;
        @Nullable
        public final Rating starRating;
        @Nullable
        public final AdChoice adChoice;

        private AdData(@Nullable Image image,
                       @Nullable Image icon,
                       @Nullable VastTag vastTag,
                       @Nullable String text,
                       @Nullable String title,
                       @Nullable String callToAction,
                       @Nullable Rating starRating,
                       @Nullable AdChoice adChoice) {
            this.image = image;
            this.icon = icon;
            this.vastTag = vastTag;
            this.text = text;
            this.title = title;
            this.callToAction = callToAction;
            this.starRating = starRating;
            this.adChoice = adChoice;
        }

        @Deprecated
        @Nullable
        public VastModel getVastModel() {
            // Returns a model only when the tag was built with a VastModel builder. A tag read
            // from the "vasttag" JSON key carries only xml, so this returns null for it.
            return vastTag != null ? vastTag.vast : null;
        }

        @Nullable
        public VastMediaModel getMediaModel() {
            // Each link in the chain (tag, model, media) may be missing, and the result is null at
            // the first missing one.
            VastModel vastModel = getVastModel();
            return vastModel != null ? vastModel.mediaModel : null;
        }

        @NonNull
        public Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * Requires an icon and a non-empty click URL. AdChoice.Builder.build() enforces both, so a
         * badge without either is never created.
         */
        public static class AdChoice implements com.privito.sdk.nativead.model.AdChoice {
            public final Image icon;
            @Nullable
            public final String iconCaption;
            @Nullable
            public final String clickUrl;

            private AdChoice(@NonNull Image icon,
                             @Nullable String iconCaption,
                             @Nullable String clickUrl) {
                this.icon = icon;
                this.iconCaption = iconCaption;
                this.clickUrl = clickUrl;
            }

            @NonNull
            @Override
            public com.privito.sdk.nativead.model.Image getIcon() {
                return icon;
            }

            @Nullable
            @Override
            public String getIconCaption() {
                return iconCaption;
            }

            @Nullable
            @Override
            public String getClickUrl() {
                return clickUrl;
            }

            @NonNull
            public Builder newBuilder() {
                return new Builder(this);
            }

            public static class Builder {
                @Nullable
                private Image.Builder iconBuilder;
                @Nullable
                private String iconCaption;
                @Nullable
                private String clickUrl;

                public Builder() {
                }

                public Builder(@NonNull AdChoice adChoice) {
                    // The icon is turned back into a builder so setIcon can change it without
                    // touching the immutable original.
                    this.iconBuilder = adChoice.icon.newBuilder();
                    this.iconCaption = adChoice.iconCaption;
                    this.clickUrl = adChoice.clickUrl;
                }

                public Builder(@NonNull JSONObject jsonObject) {
                    // A missing "icon" key leaves iconBuilder null, and build() then returns no
                    // AdChoice at all.
                    if (jsonObject.optString("icon", null) != null) {
                        this.iconBuilder = new Image.Builder()
                                .setUrl(jsonObject.optString("icon", null));
                    }
                    this.iconCaption = jsonObject.optString("iconCaption", null);
                    this.clickUrl = jsonObject.optString("clickUrl", null);
                }

                @Nullable
                public AdChoice build() {
                    // Example: icon url "a.png" with clickUrl null or "" gives null. The same icon
                    // with a non-empty clickUrl gives an AdChoice whose caption may still be null.
                    Image icon = iconBuilder == null ? null : iconBuilder.build();
                    return icon == null || TextUtils.isEmpty(clickUrl)
                            ? null
                            : new AdChoice(icon, iconCaption, clickUrl);
                }

                @NonNull
                public Builder setClickUrl(@Nullable String clickUrl) {
                    this.clickUrl = clickUrl;
                    return this;
                }

                @NonNull
                public Builder setIcon(@NonNull Setter<Image.Builder> setter) {
                    // The setter always gets a builder, a fresh one the first time. Whatever it
                    // returns replaces the stored builder, and a null return removes the icon.
                    if (iconBuilder == null) {
                        iconBuilder = new Image.Builder();
                    }
                    iconBuilder = setter.set(iconBuilder);
                    return this;
                }

                @NonNull
                public Builder setIconCaption(@Nullable String iconCaption) {
                    this.iconCaption = iconCaption;
                    return this;
                }
            }
        }

        /**
         * Holds raw VAST XML, a parsed VastModel, or both. Either one alone is enough for build()
         * to create a tag.
         */
        public static class VastTag implements com.privito.sdk.nativead.model.VastTag {
            @Nullable
            public final String xml;
            @Nullable
            public final VastModel vast;

            private VastTag(@Nullable String xml,
                            @Nullable VastModel vast) {
                this.xml = xml;
                this.vast = vast;
            }

            @Nullable
            @Override
            public String getXml() {
                return xml;
            }

            public Builder newBuilder() {
                return new Builder(this);
            }

            public static class Builder {
                private String xml;
                private VastModel.Builder vastBuilder;

                public Builder() {
                }

                public Builder(VastTag vastTag) {
                    xml = vastTag.xml;
                    vastBuilder = vastTag.vast == null ? null : vastTag.vast.toBuilder();
                }

                public Builder setVast(VastModel vast) {
                    // Replaces any earlier model builder. Passing null clears it, and the tag then
                    // depends on xml alone.
                    vastBuilder = vast == null ? null : vast.toBuilder();
                    return this;
                }

                public Builder setVast(Setter<VastModel.Builder> setter) {
                    // Same on-demand pattern as the other Setter methods: a new VastModel.Builder
                    // is created only when none exists yet.
                    if (vastBuilder == null) {
                        vastBuilder = new VastModel.Builder();
                    }
                    vastBuilder = setter.set(vastBuilder);
                    return this;
                }

                public Builder setXml(String xml) {
                    this.xml = xml;
                    return this;
                }

                public VastTag build() {
                    // Returns null when there is no model builder and xml is null or "". AdData
                    // then stores a null vastTag.
                    return vastBuilder != null || !TextUtils.isEmpty(xml)
                            ? new VastTag(xml, vastBuilder != null ? vastBuilder.build() : null)
                            : null;
                }
            }
        }

        /**
         * An image is identified by a URL, a loaded Drawable, or both. Pixel size is optional.
         */
        public static class Image implements com.privito.sdk.nativead.model.Image {
            @Nullable
            public final String url;
            @Nullable
            public final Drawable drawable;
            @Nullable
            public final SizePixels sizePixels;

            private Image(@Nullable String url,
                          @Nullable Drawable drawable,
                          @Nullable SizePixels sizePixels) {
                this.url = url;
                this.drawable = drawable;
                this.sizePixels = sizePixels;
            }

            @Nullable
            @Override
            public String getUrl() {
                return url;
            }

            @Nullable
            @Override
            public Drawable getDrawable() {
                return drawable;
            }

            @Override
            public int getWidth() {
                // -1 signals an unknown size. That happens when no size builder was given or it
                // lacked width or height.
                return sizePixels != null ? sizePixels.width : -1;
            }

            @Override
            public int getHeight() {
                // Uses the same -1 convention as getWidth.
                return sizePixels != null ? sizePixels.height : -1;
            }

            public Builder newBuilder() {
                return new Builder(this);
            }

            public static class Builder {
                @Nullable
                private String url;
                @Nullable
                private Drawable drawable;
                @Nullable
                private SizePixels.Builder sizePixelsBuilder;

                public Builder() {
                }

                public Builder(Image image) {
                    this.url = image.url;
                    this.drawable = image.drawable;
                    if (image.sizePixels != null) {
                        this.sizePixelsBuilder = image.sizePixels.newBuilder();
                    }
                }

                public Builder setUrl(@Nullable String url) {
                    this.url = url;
                    return this;
                }

                public Builder setDrawable(@Nullable Drawable drawable) {
                    this.drawable = drawable;
                    return this;
                }

                public Builder setSizePixels(SizePixels.Builder sizePixelsBuilder) {
                    this.sizePixelsBuilder = sizePixelsBuilder;
                    return this;
                }

                @Nullable
                public Image build() {
                    // Needs a drawable or a non-empty URL. A size alone cannot create an image,
                    // and a size builder that yields null leaves the size unknown.
                    return drawable != null || !TextUtils.isEmpty(url)
                            ? new Image(url, drawable, sizePixelsBuilder == null ? null : sizePixelsBuilder.build())
                            : null;
                }
            }

            public static final class SizePixels {
                public final int width;
                public final int height;

                SizePixels(int width, int height) {
                    this.width = width;
                    this.height = height;
                }

                public final float getAspectRatio() {
                    // A zero height would divide by zero, so 1 is returned instead. Example:
                    // 1200x628 gives about 1.91, and 300x0 gives 1.
                    return height == 0 ? 1f : (float) width / (float) height;
                }

                public final Builder newBuilder() {
                    return new Builder(this);
                }

                public static class Builder {
                    /**
                     * Boxed Integer fields let build() tell an unset dimension apart from an
                     * explicit 0.
                     */
                    private Integer width;
                    private Integer height;

                    public Builder() {

                    }

                    private Builder(SizePixels size) {
                        this.width = size.width;
                        this.height = size.height;
                    }

                    public Builder setWidth(Integer width) {
                        this.width = width;
                        return this;
                    }

                    public Builder setHeight(Integer height) {
                        this.height = height;
                        return this;
                    }

                    public SizePixels build() {
                        // Both dimensions must be set. Setting only the width yields null, and the
                        // image then reports -1 for both sizes.
                        return width == null || height == null
                                ? null
                                : new SizePixels(width, height);
                    }
                }
            }
        }

        public static class Rating implements com.privito.sdk.nativead.model.Rating {
            /**
             * Scale is the maximum of the rating range. When none is given it becomes 5.0 at build
             * time.
             */
            public final double value;
            public final double scale;

            private Rating(double value, double scale) {
                this.value = value;
                this.scale = scale;
            }

            @Override
            public double getScale() {
                return scale;
            }

            @Override
            public double getValue() {
                return value;
            }

            public Builder newBuilder() {
                return new Builder(this);
            }

            public static class Builder {
                /**
                 * Boxed Double fields let build() detect an unset value or scale.
                 */
                private Double value;
                private Double scale;

                public Builder() {

                }

                private Builder(Rating rating) {
                    this.value = rating.value;
                    this.scale = rating.scale;
                }

                public Builder setValue(Double value) {
                    this.value = value;
                    return this;
                }

                public Builder setScale(Double scale) {
                    this.scale = scale;
                    return this;
                }

                public Rating build() {
                    // The value is required. With no scale, 5.0 is written into the builder
                    // itself, so later builds from this builder also use 5.0. Example: value 4.2
                    // with no scale gives Rating(4.2, 5.0).
                    if (value == null) {
                        return null;
                    } else {
                        if (scale == null) {
                            scale = 5.0;
                        }
                        return new Rating(value, scale);
                    }
                }
            }
        }

        /**
         * Keeps a child builder for each structured asset and plain strings for the texts. Each
         * child builder is built only in build().
         */
        public static class Builder {
            @Nullable
            private Image.Builder imageBuilder;
            @Nullable
            private Image.Builder iconBuilder;
            @Nullable
            private VastTag.Builder vastTagBuilder;
            @Nullable
            private String text;
            @Nullable
            private String title;
            @Nullable
            private String callToAction;
            @Nullable
            private Rating.Builder starRatingBuilder;
            @Nullable
            private AdChoice.Builder adChoiceBuilder;

            public Builder() {
            }

            @SuppressWarnings("ConstantConditions")
            public Builder(@NonNull AdData adData) {
                // Each sub-object is turned back into its own builder, so the copy can be changed
                // through the Setter methods and rebuilt into a new AdData.
                imageBuilder = adData.image == null ? null : adData.image.newBuilder();
                iconBuilder = adData.icon == null ? null : adData.icon.newBuilder();
                vastTagBuilder = adData.vastTag == null ? null : adData.vastTag.newBuilder();
                text = adData.text;
                title = adData.title;
                callToAction = adData.callToAction;
                starRatingBuilder = adData.starRating == null ? null : adData.starRating.newBuilder();
                adChoiceBuilder = adData.adChoice == null ? null : adData.adChoice.newBuilder();
            }

            public Builder(@NonNull JSONObject jsonObject) {
                // Image and icon come from plain URL strings; no size or drawable is read from
                // JSON.
                if (jsonObject.optString("image", null) != null) {
                    imageBuilder = new Image.Builder()
                            .setUrl(jsonObject.optString("image", null));
                }
                if (jsonObject.optString("icon", null) != null) {
                    iconBuilder = new Image.Builder()
                            .setUrl(jsonObject.optString("icon", null));
                }
                // The key is lowercase "vasttag", and only the XML string is stored. No VastModel
                // is parsed here.
                if (jsonObject.optString("vasttag", null) != null){
                    vastTagBuilder = new VastTag.Builder()
                            .setXml(jsonObject.optString("vasttag", null));
                }
                text = jsonObject.optString("text", null);
                title = jsonObject.optString("title", null);
                // The call-to-action text is read from "callToActionTitle", not "callToAction".
                callToAction = jsonObject.optString("callToActionTitle", null);
                // -1 is the marker for an absent or non-numeric starRating, so a stored value of
                // -1 also counts as no rating. The scale is not read from JSON and defaults to 5.0
                // at build.
                if (jsonObject.optDouble("starRating", -1) != -1){
                    starRatingBuilder = new Rating.Builder()
                            .setValue(jsonObject.optDouble("starRating"));
                }
            }

            @NonNull
            public Builder setImage(@NonNull Setter<Image.Builder> setter) {
                // The image builder is created on first use. The setter's return value replaces
                // it, and null drops the image.
                if (imageBuilder == null) {
                    imageBuilder = new Image.Builder();
                }
                imageBuilder = setter.set(imageBuilder);
                return this;
            }

            @NonNull
            public Builder setIcon(@NonNull Setter<Image.Builder> setter) {
                // Same pattern for the icon: create if absent, then store what the setter returns.
                if (iconBuilder == null) {
                    iconBuilder = new Image.Builder();
                }
                iconBuilder = setter.set(iconBuilder);
                return this;
            }

            @NonNull
            public Builder setVastTag(@NonNull Setter<VastTag.Builder> setter) {
                // The tag builder is created on demand. The tag still builds to null unless the
                // setter supplies xml or a model.
                if (vastTagBuilder == null) {
                    vastTagBuilder = new VastTag.Builder();
                }
                vastTagBuilder = setter.set(vastTagBuilder);
                return this;
            }

            @NonNull
            public Builder setText(@Nullable String text) {
                this.text = text;
                return this;
            }

            @NonNull
            public Builder setTitle(@Nullable String title) {
                this.title = title;
                return this;
            }

            @NonNull
            public Builder setCallToAction(@Nullable String callToAction) {
                this.callToAction = callToAction;
                return this;
            }

            @NonNull
            public Builder setStarRating(@NonNull Setter<Rating.Builder> setter) {
                // A fresh Rating.Builder has no value, so the setter must call setValue or the
                // rating builds to null.
                if (starRatingBuilder == null) {
                    starRatingBuilder = new Rating.Builder();
                }
                starRatingBuilder = setter.set(starRatingBuilder);
                return this;
            }

            @NonNull
            public Builder setAdChoice(@NonNull Setter<AdChoice.Builder> setter) {
                // Creates an empty AdChoice.Builder when none exists. The setter must supply an
                // icon and a click URL for the badge to survive build().
                if (adChoiceBuilder == null) {
                    adChoiceBuilder = new AdChoice.Builder();
                }
                adChoiceBuilder = setter.set(adChoiceBuilder);
                return this;
            }

            @NonNull
            public Builder setAdChoice(AdChoice.Builder adChoiceBuilder) {
                // Replaces the ad-choice builder outright. The JSON and map constructors of
                // NativeAdData.Builder use this overload, and passing null removes the badge.
                this.adChoiceBuilder = adChoiceBuilder;
                return this;
            }

            @NonNull
            public AdData build() {
                // Always returns an AdData, even when every field ends up null. Each child builder
                // may still drop its own part.
                return new AdData(
                        imageBuilder == null ? null : imageBuilder.build(),
                        iconBuilder == null ? null : iconBuilder.build(),
                        vastTagBuilder == null ? null : vastTagBuilder.build(),
                        text,
                        title,
                        callToAction,
                        starRatingBuilder == null ? null : starRatingBuilder.build(),
                        adChoiceBuilder == null ? null : adChoiceBuilder.build()
                );
            }
        }
    }

    /**
     * A pair of links in which the fallback is tried only when the destination cannot be opened.
     */
    public static class ClickUrl implements com.privito.sdk.nativead.model.ClickUrl {
        @Nullable
        private final String destinationUrl;
        @Nullable
        private final String fallbackUrl;

        ClickUrl(@Nullable String destinationUrl, @Nullable String fallbackUrl) {
            this.destinationUrl = destinationUrl;
            this.fallbackUrl = fallbackUrl;
        }

        private static boolean tryOpenUrl(@NonNull Context context, @Nullable String strUri) {
            // Reports true only when startActivity returned normally. A null or empty string
            // returns false without trying, which lets openWithFallback move on.
            boolean opened = false;
            if (!TextUtils.isEmpty(strUri)) {
                final Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(strUri)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    opened = true;
                } catch (ActivityNotFoundException e) {
                    Logger.error("Cannot open " + intent.toUri(0));
                }
            }
            return opened;
        }

        final void openWithFallback(@NonNull Context context) {
            if (!tryOpenUrl(context, destinationUrl)) {
                tryOpenUrl(context, fallbackUrl);
            }
        }

        @Nullable
        @Override
        public String getDestinationUrl() {
            return destinationUrl;
        }

        @Nullable
        @Override
        public String getFallbackUrl() {
            return fallbackUrl;
        }

        @NonNull
        public Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * Both fields are final and there are no setters, so a ClickUrl can only be copied or read
         * from JSON.
         */
        public static class Builder {
            @Nullable
            private final String destinationUrl;
            @Nullable
            private final String fallbackUrl;

            public Builder(@NonNull ClickUrl clickUrl) {
                destinationUrl = clickUrl.destinationUrl;
                fallbackUrl = clickUrl.fallbackUrl;
            }

            public Builder(@NonNull JSONObject jsonObject) {
                // Reads the "direct" and "fallback" keys. A missing key leaves that URL null.
                destinationUrl = jsonObject.optString("direct", null);
                fallbackUrl = jsonObject.optString("fallback", null);
            }

            @Nullable
            public ClickUrl build() {
                // Returns null only when both URLs are empty. One non-empty URL is enough for a
                // ClickUrl.
                return TextUtils.isEmpty(destinationUrl) && TextUtils.isEmpty(fallbackUrl)
                        ? null
                        : new ClickUrl(destinationUrl, fallbackUrl);
            }
        }
    }

    /**
     * Gathers ad data and click URL builders. Only ad data is required for build() to produce a
     * NativeAdData.
     */
    public static class Builder {
        @Nullable
        private AdData.Builder adDataBuilder;
        @Nullable
        private ClickUrl.Builder clickUrlBuilder;

        private Builder(@NonNull NativeAdData nativeAdData) {
            adDataBuilder = nativeAdData.adData.newBuilder();
            // The copy keeps a missing click URL missing rather than creating an empty builder.
            clickUrlBuilder = nativeAdData.clickUrl == null ? null : nativeAdData.clickUrl.newBuilder();
        }

        public Builder(@NonNull Map<String, String> serverParameters) {
            try {
                // Each map value is itself JSON text and is parsed here. A JSONException stops the
                // remaining steps but keeps builders already set. Example: valid "native" with
                // malformed "url" keeps the ad data but has no click URL and skips "adChoice".
                if (serverParameters.get("native") != null) {
                    adDataBuilder = new AdData.Builder(
                            new JSONObject(serverParameters.get("native")));
                }
                if (serverParameters.get("url") != null) {
                    clickUrlBuilder = new ClickUrl.Builder(
                            new JSONObject(serverParameters.get("url")));
                }
                // adDataBuilder is only set when "native" was present. An "adChoice" without
                // "native" is skipped.
                if (serverParameters.get("adChoice") != null && adDataBuilder != null) {
                    adDataBuilder.setAdChoice(
                            new AdData.AdChoice.Builder(
                                    new JSONObject(serverParameters.get("adChoice"))));
                }
            } catch (JSONException ignore) {

            }
        }

        public Builder(@NonNull JSONObject jsonObject) {
            // Unlike the map constructor, these keys must hold nested JSON objects. optJSONObject
            // returns null for a missing key or a non-object value, so nothing throws, and a
            // "native" given as a string is ignored.
            if (jsonObject.optJSONObject("native") != null) {
                adDataBuilder = new AdData.Builder(jsonObject.optJSONObject("native"));
            }
            if (jsonObject.optJSONObject("url") != null) {
                clickUrlBuilder = new ClickUrl.Builder(jsonObject.optJSONObject("url"));
            }
            // As in the map constructor, this relies on "native" having created adDataBuilder. An
            // "adChoice" object without a "native" object is skipped.
            if (jsonObject.optJSONObject("adChoice") != null && adDataBuilder != null) {
                adDataBuilder.setAdChoice(
                        new AdData.AdChoice.Builder(jsonObject.optJSONObject("adChoice")));
            }
        }

        @NonNull
        public Builder setAdData(@NonNull AdData adData) {
            // Replaces any ad data builder set earlier, including one from JSON together with its
            // ad choice.
            adDataBuilder = adData.newBuilder();
            return this;
        }

        @NonNull
        public Builder setAdData(@NonNull Setter<AdData.Builder> setter) {
            // Lets callers build ad data from nothing. The setter's result is stored as is, and a
            // null result makes build() return null.
            if (adDataBuilder == null) {
                adDataBuilder = new AdData.Builder();
            }
            adDataBuilder = setter.set(adDataBuilder);
            return this;
        }

        @Nullable
        public NativeAdData build() {
            // Returns null when no ad data builder exists, for example when "native" was missing
            // or failed to parse. The click URL is optional and may build to null.
            return adDataBuilder != null
                    ? new NativeAdData(adDataBuilder.build(),
                    clickUrlBuilder != null ? clickUrlBuilder.build() : null)
                    : null;
        }
    }

    /**
     * Receives the current or freshly created builder and returns the builder to keep. Returning
     * the same instance after changing it is the usual case.
     */
    public interface Setter<T> {
        T set(@NonNull T appendee);
    }
}
