/*
 * Binds a native ad's data to child views that the caller registers, either by id or as instances,
 * and styles those views from optional attributes. The nested Attributes type holds one optional
 * style object per part. These objects are filled either from XML through TypedArrayWrapper or in
 * code through Setter callbacks, and they are merged field by field by setAttributes. At the start
 * of each render the styles are pushed onto the registered views. renderAdData(adData, boolean)
 * then fills the images, texts and rating bar and empties the ad-choice and media containers. The
 * overloads that take an ad-choice view or media call it first and then put those views into their
 * containers. Part views must be registered before rendering, and getClickableViews reflects the
 * clickable flag from the most recent render.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Printer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privito.sdk.Styleable;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.ui.listener.UrlClickListener;
import com.mobile.bizo.tattoo.two.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View that can display {@link com.privito.sdk.mediation.NativeAdData.AdData}.
 * <p>
 * You can create it manually or with XML.
 * Its parts are given with {@link #setIconView(ImageView) icon}, {@link #setCoverImageView(ImageView) cover image},
 * {@link #setCallToActionView(TextView) call to action} and the other setters.
 * <p>
 * If you have specific data you can render it via {@link #renderAdData(NativeAdData.AdData)}, {@link #renderAdData(NativeAdData.AdData, boolean)}.
 */
@SuppressWarnings("unused")
public class NativeAdView extends FrameLayout {

    /**
     * Read by toString, so it is the only ad-specific value that dump prints.
     */
    public String adId;

    /**
     * Each part view below is optional. Every use in this class checks for null first, so a layout
     * may leave out any part and rendering simply skips it.
     */
    private TextView adAttributionView;

    private TextView callToActionView;
    private ViewGroup adChoiceContainerView;
    private ImageView iconView;
    private ImageView coverImageView;
    private ViewGroup mediaContainerView;
    private ImageView adChoiceIconView;
    private TextView textView;
    private TextView titleView;
    private RatingBar starRatingView;

    /**
     * Overwritten at the start of every renderAdData(adData, boolean) call. getClickableViews adds
     * the media container only while this is true.
     */
    private boolean mediaClickable;

    /**
     * Stays null with the code-only constructor until setAttributes supplies one. While it is
     * null, renderAdData applies no styling at all.
     */
    private Attributes attributes;

    /**
     * No AttributeSet is available here, so no styling is read and attributes stays null.
     */
    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only reads the styles here. The part view fields are still null at this point, so the
        // styles are pushed onto views later, when renderAdData calls Attributes.apply.
        attributes = new Attributes(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        attributes = new Attributes(context, attrs);
    }

    /**
     * Pairs a media view with whether the media container should count as clickable. Instances
     * exist only through the Builder, which never produces one without a view.
     */
    public static class MediaParams {
        final View view;
        final boolean clickable;

        private MediaParams(View view, boolean clickable) {
            this.view = view;
            this.clickable = clickable;
        }

        /**
         * clickable defaults to false, so media built without setClickable is shown but is not
         * listed by getClickableViews.
         */
        public static class Builder {
            private View view;
            private boolean clickable;

            public Builder setClickable(boolean clickable) {
                this.clickable = clickable;
                return this;
            }

            public MediaParams build() {
                // Returns null when no media view was set. renderAdData then treats the call as
                // having no media: the media container is hidden and the cover image is shown
                // instead.
                return view == null ? null : new MediaParams(view, clickable);
            }

            /**
             * @param mediaView {@link View} (or it's descendant) that will be placed to the media container if it is specified.
             * @return {@link Builder}
             */
            public Builder setMediaView(View mediaView) {
                this.view = mediaView;
                return this;
            }
        }
    }

    /**
     * Interface for creating {@link NativeAdView} in code (not XML).
     */
    public interface Builder {

        /**
         * Create {@link NativeAdView} for specific {@link Context} and {@code parent}.
         *
         * @param context {@link Context} that will be used to create {@link NativeAdView}.
         * @param parent  {@link ViewGroup} the view is created for.
         * @return {@link NativeAdView} instance which can render {@link com.privito.sdk.mediation.NativeAdData.AdData}.
         */
        NativeAdView createAdView(Context context, ViewGroup parent);

    }

    /**
     * One nullable style object per ad part. A null part means the matching view is left as it is,
     * and a non-null field inside a part means that property is forced onto the view.
     */
    public static class Attributes {
        private AdAttribution adAttribution;
        private CallToAction callToAction;
        private Description description;
        private Icon icon;
        private CoverImage coverImage;
        private StarRating starRating;
        private Title title;

        /**
         * The set* methods ignore the returned value. A Setter must change the object it receives,
         * not return a replacement.
         */
        public interface Setter<T> {
            T set(T item);
        }

        public Attributes() {

        }

        public Attributes(Context context, AttributeSet attrs) {
            // Every part constructor reads its own indexes from this single wrapper. The wrapper
            // is used only within this constructor.
            final TypedArrayWrapper typedArray = new TypedArrayWrapper(context.obtainStyledAttributes(attrs, Styleable.NativeAdView));
            try {
                // StarRating builds its drawable from typedArray.getResources() during
                // construction, so it must run before the recycle in the finally block.
                starRating = new StarRating(typedArray);
                icon = new Icon(typedArray);
                coverImage = new CoverImage(typedArray);
                adAttribution = new AdAttribution(typedArray);
                title = new Title(typedArray);
                description = new Description(typedArray);
                callToAction = new CallToAction(typedArray);
            } finally {
                // Recycled even if a part constructor throws. The wrapper must not be read after
                // this point.
                typedArray.typedArray.recycle();
            }
        }

        /**
         * <pre>
         * STYLE
         * TEXT_SIZE
         * TEXT_COLOR
         * </pre>
         */
        public Attributes setAdAttribution(Setter<AdAttribution> setter) {
            // Creating the part on demand guarantees that the Setter receives a non-null object.
            // Every set* method below follows the same pattern, so repeated calls keep changing
            // the same part object.
            if (adAttribution == null) {
                adAttribution = new AdAttribution();
            }
            setter.set(adAttribution);
            return this;
        }

        /**
         * Set background for button, text for button if button hasn't own text, change text font, font size, font style.
         *
         * <pre>
         * MARGIN_TOP
         * MARGIN_BOTTOM
         * MARGIN_LEFT
         * MARGIN_RIGHT
         * STYLE
         * TEXT_SIZE
         * TEXT_COLOR
         * MAX_LENGTH_EMS
         * </pre>
         */
        public Attributes setCallToAction(Setter<CallToAction> setter) {
            if (callToAction == null) {
                callToAction = new CallToAction();
            }

            setter.set(callToAction);
            return this;
        }

        /**
         * Sets background for the cover image.
         * NOTE: it doesn't affects icon background.
         *
         * <pre>
         * MARGIN_TOP
         * MARGIN_BOTTOM
         * MARGIN_LEFT
         * MARGIN_RIGHT
         * POSITION
         * </pre>
         */
        public Attributes setCoverImage(Setter<CoverImage> setter) {
            if (coverImage == null) {
                coverImage = new CoverImage();
            }
            setter.set(coverImage);
            return this;
        }

