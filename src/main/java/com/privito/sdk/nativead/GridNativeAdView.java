/*
 * Supplies a square grid-cell native ad template. Its builder inflates the amp_core_native_ad_grid
 * layout and binds the media, title, call to action, ad choices and attribution views. When it is
 * given a container, it also sizes the view to a square based on the container's measured size.
 * onMeasure then forces this view, its children and any video view in the media container to one
 * square side, equal to the larger of the offered width and height.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.vast.widget.NativeVastView;
import com.mobile.bizo.tattoo.two.R;

@Keep
public class GridNativeAdView extends NativeAdView {
    static {
        new Builder() {
            @Override
            public final NativeAdView createAdView(Context context, ViewGroup container) {
                final GridNativeAdView adView = (GridNativeAdView) LayoutInflater.from(context)
                        .inflate(R.layout.amp_core_native_ad_grid, container, false);
                adView.setMediaContainerView(R.id.native_ad_media_container);
                adView.setTitleView(R.id.native_ad_title);
                adView.setCallToActionView(R.id.native_ad_call_to_action);
                adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
                adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
                adView.setAdAttributionView(R.id.native_ad_attribution);
                final ImageView imageView = (ImageView) adView.findViewById(R.id.native_ad_image);
                imageView.setAdjustViewBounds(false);
                adView.setCoverImageView(imageView);
                // NativeAdConfig's builder passes a null container, so ads built that way keep the
                // layout's own params.
                if (container != null) {
                    final DisplayMetrics displayMetrics = container.getResources().getDisplayMetrics();
                    final float density = displayMetrics.density;
                    // Uses half the shorter container side, with a floor of 160 dp. For a 400 x
                    // 600 px container at density 2, size is 200 and the floor is 320, so 320 is
                    // used and a warning is logged.
                    int size = Math.min(container.getMeasuredWidth(), container.getMeasuredHeight())/2;
                    final int minimalSize = (int) (density * 160.0F);
                    if (size < minimalSize) {
                        size = minimalSize;
                        Logger.warn("Your grid cell is too small for this template. Size will be set to minimal appropriate."
                        );
                    }
                    // These square params are provisional; onMeasure later replaces both sides
                    // with the measured maximum.
                    adView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
                }
                return adView;
            }
        };
    }

    public GridNativeAdView(Context context) {
        super(context);
    }

    public GridNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridNativeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the larger side: if 300 x 500 px is offered, the view becomes 500 x 500 and its
        // children are measured exactly at 500.
        final int maxSize = Math.max(widthSize, heightSize);
        if (maxSize > 0) {
            // Also rewrites the stored layout params, so the next layout pass requests the same
            // square size.
            getLayoutParams().height = maxSize;
            getLayoutParams().width = maxSize;
            setMeasuredDimension(maxSize, maxSize);
            final int newSpec = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(newSpec, newSpec);
            }
            final ViewGroup mediaView = getMediaContainerView();
            if (mediaView != null) {
                // The video view may sit deeper than a direct child, so it is measured again
                // explicitly at the square size.
                final NativeVastView vastView = (NativeVastView) mediaView.findViewById(R.id.amp_vast_native_view);
                if (vastView != null) {
                    vastView.measure(newSpec, newSpec);
                }
            }
            super.onMeasure(newSpec, newSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
