/*
 * Supplies a list-row native ad template. Its builder inflates the amp_core_native_ad_list layout,
 * whose root must be a ListNativeAdView, and binds the icon, text, title, call to action, star
 * rating, ad choices and attribution views by id. Unlike the feed and grid templates, it sets no
 * media container and no cover image. The constructors only pass through to NativeAdView for
 * inflation.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mobile.bizo.tattoo.two.R;

@Keep
public class ListNativeAdView extends NativeAdView {

    static {
        new Builder() {
            @Override
            public final NativeAdView createAdView(Context context, ViewGroup container) {
                final ListNativeAdView adView = (ListNativeAdView) LayoutInflater.from(context)
                        .inflate(R.layout.amp_core_native_ad_list, container, false);
                adView.setIconView(R.id.native_ad_icon);
                adView.setTextView(R.id.native_ad_text);
                adView.setTitleView(R.id.native_ad_title);
                adView.setCallToActionView(R.id.native_ad_call_to_action);
                adView.setStarRatingView(R.id.native_ad_star_rating);
                adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
                adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
                adView.setAdAttributionView(R.id.native_ad_attribution);
                return adView;
            }
        };
    }

    public ListNativeAdView(Context context) {
        super(context);
    }

    public ListNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListNativeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
