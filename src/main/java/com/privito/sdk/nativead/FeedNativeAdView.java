/*
 * Supplies a feed-style native ad template. Its builder inflates the amp_core_native_ad_feed
 * layout, whose root must be a FeedNativeAdView, and binds each asset slot to its view id: icon,
 * media, text, title, call to action, rating, ad choices and attribution. The constructors only
 * pass through to NativeAdView so the layout inflater can create the root.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mobile.bizo.tattoo.two.R;

@Keep
public class FeedNativeAdView extends NativeAdView {

    static {
        new Builder() {
            @Override
            public final NativeAdView createAdView(Context context, ViewGroup container) {
                // The cast holds only if the layout's root element is this class; with
                // attachToRoot false, inflate returns that root rather than the container.
                final FeedNativeAdView adView = (FeedNativeAdView) LayoutInflater.from(context)
                        .inflate(R.layout.amp_core_native_ad_feed, container, false);
                adView.setIconView(R.id.native_ad_icon);
                adView.setMediaContainerView(R.id.native_ad_media_container);
                adView.setTextView(R.id.native_ad_text);
                adView.setTitleView(R.id.native_ad_title);
                adView.setCallToActionView(R.id.native_ad_call_to_action);
                adView.setStarRatingView(R.id.native_ad_star_rating);
                adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
                adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
                adView.setAdAttributionView(R.id.native_ad_attribution);
                final ImageView imageView = (ImageView) adView.findViewById(R.id.native_ad_image);
                // Lets the cover image resize to keep its aspect ratio, unlike the grid template,
                // which turns this off.
                imageView.setAdjustViewBounds(true);
                adView.setCoverImageView(imageView);
                return adView;
            }
        };
    }

    public FeedNativeAdView(Context context) {
        super(context);
    }

    public FeedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedNativeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
