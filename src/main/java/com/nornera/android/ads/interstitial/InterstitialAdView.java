/*
 * A full-screen ad view with a translucent black background and a close control, which loads an Ad
 * through the inherited loadFrom and relays each loader callback to an optional listener. A
 * ViewabilityTracker is shared across the view's life: loading starts tracking once the ad is
 * ready, the loader asks it whether to close on its own, and destroy stops it before the base
 * teardown. Register the listener with setAdListener before loadAd, since callbacks that arrive
 * while it is null are dropped.
 */
package com.nornera.android.ads.interstitial;

import android.content.Context;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.R;
import com.nornera.android.ads.core.AdContentLoader;
import com.nornera.android.ads.core.AdContentView;
import com.nornera.android.ads.private_.Ad;
import com.nornera.android.ads.private_.ViewabilityTracker;

/**
 * Interstitial Ad view.
 */
public class InterstitialAdView extends AdContentView
{
	private InterstitialAdViewListener interstitialAdViewListener;
	/**
	 * Protected and replaceable through setViewabilityTracker; whichever tracker is current when a
	 * callback or destroy runs is the one used.
	 */
	protected ViewabilityTracker viewabilityTracker;

	public InterstitialAdView(Context context)
	{
		super(context);

		setBackgroundResource(R.color.ilm_black_translucent);
		setCloseEnabled(true);

		viewabilityTracker = new ViewabilityTracker();
	}

	public void loadAd(Ad ad)
	{
		loadFrom(ad, new AdContentLoader.Listener()
		{
			@Override
			public void adViewOpened()
			{
				if(interstitialAdViewListener != null)
				{
					interstitialAdViewListener.onAdOpened(InterstitialAdView.this);
				}
			}

			@Override
			public void adViewClosed()
			{
				if(interstitialAdViewListener != null)
				{
					interstitialAdViewListener.onAdClosed(InterstitialAdView.this);
				}
			}

			@Override
			public void adReady(Ad ad)
			{
				// Tracking starts before the listener is told the ad is ready.
				viewabilityTracker.startTracking(ad, InterstitialAdView.this);

				if(interstitialAdViewListener != null)
				{
					interstitialAdViewListener.onAdReady(InterstitialAdView.this);
				}
			}

			@Override
			public void adViewError(AdError adError)
			{
				if(interstitialAdViewListener != null)
				{
					interstitialAdViewListener.onAdError(InterstitialAdView.this, adError);
				}
			}

			@Override
			public boolean adViewShouldCloseAutomatically(Ad ad)
			{
				return viewabilityTracker.shouldCloseAutomatically(ad);
			}
		});
	}

	@Override
	public void destroy()
	{
		viewabilityTracker.stopTracking();
		super.destroy();
	}

	protected InterstitialAdViewListener getInterstitialAdViewListener()
	{
		return interstitialAdViewListener;
	}

	protected ViewabilityTracker getViewabilityTracker()
	{
		return viewabilityTracker;
	}

	public void setAdListener(InterstitialAdViewListener listener)
	{
		this.interstitialAdViewListener = listener;
	}

	protected void setViewabilityTracker(ViewabilityTracker viewabilityTracker)
	{
		this.viewabilityTracker = viewabilityTracker;
	}
}