        /**
         * <pre>
         * MARGIN_LEFT
         * MARGIN_RIGHT
         * STYLE
         * TEXT_SIZE
         * TEXT_COLOR
         * MAX_LENGTH_EMS
         * </pre>
         */
        public Attributes setDescription(Setter<Description> setter) {
            if (description == null) {
                description = new Description();
            }

            setter.set(description);
            return this;
        }

        /**
         * <pre>
         * MARGIN_TOP
         * MARGIN_BOTTOM
         * MARGIN_LEFT
         * MARGIN_RIGHT
         * WIDTH
         * HEIGHT
         * </pre>
         */
        public Attributes setIcon(Setter<Icon> setter) {
            if (icon == null) {
                icon = new Icon();
            }
            setter.set(icon);
            return this;
        }

        /**
         * <pre>
         * STYLE
         * </pre>
         */
        public Attributes setStarRating(Setter<StarRating> setter) {
            if (starRating == null) {
                starRating = new StarRating();
            }
            setter.set(starRating);
            return this;
        }

        /**
         * <pre>
         * STYLE
         * TEXT_SIZE
         * TEXT_COLOR
         * </pre>
         */
        public Attributes setTitle(Setter<Title> setter) {
            if (title == null) {
                title = new Title();
            }
            setter.set(title);
            return this;
        }

        /**
         * Merges another set into this one. For each part present in other, the matching part here
         * is created if it is missing, and then only the non-null fields that the part's setFields
         * copies are taken over. Example: this title has colour red and size 14px, and other's
         * title has only size 20px; the result is red at 20px.
         */
        public void setAttributes(Attributes other) {
            if (other.icon != null) {
                if (icon == null) {
                    icon = new Icon();
                }
                icon.setFields(other.icon);
            }
            if (other.coverImage != null) {
                if (coverImage == null) {
                    coverImage = new CoverImage();
                }
                coverImage.setFields(other.coverImage);
            }
            if (other.starRating != null) {
                if (starRating == null) {
                    starRating = new StarRating();
                }
                starRating.setFields(other.starRating);
            }
            if (other.adAttribution != null) {
                if (adAttribution == null) {
                    adAttribution = new AdAttribution();
                }
                adAttribution.setFields(other.adAttribution);
            }
            if (other.title != null) {
                if (title == null) {
                    title = new Title();
                }
                title.setFields(other.title);
            }
            if (other.description != null) {
                if (description == null) {
                    description = new Description();
                }
                description.setFields(other.description);
            }
            if (other.callToAction != null) {
                if (callToAction == null) {
                    callToAction = new CallToAction();
                }
                callToAction.setFields(other.callToAction);
            }
        }

        /**
         * Styles a part only when both its view and its style object exist. renderAdData calls
         * this before it writes any ad data, so default texts set here fill only views that are
         * still empty at that moment, such as a freshly inflated view.
         */
        public void apply(NativeAdView nativeAdView) {
            // renderAdData calls this before renderRatingBarView sets numStars from the ad. The
            // star-size width computed in StarRating.apply therefore uses the star count the bar
            // already had.
            if (nativeAdView.getStarRatingView() != null && starRating != null) {
                starRating.apply(nativeAdView.getStarRatingView());
            }
            if (nativeAdView.getAdAttributionView() != null && adAttribution != null) {
                adAttribution.apply(nativeAdView.getAdAttributionView());
            }
            if (nativeAdView.getTitleView() != null && title != null) {
                title.apply(nativeAdView.getTitleView());
            }
            if (nativeAdView.getIconView() != null && icon != null) {
                icon.applyToView(nativeAdView.getIconView());
            }
            if (nativeAdView.getCoverImageView() != null && coverImage != null) {
                coverImage.applyToView(nativeAdView.getCoverImageView());
            }
            if (nativeAdView.getTextView() != null && description != null) {
                description.apply(nativeAdView.getTextView());
            }
            if (nativeAdView.getCallToActionView() != null && callToAction != null) {
                callToAction.apply(nativeAdView.getCallToActionView());
            }
        }

        /**
         * Title text styling: typeface style, pixel size, colour and max ems, read from the title*
         * attributes. Nothing is added beyond SizedText.
         */
        public static class Title extends SizedText {
            public Title() {
                super();
            }

            public Title(TypedArrayWrapper typedArray) {
                super(typedArray, new SizedText.Indexes()
                        .setStyleIndex(Styleable.NativeAdView_titleStyle)
                        .setSizeIndex(Styleable.NativeAdView_titleTextSize)
                        .setColorIndex(Styleable.NativeAdView_titleTextColor)
                        .setMaxEmsIndex(Styleable.NativeAdView_titleMaxEms)
                );
            }

            @Override
            final Text self() {
                return this;
            }

            @Override
            public void apply(TextView textView) {
                super.apply(textView);
            }

            /**
             * Casts without checking, so passing any Text that is not a Title throws
             * ClassCastException. The other parts' setFields(Text) overrides behave the same way.
             */
            @Override
            public void setFields(Text text) {
                setFields((Title) text);
            }

            /**
             * Copies the colour, typeface style and size only when they are non-null in the
             * source, so unset source values never erase values already set here.
             */
            public void setFields(Title text) {
                if (text != null) {
                    if (text.textColor != null) {
                        textColor = text.textColor;
                    }

                    if (text.typefaceStyle != null) {
                        typefaceStyle = text.typefaceStyle;
                    }

                    if (text.textSize != null) {
                        textSize = text.textSize;
                    }
                }
            }
        }

        /**
         * Call-to-action styling: on top of the text styling it adds margins, a background colour
         * or resource, and a fallback label used when the view has no text.
         */
        public static class CallToAction extends SizedText {
            private final Margins margins;

            private Integer backgroundColor;
            private Integer backgroundResource;
            private CharSequence defaultText;
            private Integer defaultTextRes;

            public CallToAction() {
                super();
                margins = new Margins();
            }

