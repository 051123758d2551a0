/*
 * Adapts the AppLovin interstitial to the AbstractAdManager contract and turns the SDK's display
 * events into AdCallback calls. Readiness is read from the SDK for the held activity. Each show
 * request builds a fresh dialog, checks that it is ready, and then either shows it or reports
 * failure.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

/**
 * Wrapper for AppLovinAd methods.
 */
public class AppLovinInterstitialManager extends AbstractAdManager {
	protected Activity activity;

	public AppLovinInterstitialManager(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean isAdReady() {
		return AppLovinInterstitialAd.isAdReadyToDisplay(activity);
	}

	@Override
	public boolean loadAd() {
		// No load request is made here and false is reported, so readiness comes only from the SDK
		// check in isAdReady.
		return false;
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(final AdCallback callback) {
		// When ads are disabled, the callback gets onAdsDisabled and no dialog is created or
		// shown.
		if(!isAdsEnabled()) {
			if(callback != null) {
				callback.onAdsDisabled(AppLovinInterstitialManager.this);
			}
			return false;
		}

		// create the interstitial
		final AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);

		// If the dialog is not ready, nothing is shown and the callback gets onAdFailedToLoad.
		// True is returned only after show() is called.
		if(adDialog.isAdReadyToDisplay()) {
			adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
				@Override
				public void adDisplayed(AppLovinAd ad) {
					if(callback != null) {
						callback.onAdOpened(AppLovinInterstitialManager.this);
					}
				}

				@Override
				public void adHidden(AppLovinAd ad) {
					if(callback != null) {
						callback.onAdClosed(AppLovinInterstitialManager.this);
					}
				}
			});
			adDialog.show();
			return true;
		} else {
			if(callback != null) {
				callback.onAdFailedToLoad(AppLovinInterstitialManager.this);
			}
			return false;
		}
	}
}
