/* Stand-in for AppLovin's interstitial dialog. */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdDisplayListener;

public interface AppLovinInterstitialAdDialog {
	boolean isAdReadyToDisplay();
	void setAdDisplayListener(AppLovinAdDisplayListener listener);
	void show();
}