            public CallToAction(TypedArrayWrapper typedArray) {
                super(typedArray, new SizedText.Indexes()
                        .setStyleIndex(Styleable.NativeAdView_callToActionStyle)
                        .setSizeIndex(Styleable.NativeAdView_callToActionTextSize)
                        .setColorIndex(Styleable.NativeAdView_callToActionTextColor)
                        .setMaxEmsIndex(Styleable.NativeAdView_callToActionMaxEms)
                );
                // The XML branch below is the one used by Attributes(Context, AttributeSet). This
                // null branch gives the same empty margins that the no-argument constructor gives.
                if (typedArray == null) {
                    margins = new Margins();
                } else {
                    // Passes the left, right, top and bottom attributes in that order. Each
                    // attribute that is absent or unreadable comes through as null.
                    margins = new Margins(
                            typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_callToActionMarginLeft),
                            typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_callToActionMarginRight),
                            typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_callToActionMarginTop),
                            typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_callToActionMarginBottom)
                    );
                }
                if (typedArray != null) {
                    // getColorOrNull treats 0 as unset, so a colour that resolves to 0 in XML
                    // leaves backgroundColor null and the background is not changed.
                    backgroundColor = typedArray.getColorOrNull(Styleable.NativeAdView_callToActionBackgroundColor);
                    backgroundResource = typedArray.getResourceIdOrNull(Styleable.NativeAdView_callToActionBackground);
                    defaultText = typedArray.getTextOrNull(Styleable.NativeAdView_callToActionText);
                }
            }

            @SuppressWarnings("MagicNumber")
            @Override
            public void apply(TextView textView) {
                super.apply(textView);

                // Margins are applied before the background and the text, and they are applied on
                // every render because apply runs at the start of each renderAdData.
                Margins.applyTo(margins, textView);
                if (backgroundColor != null) {
                    textView.setBackgroundColor(backgroundColor);
                }

                // Runs after the colour. When both are set, the resource replaces the colour
                // background, because setBackgroundResource swaps the whole background drawable.
                if (backgroundResource != null) {
                    textView.setBackgroundResource(backgroundResource);
                }

                // Precedence of the label: text the view already has wins, then defaultTextRes,
                // then defaultText. Example: the view is empty and both fallbacks are set, so the
                // string resource is shown.
                if (!TextUtils.isEmpty(textView.getText())) {
                    // do nothing, we have already text here
                } else if (defaultTextRes != null) {
                    textView.setText(defaultTextRes);
                } else if (defaultText != null) {
                    textView.setText(defaultText);
                }
            }

            /**
             * Values are stored boxed so that non-null means "explicitly set". setFields and apply
             * both rely on that to decide what to copy or apply.
             */
            public CallToAction setBackgroundColor(int backgroundColor) {
                this.backgroundColor = backgroundColor;
                return this;
            }

            public CallToAction setBackgroundResource(int backgroundResource) {
                this.backgroundResource = backgroundResource;
                return this;
            }

            public CallToAction setDefaultText(int text) {
                this.defaultTextRes = text;
                return this;
            }

            public CallToAction setDefaultText(CharSequence text) {
                this.defaultText = text;
                return this;
            }

            public CallToAction setMargin(int margin) {
                Margins.setAllMargins(margins, margin);
                return this;
            }

            public CallToAction setMarginTop(int margin) {
                margins.marginTop = margin;
                return this;
            }

            public CallToAction setMarginBottom(int margin) {
                margins.marginBottom = margin;
                return this;
            }

            /**
             * Left is stored in the start field, and setMarginRight below stores into the end
             * field.
             */
            public CallToAction setMarginLeft(int margin) {
                margins.marginStart = margin;
                return this;
            }

            public CallToAction setMarginRight(int margin) {
                margins.marginEnd = margin;
                return this;
            }

            /**
             * Merges field by field, including each of the four margins separately, so setting
             * only a top margin in the source leaves the other three margins here unchanged.
             */
            public void setFields(CallToAction text) {
                if (text != null) {
                    if (text.textColor != null) {
                        textColor = text.textColor;
                    }

                    if (text.typefaceStyle != null) {
                        typefaceStyle = text.typefaceStyle;
                    }

                    if (text.textSize != null) {
                        textSize = text.textSize;
                    }

                    if (text.defaultText != null) {
                        defaultText = text.defaultText;
                    }

                    if (text.defaultTextRes != null) {
                        defaultTextRes = text.defaultTextRes;
                    }

                    if (text.backgroundColor != null) {
                        backgroundColor = text.backgroundColor;
                    }

                    if (text.backgroundResource != null) {
                        backgroundResource = text.backgroundResource;
                    }

                    if (text.margins.marginBottom != null) {
                        margins.marginBottom = text.margins.marginBottom;
                    }

                    if (text.margins.marginTop != null) {
                        margins.marginTop = text.margins.marginTop;
                    }

                    if (text.margins.marginEnd != null) {
                        margins.marginEnd = text.margins.marginEnd;
                    }

                    if (text.margins.marginStart != null) {
                        margins.marginStart = text.margins.marginStart;
                    }
                }
            }

            @Override
            public void setFields(Text text) {
                setFields((CallToAction) text);
            }

            @Override
            final Text self() {
                return this;
            }
        }

        /**
         * Body-text styling: the text properties plus horizontal margins.
         */
        public static class Description extends SizedText {
            private final Margins margins;

            public Description() {
                super();
                margins = new Margins();
            }

            public Description(TypedArrayWrapper typedArray) {
                super(typedArray, new SizedText.Indexes()
                        .setStyleIndex(Styleable.NativeAdView_descriptionStyle)
                        .setSizeIndex(Styleable.NativeAdView_descriptionTextSize)
                        .setColorIndex(Styleable.NativeAdView_descriptionTextColor)
                        .setMaxEmsIndex(Styleable.NativeAdView_descriptionMaxEms)
                );
                if (typedArray == null) {
                    margins = new Margins();
                } else {
                    // resolveDimensionPixelSize(null) always returns null, so only the start and
                    // end margins can come from XML. Top and bottom stay unset unless they are
                    // copied in through setFields.
                    margins = new Margins(
                            typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_descriptionMarginStart),
                            typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_descriptionMarginEnd),
                            typedArray.resolveDimensionPixelSize(null),
                            typedArray.resolveDimensionPixelSize(null)
                    );
                }
            }

            @SuppressWarnings("MagicNumber")
            @Override
            public void apply(TextView textView) {
                super.apply(textView);

                // Runs after the text styling, so the view gets its margins on every render.
                Margins.applyTo(margins, textView);
            }

            /**
             * Only horizontal setters exist here, unlike CallToAction, which also offers top,
             * bottom and all-sides setters.
             */
            public Description setMarginLeft(int margin) {
                margins.marginStart = margin;
                return this;
            }

            public Description setMarginRight(int margin) {
                margins.marginEnd = margin;
                return this;
            }

            public void setFields(Description text) {
                if (text != null) {
                    if (text.textColor != null) {
                        textColor = text.textColor;
                    }

                    if (text.typefaceStyle != null) {
                        typefaceStyle = text.typefaceStyle;
                    }

                    if (text.textSize != null) {
                        textSize = text.textSize;
                    }

                    if (text.margins.marginBottom != null) {
                        margins.marginBottom = text.margins.marginBottom;
                    }

                    if (text.margins.marginBottom != null) {
                        margins.marginTop = text.margins.marginTop;
                    }

                    if (text.margins.marginEnd != null) {
                        margins.marginEnd = text.margins.marginEnd;
                    }

                    if (text.margins.marginStart != null) {
                        margins.marginStart = text.margins.marginStart;
                    }
                }
            }

            @Override
            public void setFields(Text text) {
                setFields((Description) text);
            }

            @Override
            final Text self() {
                return this;
            }
        }

        /**
         * Attribution label styling. It extends Text directly, so there is no max-ems setting, and
         * it adds a fallback label.
         */
        public static class AdAttribution extends Text {
            private CharSequence defaultText;
            private Integer defaultTextRes;

            public AdAttribution() {
                super();
            }

            public AdAttribution(TypedArrayWrapper typedArray) {
                super(typedArray, new Text.Indexes()
                        .setStyleIndex(Styleable.NativeAdView_adAttributionStyle)
                        .setSizeIndex(Styleable.NativeAdView_adAttributionTextSize)
                        .setColorIndex(Styleable.NativeAdView_adAttributionTextColor)
                );
                if (typedArray != null) {
                    // Only the CharSequence fallback comes from XML. A resource fallback can be
                    // set only in code through setDefaultText(int).
                    defaultText = typedArray.getTextOrNull(Styleable.NativeAdView_adAttributionText);
                }
            }

            @Override
            final Text self() {
                return this;
            }

            @SuppressWarnings("MagicNumber")
            @Override
            public void apply(TextView textView) {
                super.apply(textView);

                // Fills only an empty view, and a resource id wins over a CharSequence. apply runs
                // before renderAdData's own empty check, so this fallback takes precedence over
                // the built-in attribution string used there.
                if (TextUtils.isEmpty(textView.getText())) {
                    if (defaultTextRes != null) {
                        textView.setText(defaultTextRes);
                    } else if (defaultText != null) {
                        textView.setText(defaultText);
                    }
                }
            }

            /**
             * This text will be shown if the view has no text of its own.
             *
             * @param defaultText Optional {@link CharSequence}.
             * @return {@link AdAttribution}
             */
            public AdAttribution setDefaultText(CharSequence defaultText) {
                this.defaultText = defaultText;
                return this;
            }

            /**
             * This text will be shown if the view has no text of its own.
             *
             * @param resId Optional resource identifier.
             * @return {@link AdAttribution}
             */
            public AdAttribution setDefaultText(int resId) {
                this.defaultTextRes = resId;
                return this;
            }

            public void setFields(AdAttribution text) {
                if (text != null) {
                    if (text.textColor != null) {
                        textColor = text.textColor;
                    }

                    if (text.typefaceStyle != null) {
                        typefaceStyle = text.typefaceStyle;
                    }

                    if (text.textSize != null) {
                        textSize = text.textSize;
                    }

                    if (text.defaultText != null) {
                        defaultText = text.defaultText;
                    }

                    if (text.defaultTextRes != null) {
                        defaultTextRes = text.defaultTextRes;
                    }
                }
            }

            @Override
            public void setFields(Text text) {
                setFields((AdAttribution) text);
            }
        }

        /**
         * Star-size styling for the rating bar. It holds the chosen size and a layered progress
         * drawable built from three star images.
         */
        public static class StarRating {
            private Style style;
            private Drawable progressDrawable;

            public enum Style {
                /**
                 * Each constant pairs a dimension for one star's side with three drawables in the
                 * order empty, half, full. createRatingDrawable reads them by position 0, 1 and 2,
                 * so that order must be kept.
                 */
                SMALL(R.dimen.amp_core_rating_star_small,
                        R.drawable.amp_core_star_empty_10dp,
                        R.drawable.amp_core_star_half_fill_10dp,
                        R.drawable.amp_core_star_fill_10dp
                ),
                MEDIUM(R.dimen.amp_core_rating_star_medium,
                        R.drawable.amp_core_star_empty_16dp,
                        R.drawable.amp_core_star_half_fill_16dp,
                        R.drawable.amp_core_star_fill_16dp
                ),
                LARGE(R.dimen.amp_core_rating_star_large,
                        R.drawable.amp_core_star_empty_22dp,
                        R.drawable.amp_core_star_half_fill_22dp,
                        R.drawable.amp_core_star_fill_22dp
                );

                private final int sizeRes;
                private final int[] drawableIds;

                Style(int sizeRes, int... drawableIds) {
                    this.sizeRes = sizeRes;
                    this.drawableIds = drawableIds;
                }

                /**
                 * Returns the enum's own array, not a copy, so callers must treat it as read-only.
                 */
                public final int[] getIds() {
                    return drawableIds;
                }

                public final int getPixelSize(Context context) {
                    return context.getResources().getDimensionPixelSize(sizeRes);
                }
            }

            public StarRating() {

            }

            public StarRating(TypedArrayWrapper typedArray) {
                if (typedArray != null) {
                    // getIntOrNull also maps -1 to null. When the attribute is absent, style and
                    // progressDrawable both stay null, and apply then leaves the bar untouched.
                    Integer type = typedArray.getIntOrNull(Styleable.NativeAdView_starRatingSize);

                    if (type != null) {
                        // XML value 2 selects LARGE and 1 selects MEDIUM. 0 and every other value
                        // fall to SMALL through the default label placed before case 0.
                        switch (type) {
                            case 2: {
                                style = Style.LARGE;
                                break;
                            }

                            case 1:
                                style = Style.MEDIUM;
                                break;

                            default:
                            case 0: {
                                style = Style.SMALL;
                                break;
                            }

                        }
                        progressDrawable = createRatingDrawable(typedArray.typedArray.getResources(), style.getIds());
                    }
                }
            }

            /**
             * Does nothing without a style. The bar must already have layout params, because they
             * are read and changed here without a null check.
             */
            public void apply(RatingBar ratingBar) {
                if (style != null) {
                    // When the style was set in code, the drawable is built lazily from the bar's
                    // own resources and then cached for later renders.
                    if (progressDrawable == null) {
                        progressDrawable = createRatingDrawable(ratingBar.getResources(), style.getIds());
                    }
                    final ViewGroup.LayoutParams layoutParams = ratingBar.getLayoutParams();
                    final int pxSize = style.getPixelSize(ratingBar.getContext());
                    // Makes the bar exactly one star tall and as wide as its stars. Example: a
                    // 32px star size and 5 stars give 160px by 32px.
                    layoutParams.width = pxSize * ratingBar.getNumStars();
                    layoutParams.height = pxSize;
                    ratingBar.setLayoutParams(layoutParams);
                    ratingBar.setProgressDrawable(progressDrawable);
                }
            }

            public StarRating setStarRatingStyle(Style style) {
                this.style = style;
                return this;
            }

            /**
             * Takes the source's style and drawable only when they are non-null. A source that has
             * only a style keeps whatever drawable is already cached here.
             */
            public void setFields(StarRating text) {
                if (text != null) {
                    if (text.style != null) {
                        style = text.style;
                    }

                    if (text.progressDrawable != null) {
                        this.progressDrawable = text.progressDrawable;
                    }
                }
            }

            /**
             * RoundRectShape expects eight radii, as x and y pairs for the four corners, so this
             * rounds every corner by 5px in both directions.
             */
            private static final float[] corners = new float[]{5, 5, 5, 5, 5, 5, 5, 5};

            /**
             * Builds a three-layer drawable for RatingBar. The empty star is tiled across the
             * width as a shader; the half and full stars are tiled the same way but wrapped in
             * ClipDrawables, so the bar's level reveals them from the start edge.
             */
            private static Drawable createRatingDrawable(Resources resources, final int[] drawablesIds) {
                final Drawable[] drawables = new Drawable[3];

                @SuppressWarnings("deprecation")
                final Drawable emptyDrawable = resources.getDrawable(drawablesIds[0]);
                // When there is no empty-star image, layer 0 is left null and LayerDrawable is
                // given a null layer in that slot.
                if (emptyDrawable == null) {
                    drawables[0] = null;
                } else {
                    final RoundRectShape roundRectShape = new RoundRectShape(corners, null, null);
                    final ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);

                    // REPEAT tiles the star horizontally across whatever width the bar has, and
                    // CLAMP stretches the edge pixels vertically if the bar is taller than the
                    // image.
                    shapeDrawable.getPaint().setShader(new BitmapShader(toBitmap(emptyDrawable), Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));

                    drawables[0] = shapeDrawable;
                }

                @SuppressWarnings("deprecation")
                final Drawable halfDrawable = resources.getDrawable(drawablesIds[1]);
                drawables[1] = createClipDrawable(halfDrawable);

                @SuppressWarnings("deprecation")
                final Drawable fullDrawable = resources.getDrawable(drawablesIds[2]);
                drawables[2] = createClipDrawable(fullDrawable);

                final LayerDrawable layerDrawable = new LayerDrawable(drawables);
                // ProgressBar finds its layers by these ids. The layer tagged progress, here the
                // full star, is the one clipped to the current rating.
                layerDrawable.setId(0, android.R.id.secondaryProgress);
                layerDrawable.setId(1, android.R.id.background);
                layerDrawable.setId(2, android.R.id.progress);
                return layerDrawable;
            }

            /**
             * A null image gives a null layer. Otherwise the star is tiled in a rounded shape and
             * clipped horizontally from the start side, so a level of half the maximum shows the
             * first half of the width.
             */
            private static ClipDrawable createClipDrawable(Drawable drawable) {
                if (drawable == null) {
                    return null;
                } else {
                    final Bitmap bitmap = toBitmap(drawable);
                    final RoundRectShape roundRectShape = new RoundRectShape(corners, null, null);
                    final ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);

                    shapeDrawable.getPaint().setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
                    return new ClipDrawable(shapeDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
                }
            }

            /**
             * Reuses a BitmapDrawable's own bitmap. Any other drawable is drawn once onto a new
             * ARGB_8888 bitmap at its intrinsic size.
             */
            private static Bitmap toBitmap(final Drawable drawable) {
                if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                    return ((BitmapDrawable) drawable).getBitmap();
                }

                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1. Using 1px keeps createBitmap from
                // receiving zero or a negative value, which it rejects; a ColorDrawable therefore
                // becomes a 1x1 bitmap.
                if (width <= 0) {
                    width = 1;
                }
                if (height <= 0) {
                    height = 1;
                }
                final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            }

        }

        /**
         * Icon styling: start and end margins from XML, plus an optional fixed width and height in
         * pixels.
         */
        public static class Icon extends Image {
            private Integer width;
            private Integer height;

            public Icon() {
                super();
            }

            public Icon(TypedArrayWrapper typedArray) {
                // Only the start and end attributes are read. The two null indexes always yield
                // null, so top and bottom margins cannot come from XML.
                super(typedArray == null ? new Margins() : new Margins(
                        typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_iconStartMargin),
                        typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_iconEndMargin),
                        typedArray.resolveDimensionPixelSize(null),
                        typedArray.resolveDimensionPixelSize(null)
                ));

                if (typedArray != null) {
                    width = typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_iconWidth);
                    height = typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_iconHeight);
                }
            }

            @Override
            protected final Image self() {
                return this;
            }

            @Override
            protected final void applyToView(ImageView imageView) {
                super.applyToView(imageView);
                // Layout params are touched only when a size is set. When one is set, the view
                // must already have layout params. A null width or height keeps the view's current
                // value for that side.
                if (width != null || height != null) {
                    final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    if (width != null) {
                        layoutParams.width = width;
                    }
                    if (height != null) {
                        layoutParams.height = height;
                    }
                    imageView.setLayoutParams(layoutParams);
                }
            }

            public Icon setWidth(Integer width) {
                this.width = width;
                return this;
            }

            public Icon setHeight(Integer height) {
                this.height = height;
                return this;
            }

            /**
             * Merges the width and height only, each only when set in the source.
             */
            public void setFields(Icon text) {
                if (text != null) {
                    if (text.width != null) {
                        width = text.width;
                    }

                    if (text.height != null) {
                        height = text.height;
                    }
                }
            }

            @Override
            public void setFields(Image text) {
                setFields((Icon) text);
            }
        }

        /**
         * Cover-image styling: four margins, a background, and a position given as bit flags.
         */
        public static class CoverImage extends Image {
            private Integer backgroundColor;
            private Integer backgroundResource;
            private Integer position;

            public CoverImage() {
                super();
            }

            public CoverImage(TypedArrayWrapper typedArray) {
                super(typedArray == null ? new Margins() : new Margins(
                        typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_coverImageMarginLeft),
                        typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_coverImageMarginRight),
                        typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_coverImageMarginTop),
                        typedArray.resolveDimensionPixelSize(Styleable.NativeAdView_coverImageMarginBottom)
                ));

                if (typedArray != null) {
                    backgroundColor = typedArray.getColorOrNull(Styleable.NativeAdView_coverImageBackgroundColor);
                    backgroundResource = typedArray.getResourceIdOrNull(Styleable.NativeAdView_coverImageBackground);
                    position = typedArray.getIntOrNull(Styleable.NativeAdView_coverImagePosition);
                }
            }

            /**
             * Applies the gravity to {@link RelativeLayout} or {@link LinearLayout} layout params.
             */
            private static void applyGravity(ViewGroup.LayoutParams params, int gravity) {
                if (params instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) params).addRule(gravity, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                // Each call overwrites the LinearLayout gravity, so when several flags are set,
                // the last one applied wins. Example: position 0x5 applies TOP and then START, and
                // START remains.
                if (params instanceof LinearLayout.LayoutParams) {
                    //noinspection ResourceType
                    ((LinearLayout.LayoutParams) params).gravity = gravity;
                }
            }

            @Override
            protected final Image self() {
                return this;
            }

            @SuppressWarnings("MagicNumber")
            @Override
            protected final void applyToView(ImageView imageView) {
                super.applyToView(imageView);
                // The flags are checked in a fixed order: 0x1 top, 0x2 bottom, 0x4 start, 0x8 end,
                // 0x10 center, 0x20 center vertical, 0x40 center horizontal. Position 0 changes
                // nothing but still re-sets the same params.
                if (position != null) {
                    final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    // Column TOP
                    if ((position & 0x1) > 0) {
                        applyGravity(layoutParams, Gravity.TOP);
                    }
                    // Column Bottom
                    if ((position & 0x2) > 0) {
                        applyGravity(layoutParams, Gravity.BOTTOM);
                    }
                    // Column Left
                    if ((position & 0x4) > 0) {
                        applyGravity(layoutParams, Gravity.START);
                    }
                    // Column Right
                    if ((position & 0x8) > 0) {
                        applyGravity(layoutParams, Gravity.END);
                    }
                    // Column Center
                    if ((position & 0x10) > 0) {
                        applyGravity(layoutParams, Gravity.CENTER);
                    }
                    // Center vertical
                    if ((position & 0x20) > 0) {
                        applyGravity(layoutParams, Gravity.CENTER_VERTICAL);
                    }
                    // Center horizontal
                    if ((position & 0x40) > 0) {
                        applyGravity(layoutParams, Gravity.CENTER_HORIZONTAL);
                    }
                    imageView.setLayoutParams(layoutParams);
                }

                if (backgroundColor != null) {
                    imageView.setBackgroundColor(backgroundColor);
                }
                // Applied after the colour, so a background resource replaces a background colour
                // when both are set.
                if (backgroundResource != null) {
                    imageView.setBackgroundResource(backgroundResource);
                }
            }

            public CoverImage setBackgroundColor(int backgroundColor) {
                this.backgroundColor = backgroundColor;
                return this;
            }

            public CoverImage setBackgroundResource(int backgroundResource) {
                this.backgroundResource = backgroundResource;
                return this;
            }

            /**
             * Change cover image position in ImageView relative Parent Layout
             */
            public CoverImage setPosition(int position) {
                this.position = position;
                return this;
            }

            /**
             * Merges the background colour, background resource and position, each only when set
             * in the source.
             */
            public void setFields(CoverImage image) {
                if (image != null) {
                    if (image.backgroundColor != null) {
                        backgroundColor = image.backgroundColor;
                    }
                    if (image.backgroundResource != null) {
                        backgroundResource = image.backgroundResource;
                    }
                    if (image.position != null) {
                        position = image.position;
                    }
                }
            }

            @Override
            public void setFields(Image text) {
                setFields((CoverImage) text);
            }
        }

        /**
         * Base for image parts. It owns the margins object, and self() lets the chained margin
         * setters hand back the concrete part.
         */
        public static abstract class Image<T extends Image<T>> {
            private Margins margins;

            protected Image() {
                margins = new Margins();
            }

            /**
             * Keeps the given Margins object itself, so the setters below change that same
             * instance.
             */
            protected Image(Margins margins) {
                this.margins = margins;
            }

            protected abstract T self();

            protected void applyToView(ImageView imageView) {
                Margins.applyTo(margins, imageView);
            }

            /**
             * Sets all four margins at once through Margins.setAllMargins. A later single-side
             * setter can still change one of them.
             */
            public T setMargin(int margin) {
                Margins.setAllMargins(margins, margin);
                return self();
            }

            public T setMarginTop(int top) {
                margins.marginTop = top;
                return self();
            }

            public T setMarginBottom(int bottom) {
                margins.marginBottom = bottom;
                return self();
            }

            public T setMarginLeft(int left) {
                margins.marginStart = left;
                return self();
            }

            public T setMarginRight(int right) {
                margins.marginEnd = right;
                return self();
            }

            public abstract void setFields(T text);
        }

        /**
         * Adds an optional max-ems limit on top of the typeface, size and colour.
         */
        public static abstract class SizedText<T extends SizedText<T>> extends Text<T> {
            private Integer maxEms;

            protected SizedText() {
                super();
            }

            protected SizedText(TypedArrayWrapper typedArray, Indexes indexes) {
                // Hands only the style, size and colour indexes to Text, because Text.Indexes has
                // no max-ems slot. Max ems is read separately below.
                super(typedArray, new Text.Indexes()
                        .setStyleIndex(indexes.styleIndex)
                        .setSizeIndex(indexes.sizeIndex)
                        .setColorIndex(indexes.colorIndex)
                );
                if (typedArray != null) {
                    // An XML value of -1 is reported as unset by getIntOrNull and leaves the
                    // view's max ems unchanged.
                    maxEms = typedArray.getIntOrNull(indexes.maxEmsIndex);
                }
            }

            @Override
            @SuppressWarnings("MagicNumber")
            public void apply(TextView textView) {
                super.apply(textView);

                if (maxEms != null) {
                    textView.setMaxEms(maxEms);
                }

            }

            public T setMaxLengthEms(int maxEmLength) {
                maxEms = maxEmLength;
                return self();
            }

            public static class Indexes {
                protected int styleIndex;
                protected int sizeIndex;
                protected int colorIndex;
                protected int maxEmsIndex;

                protected Indexes() {
                }

                protected final Indexes setStyleIndex(int styleIndex) {
                    this.styleIndex = styleIndex;
                    return this;
                }

                protected final Indexes setSizeIndex(int sizeIndex) {
                    this.sizeIndex = sizeIndex;
                    return this;
                }

                protected final Indexes setColorIndex(int colorIndex) {
                    this.colorIndex = colorIndex;
                    return this;
                }

                protected final Indexes setMaxEmsIndex(int maxEmsIndex) {
                    this.maxEmsIndex = maxEmsIndex;
                    return this;
                }
            }
        }

        /**
         * Base for text parts. Each nullable field means "leave the view's own value" when it is
         * null.
         */
        public static abstract class Text<T extends Text<T>> {
            protected Integer typefaceStyle;
            protected Integer textSize;
            protected Integer textColor;

            protected Text() {

            }

            protected Text(TypedArrayWrapper typedArray, Indexes indexes) {
                if (typedArray != null) {

                    typefaceStyle = typedArray.getTypefaceStyleOrNull(indexes.styleIndex);
                    // Sizes are resolved to whole pixels here, which is why apply passes
                    // COMPLEX_UNIT_PX instead of scaled units.
                    textSize = typedArray.resolveDimensionPixelSize(indexes.sizeIndex);
                    textColor = typedArray.getColorOrNull(indexes.colorIndex);
                }
            }

            abstract T self();

            @SuppressWarnings("MagicNumber")
            public void apply(TextView textView) {
                if (typefaceStyle != null) {
                    // defaultFromStyle gives the default font family in the requested style, so
                    // any custom typeface already on the view is replaced.
                    textView.setTypeface(Typeface.defaultFromStyle(typefaceStyle));
                }

                // A size of zero or less is ignored, and the view keeps its current size.
                if (textSize != null && textSize > 0) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }

                if (textColor != null) {
                    textView.setTextColor(textColor);
                }
            }

            /**
             * Takes the same codes as the XML style attribute: 1 bold, 2 italic, 3 bold italic.
             * Any other value, including 0, stores null, so apply leaves the typeface alone.
             */
            public T setTextFont(int textTypeface) {
                this.typefaceStyle = TypedArrayWrapper.toTypefaceStyle(textTypeface);
                return self();
            }

            public T setTextSizePixels(int textSize) {
                this.textSize = textSize;
                return self();
            }

            public T setTextColor(int textColor) {
                this.textColor = textColor;
                return self();
            }

            /**
             * Implementations copy only non-null fields from the source, so merging never clears a
             * value.
             */
            public abstract void setFields(T text);

            public static class Indexes {
                protected int styleIndex;
                protected int sizeIndex;
                protected int colorIndex;

                protected Indexes() {
                }

                protected final Indexes setStyleIndex(int styleIndex) {
                    this.styleIndex = styleIndex;
                    return this;
                }

                protected final Indexes setSizeIndex(int sizeIndex) {
                    this.sizeIndex = sizeIndex;
                    return this;
                }

                protected final Indexes setColorIndex(int colorIndex) {
                    this.colorIndex = colorIndex;
                    return this;
                }
            }
        }

        /**
         * Turns raw TypedArray reads into nullable values. A missing attribute, a sentinel value
         * and an exception during the read all come back as null, so callers can tell "unset"
         * apart from a real value.
         */
        static final class TypedArrayWrapper {
            private final TypedArray typedArray;

            private TypedArrayWrapper(TypedArray typedArray) {
                this.typedArray = typedArray;
            }

            @SuppressWarnings({"NumberEquality", "MagicNumber"})
            final Integer resolveDimensionPixelSize(Integer index) {
                Integer size = null;
                if (index != null && typedArray.hasValue(index)) {
                    try {
                        int result = typedArray.getDimensionPixelSize(index, -1);
                        if (result != -1) {
                            size = result;
                        }
                    } catch (Exception ignored) {

                    }
                }
                return size;
            }

            @SuppressWarnings("MagicNumber")
            private static Integer toTypefaceStyle(int typefaceStyle) {
                // Maps the XML style codes to Typeface constants. Codes outside 1 to 3 give null.
                switch (typefaceStyle) {
                    case 1:
                        return Typeface.BOLD;

                    case 2:
                        return Typeface.ITALIC;

                    case 3:
                        return Typeface.BOLD_ITALIC;

                    default:
                        return null;
                }
            }

            private Integer getColorOrNull(int ref) {
                Integer color = null;
                if (typedArray.hasValue(ref)) {
                    try {
                        // 0 is the "not found" sentinel, so fully transparent black reads as
                        // unset.
                        int result = typedArray.getColor(ref, 0);
                        if (result != 0) {
                            color = result;
                        }
                    } catch (Exception ignored) {

                    }
                }
                return color;
            }

            private Integer getIntOrNull(int ref) {
                Integer value = null;
                if (typedArray.hasValue(ref)) {
                    try {
                        // -1 is the sentinel. Any XML value of -1 is reported as unset.
                        int result = typedArray.getInt(ref, -1);
                        if (result != -1) {
                            value = result;
                        }
                    } catch (Exception ignored) {

                    }
                }
                return value;
            }

            private Integer getResourceIdOrNull(int ref) {
                Integer value = null;
                if (typedArray.hasValue(ref)) {
                    try {
                        // 0 is never a valid resource id, so it serves as the "absent" marker.
                        int result = typedArray.getResourceId(ref, 0);
                        if (result != 0) {
                            value = result;
                        }
                    } catch (Exception ignored) {

                    }
                }
                return value;
            }

            private CharSequence getTextOrNull(int ref) {
                CharSequence text = null;
                if (typedArray.hasValue(ref)) {
                    try {
                        CharSequence result = typedArray.getText(ref);
                        if (result != null) {
                            text = result;
                        }
                    } catch (Exception ignored) {

                    }
                }
                return text;
            }

            private Integer getTypefaceStyleOrNull(int ref) {
                Integer style = null;
                if (typedArray.hasValue(ref)) {
                    try {
                        // A missing or normal style (0 or -1) becomes null through
                        // toTypefaceStyle, so the view's typeface is then not forced.
                        int result = typedArray.getInt(ref, -1);
                        style = toTypefaceStyle(result);
                    } catch (Exception ignored) {

                    }
                }
                return style;
            }
        }
    }

    /**
     * A null view is a no-op. A null image clears the drawable and hides the view, so a cover or
     * icon from an earlier ad is not left showing.
     */
    private static void renderImage(ImageView imageView, NativeAdData.AdData.Image image) {
        if (imageView != null) {
            if (image != null) {
                imageView.setVisibility(VISIBLE);
                // Caps the view's maximum size at the image's pixel size when it is known;
                // otherwise the current caps are kept.
                if (image.sizePixels != null) {
                    imageView.setMaxWidth(image.sizePixels.width);
                    imageView.setMaxHeight(image.sizePixels.height);
                }
                imageView.setImageDrawable(image.drawable);
            } else {
                imageView.setImageDrawable(null);
                imageView.setVisibility(GONE);
            }
        }
    }

    /**
     * The text is always set. The view is hidden when the text is null or empty, so a blank title
     * takes up no space.
     */
    private static void renderText(TextView textView, CharSequence text) {
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }

    public static void renderRatingBarView(RatingBar ratingBarView, NativeAdData.AdData.Rating text) {
        if (ratingBarView != null) {
            // Set on every call: fractional display down to a tenth of a star, and no user input.
            ratingBarView.setStepSize(0.1f);
            ratingBarView.setIsIndicator(true);
            if (text != null) {
                // The scale is truncated to a whole star count. Example: scale 5.0 and value 4.3
                // show five stars with 4.3 of them filled.
                ratingBarView.setNumStars((int) text.scale);
                ratingBarView.setRating((float) text.value);
                ratingBarView.setVisibility(VISIBLE);
            } else {
                ratingBarView.setVisibility(GONE);
            }
        }
    }

    public void dump(Printer printer, String prefix) {
        // Prints the prefix, then toString (which shows adId), then the identity hash code in hex,
        // which tells apart instances that share an adId.
        printer.println(prefix + "NativeAdView (" + this.toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
    }

    public TextView getAdAttributionView() {
        return adAttributionView;
    }

    public ViewGroup getAdChoiceContainerView() {
        return adChoiceContainerView;
    }

    public ImageView getAdChoiceIconView() {
        return adChoiceIconView;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public TextView getCallToActionView() {
        return callToActionView;
    }

    /**
     * @return {@link List} {@link View}, which can be clicked.
     */
    public List<View> getClickableViews() {
        // A new list on each call, in a fixed order: icon, cover, title, call to action, then the
        // media container when the last render marked media clickable. The body text, rating and
        // attribution views are never included.
        final List<View> views = new ArrayList<>();
        if (iconView != null) {
            views.add(iconView);
        }
        if (coverImageView != null) {
            views.add(coverImageView);
        }
        if (titleView != null) {
            views.add(titleView);
        }
        if (callToActionView != null) {
            views.add(callToActionView);
        }
        if (mediaClickable && mediaContainerView != null) {
            views.add(mediaContainerView);
        }
        return views;
    }

    public ImageView getCoverImageView() {
        return coverImageView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public ViewGroup getMediaContainerView() {
        return mediaContainerView;
    }

    public RatingBar getStarRatingView() {
        return starRatingView;
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void renderAdData(NativeAdData.AdData adData) {
        // Renders without media and with the media container not clickable.
        renderAdData(adData, false);
    }

    public void renderAdData(NativeAdData.AdData adData, View adChoice) {
        // The cast selects the MediaParams overload, since a bare null would match both the View
        // and the MediaParams overloads.
        renderAdData(adData, adChoice, (MediaParams) null);
    }

    public void renderAdData(NativeAdData.AdData adData, View adChoice, View media) {
        // A null media view makes build return null, giving the same result as rendering with no
        // media.
        renderAdData(adData, adChoice, new MediaParams.Builder().setMediaView(media).build());
    }

    public void renderAdData(NativeAdData.AdData adData, View adChoice, MediaParams media) {
        // The base render hides and empties both containers first. The steps below then refill
        // them, so this order must stay; reversing it would wipe the views that were just added.
        renderAdData(adData, media != null && media.clickable);
        if (adChoiceContainerView != null) {
            if (adChoice != null) {
                adChoiceContainerView.setVisibility(VISIBLE);
                // Removing the old children first keeps at most one child in the container. The
                // adChoice view must not already have a parent, because addView rejects a view
                // that does.
                adChoiceContainerView.removeAllViews();
                adChoiceContainerView.addView(adChoice);
                // A supplied ad-choice view replaces the icon taken from the ad data, so that icon
                // is hidden.
                if (adChoiceIconView != null) {
                    adChoiceIconView.setVisibility(GONE);
                }
            } else {
                adChoiceContainerView.setVisibility(GONE);
                adChoiceContainerView.removeAllViews();
            }
        }
        if (mediaContainerView != null) {
            if (media != null) {
                mediaContainerView.setVisibility(VISIBLE);
                mediaContainerView.removeAllViews();
                mediaContainerView.addView(media.view);
                // Media takes the place of the cover image, so the cover is cleared and hidden.
                if (coverImageView != null) {
                    coverImageView.setImageDrawable(null);
                    coverImageView.setVisibility(GONE);
                }
            } else {
                mediaContainerView.setVisibility(GONE);
                mediaContainerView.removeAllViews();
                // Without media the cover shows the ad image, just as the base render left it.
                renderImage(coverImageView, adData.image);
            }
        } else if (media != null) {
            // Media was supplied but there is no container to hold it, so it is only logged and
            // the media view is never attached.
            Logger.error("Media for native ad loaded, but layout has no media container to show it!");
        }
    }

    public void renderAdData(NativeAdData.AdData adData, boolean clickableMedia) {
        // Stored before anything else, so getClickableViews matches this render.
        mediaClickable = clickableMedia;
        if (attributes != null) {
            // Styling runs before the data is written. As a result, default texts from the
            // attributes fill only views that are empty at this point, and the fixed
            // call-to-action limits set below override any max ems from the attributes.
            attributes.apply(this);
        }
        renderImage(iconView, adData.icon);
        renderImage(coverImageView, adData.image);
        if (!TextUtils.isEmpty(adData.text)) {
            // Long text is cut to 100 characters followed by an ellipsis character. Example: 150
            // characters become the first 100 plus "…", 101 in total.
            CharSequence text = adData.text.length() > 100 ? adData.text.substring(0, 100) + '\u2026' : adData.text;
            renderText(textView, text);
        } else {
            renderText(textView, null);
        }
        renderText(titleView, adData.title);
        renderRatingBarView(starRatingView, adData.starRating);
        if (adChoiceIconView != null) {
            if (adData.adChoice != null) {
                // Assumes that an adChoice always carries an icon, because the icon is
                // dereferenced without a check.
                adChoiceIconView.setImageDrawable(adData.adChoice.icon.drawable);
                // A fresh listener is bound to each ad's click URL, and it is removed in the else
                // branch, so a previous ad's link is never left on the icon.
                adChoiceIconView.setOnClickListener(new UrlClickListener(adData.adChoice.clickUrl));
                adChoiceIconView.setVisibility(VISIBLE);
            } else {
                adChoiceIconView.setImageDrawable(null);
                adChoiceIconView.setOnClickListener(null);
                adChoiceIconView.setVisibility(GONE);
            }
        }
        // Both containers are reset on every render. Only the overloads that take an ad-choice
        // view or media fill them again.
        if (adChoiceContainerView != null) {
            adChoiceContainerView.setVisibility(GONE);
            adChoiceContainerView.removeAllViews();
        }
        if (mediaContainerView != null) {
            mediaContainerView.setVisibility(GONE);
            mediaContainerView.removeAllViews();
        }
        if (callToActionView != null) {
            if (!TextUtils.isEmpty(adData.callToAction)) {
                // Labels longer than 25 characters are cut to 25 plus an ellipsis character.
                // Example: a 30-character label becomes 26 characters.
                CharSequence call = adData.callToAction.length() > 25 ?
                        adData.callToAction.substring(0, 25) + '\u2026' : adData.callToAction;
                callToActionView.setText(call);
            } else if (TextUtils.isEmpty(callToActionView.getText())) {
                callToActionView.setText(R.string.amp_core_default_call_to_action_text);
            }
            callToActionView.setEllipsize(TextUtils.TruncateAt.END);
            callToActionView.setMaxLines(1);
            // Runs after Attributes.apply, so these single-line, end-ellipsis, 25-em limits
            // override any max ems from the CallToAction style on every render.
            callToActionView.setMaxEms(25);
        }
        if (adAttributionView != null) {
            // The built-in text is used only when neither the layout nor an AdAttribution default
            // has put text here first.
            if (TextUtils.isEmpty(adAttributionView.getText())) {
                adAttributionView.setText(R.string.amp_core_default_ad_attribution_text);
            }
            // Clears every compound drawable on each render, so the label shows text only.
            adAttributionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    public void setAdAttributionView(int viewId) {
        // findViewById searches only this view's own hierarchy, so the children must exist before
        // this is called. A missing id stores null, and a view of another type throws
        // ClassCastException.
        adAttributionView = (TextView) findViewById(viewId);
    }

    public void setAdAttributionView(TextView adAttributionView) {
        this.adAttributionView = adAttributionView;
    }

    public void setAdChoiceContainerView(int viewId) {
        this.adChoiceContainerView = (ViewGroup) findViewById(viewId);
    }

    public void setAdChoiceContainerView(ViewGroup adChoiceContainerView) {
        this.adChoiceContainerView = adChoiceContainerView;
    }

    public void setAdChoiceIconView(int viewId) {
        adChoiceIconView = (ImageView) findViewById(viewId);
    }

    public void setAdChoiceIconView(ImageView adChoiceIconView) {
        this.adChoiceIconView = adChoiceIconView;
    }

    /**
     * A null argument is ignored. The first set is adopted by reference, so later changes to that
     * object affect this view. Each later set is merged into the one already held.
     */
    public void setAttributes(Attributes attributes) {
        if (attributes != null) {
            if (this.attributes == null) {
                this.attributes = attributes;
            } else {
                this.attributes.setAttributes(attributes);
            }
        }
    }

    public void setCallToActionView(int viewId) {
        callToActionView = (TextView) findViewById(viewId);
    }

    public void setCallToActionView(TextView callToActionView) {
        this.callToActionView = callToActionView;
    }

    public void setCoverImageView(int viewId) {
        coverImageView = (ImageView) findViewById(viewId);
    }

    public void setCoverImageView(ImageView coverImageView) {
        this.coverImageView = coverImageView;
    }

    public void setIconView(int viewId) {
        iconView = (ImageView) findViewById(viewId);
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    public void setMediaContainerView(int viewId) {
        this.mediaContainerView = (ViewGroup) findViewById(viewId);
    }

    public void setMediaContainerView(ViewGroup mediaContainerView) {
        this.mediaContainerView = mediaContainerView;
    }

    public void setStarRatingView(int viewId) {
        this.starRatingView = (RatingBar) findViewById(viewId);
    }

    public void setStarRatingView(RatingBar starRatingView) {
        this.starRatingView = starRatingView;
    }

    public void setTextView(int viewId) {
        textView = (TextView) findViewById(viewId);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setTitleView(int viewId) {
        titleView = (TextView) findViewById(viewId);
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    @Override
    public String toString() {
        // Replaces the default View description with only the ad id; dump relies on this.
        return "adId: " + adId;
    }
}
