package com.braneria.sdk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * A BannerView provides the application with a visual representation of an ad
 * for it to display on the screen.
 */
public abstract class BannerView extends AdView implements com.applovin.c.o {
	private BannerAnimator animationListener;
	Animation animationIn;
	BannerAd bannerAd;
	private boolean autoload;
	
	public BannerView(Context context, AttributeSet attributes,
			int defaultStyle) {
		super(context, attributes, defaultStyle);
		
		if (attributes != null) {
			// Autoload defaults to true when the XML omits it, but stays false when the view is
			// built without attributes.
			autoload = attributes.getAttributeBooleanValue(
				"http://schemas.android.com/apk/lib/com.braneria.sdk",
				"autoload", true
			);
		}
	}
	
	/**
	 * This method sets the animation that will be used by the view when an
	 * advertisement is displayed.  When no animation is given, a 500 ms
	 * fade-in is used.
	 * 
	 * @param animation - The <code>Animation</code> to apply on the
	 * 				displayed ad.
	 */
	private void setAnimationIn(Animation animation) {
		if (animation != null) {
			animationIn = animation;
		} else {
			// Fallback is a 500 ms fade from transparent to opaque that keeps its final state.
			animationIn = new AlphaAnimation(0.0F, 1.0F);
			animationIn.setDuration(500);
			animationIn.setFillAfter(true);
		}
		
		// The listener is created once and handed to the ad only if one is already set.
		if (animationListener == null) {
			animationListener = new BannerAnimator(this);
			BannerAnimator listener = animationListener;
			if (bannerAd != null) {
				bannerAd.setAnimationListener(listener);
			}
		}
	}
	
	/**
	 * This method returns the <code>BannerAd</code> represented by this
	 * <code>BannerView</code>.
	 */
	protected BannerAd getAd() {
		return bannerAd;
	}
	
	/**
	 * This method indicates whether the associated <code>Ad</code> will be
	 * automatically loaded.
	 */
	protected boolean getAutoload() {
		return autoload;
	}
	
	/**
	 * This method returns the id of the banner ad shown in this view.
	 * 
	 * @return the id of the current banner ad.
	 */
	@Override
	public int getId() {
		// Falls back to the view id if no banner ad has been set yet.
		if (bannerAd == null) {
			return super.getId();
		}
		return bannerAd.getAdId();
	}
	
	/**
	 * Sets the banner ad for this adView.
	 * 
	 * @param bannerAd - The <code>BannerAd</code> to set for this
	 * 				<code>AdView</code>.
	 */
	protected void setBannerAd(BannerAd bannerAd) {
		this.bannerAd = bannerAd;
		super.setAd(this.bannerAd);
		// The listener is set before the null check below, so a null ad fails here first.
		this.bannerAd.setListener(this);
		if (this.bannerAd != null) {
			// Links the controller back to this view so it can drive the display.
			this.bannerAd.controller.setView(this);
		}
	}
}
