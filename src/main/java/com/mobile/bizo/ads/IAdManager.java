package com.mobile.bizo.ads;

/**
 * A source of full screen ads. The activity that shows the house ads implements it too, which is
 * why the lifecycle calls (onResume, onDestroy) stay in AbstractAdManager and not here: an
 * Activity's own are protected.
 */
public interface IAdManager {
	boolean isAdReady();

	boolean loadAd();

	boolean showFullscreenAd();

	/**
	 * The same request as above, with a callback passed along to the ad.
	 */
	boolean showFullscreenAd(AdCallback callback);
}
