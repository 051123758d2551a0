package com.braneria.sdk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * An AdView represents an advertisement being displayed.  Subclasses of AdView
 * may represent different types of advertisements.
 */
public abstract class AdView extends RelativeLayout {
	/**
	 * Holds at most one content at a time; clearAd must run before a new content can be shown.
	 */
	private AdContent adContent;
	
	public AdView (Context context, AttributeSet attributes, int defaultStyle) {
		super(context, attributes, defaultStyle);
	}
	
	protected void setAd(AdContent adContent) {
		// A second call is ignored while content is held, so the first ad stays until cleared.
		if (this.adContent == null) {
			addView(adContent.getView());
			this.adContent = adContent;
		}
	}
	
	/**
	 * Removes the ad being displayed by this ad view.
	 */
	public final void clearAd() {
		removeView(adContent.getView());
		adContent = null;
	}
}
