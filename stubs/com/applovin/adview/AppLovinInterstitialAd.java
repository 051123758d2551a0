/* Stand-in for AppLovin's interstitial factory. It never has an ad ready. */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * The dialog from create() drops its display listener and shows nothing.
 */
public class AppLovinInterstitialAd {
	public static boolean isAdReadyToDisplay(Context context) {
		return false;
	}

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
		return new AppLovinInterstitialAdDialog() {
			@Override
			public boolean isAdReadyToDisplay() {
				return false;
			}

			@Override
			public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
			}

			@Override
			public void show() {
			}
		};
	}
}
