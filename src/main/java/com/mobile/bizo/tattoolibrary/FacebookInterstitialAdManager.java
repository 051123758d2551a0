/*
 * Wraps a Facebook Audience Network interstitial in the AbstractAdManager interface. The
 * constructor starts loading at once, each dismissal loads the next ad, and a show attempt with no
 * loaded ad triggers another load. The loading flag keeps at most one load request outstanding.
 * The listener reports open, close and load errors to the callback stored by the most recent show
 * that passed the readiness checks.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class FacebookInterstitialAdManager extends AbstractAdManager {
	
	protected Context context;
	protected String placementId;
	protected InterstitialAd interstitialAd;
	private boolean loading;
	private AdCallback callback;
	
	public FacebookInterstitialAdManager(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;
		
		// Prefetch ad
		loadAd();
	}

	@Override
	public boolean isAdReady() {
		// Any failure, including a null interstitialAd, is reported as not ready.
		try {
			return interstitialAd.isAdLoaded();
		} catch (Throwable e) {
		}
		
		return false;
	}

	@Override
	public synchronized boolean loadAd() {
		// While a load is in flight this returns false and does nothing. The loaded, error and
		// dismissed listener callbacks clear the flag again.
		if(!loading) {
			loading = true;
			if(interstitialAd != null) {
				interstitialAd.destroy();
			}
			
			interstitialAd = new InterstitialAd(context, placementId);
			
			interstitialAd.setAdListener(new InterstitialAdListener() {
				@Override
				public void onAdClicked(Ad ad) {
				}

				@Override
				public void onAdLoaded(Ad ad) {
					loading = false;
					FacebookInterstitialAdManager.this.onAdLoaded();
				}

				@Override
				public void onError(Ad ad, AdError error) {
					loading = false;
					if(callback != null) {
						callback.onAdFailedToLoad(FacebookInterstitialAdManager.this);
					}
				}

				@Override
				public void onInterstitialDismissed(Ad ad) {
					loading = false;
					if(callback != null) {
						callback.onAdClosed(FacebookInterstitialAdManager.this);
					}
					
					loadAd(); // preloading next ad !
				}

				@Override
				public void onInterstitialDisplayed(Ad ad) {
					if(callback != null) {
						callback.onAdOpened(FacebookInterstitialAdManager.this);
					}
				}

				@Override
				public void onLoggingImpression(Ad ad) {
				}
				
			});
			
			interstitialAd.loadAd();
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		if(!isAdsEnabled()) {
			if(callback != null) {
				callback.onAdsDisabled(this);
			}
			
			return false;
		}
		
		if(!isAdReady()) {
			if(callback != null) {
				callback.onAdFailedToLoad(this);
			}
			
			// When no ad is ready the caller is told it failed, and a new load starts unless one
			// is already running.
			if(!loading) {
				loadAd();
			}
			
			return false;
		}
		
		this.callback = callback;
		
		return interstitialAd.show();
	}

}
