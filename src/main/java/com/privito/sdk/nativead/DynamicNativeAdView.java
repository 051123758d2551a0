/*
 * Builds a native ad view whose content comes from a DynamicViewFactory rather than from a fixed
 * layout resource. The FACTORY builder creates an instance bound to a parent container. loadInto
 * then asks the factory for a view generated for that container. If the result is a NativeAdView
 * tagged with a ViewTag, this view takes its layout params and all its children; otherwise only an
 * error is logged and this view stays empty.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.banner.DynamicViewFactory;
import com.privito.sdk.logger.Logger;

@Keep
public class DynamicNativeAdView extends NativeAdView {
    /**
     * Acts as a NativeAdView.Builder and keeps the container it receives for loadInto; the other
     * constructors leave container null, so loadInto then gives the factory a null parent.
     */
    public static final NativeAdView.Builder FACTORY = new Builder() {
        @Override
        public final NativeAdView createAdView(Context context, ViewGroup container) {
            return new DynamicNativeAdView(context, container);
        }
    };
    private ViewGroup container;

    public DynamicNativeAdView(Context context) {
        super(context);
    }

    public DynamicNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicNativeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DynamicNativeAdView(Context context, ViewGroup container) {
        super(context);
        this.container = container;
    }

    /**
     * Passed to the factory as a marker class; loadInto accepts the generated view only when its
     * tag is a ViewTag instance.
     */
    static class ViewTag {
        public ViewTag() {
        }
    }

    public final void loadInto(Context context, DynamicViewFactory viewFactory) {
        final View generated = viewFactory.createView(context, container, ViewTag.class);
        if (generated instanceof NativeAdView && generated.getTag() instanceof ViewTag) {
            final NativeAdView nativeAdView = (NativeAdView) generated;
            final ViewGroup.LayoutParams layoutParams = nativeAdView.getLayoutParams();
            setLayoutParams(layoutParams);
            // Move the generated view's children into this view
            final int childrenCount = nativeAdView.getChildCount();
            for (int i = 0; i < childrenCount; i++) {
                // The index is always 0 because each pass removes the first child and the rest
                // shift down; with 3 children, the passes take the original children 0, 1 and 2 in
                // that order.
                final View contentView = nativeAdView.getChildAt(0);
                if (contentView != null) {
                    // A view can have only one parent, so it must be detached from the generated
                    // view before addView will accept it.
                    nativeAdView.removeView(contentView);
                    addView(contentView);
                }
            }

            generated.getTag();
            setIconView(null);
            setMediaContainerView(null);
            setCoverImageView(null);
            setTextView(null);
            setTitleView(null);
            setCallToActionView(null);
            setStarRatingView(null);
            setAdChoiceContainerView(null);
            setAdChoiceIconView(null);
            setAdAttributionView(null);
        } else {
            Logger.error("Fail to create DynamicNativeView");
        }
    }
}
