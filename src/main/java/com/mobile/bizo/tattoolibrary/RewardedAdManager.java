/*
 * Keeps one AppLovin rewarded interstitial, preloading it on creation and again each time a shown
 * ad is hidden, so a later showAd call can find a ready ad.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;

/**
 * Wrapper for AppLovinAd methods.
 */
public class RewardedAdManager {

    private AppLovinIncentivizedInterstitial rewardedAd;

    public RewardedAdManager(Context context) {
        // Preloading starts at construction, so isReady can become true without any further call.
        rewardedAd = AppLovinIncentivizedInterstitial.create(context);
        preloadAd();
    }

    public void dismissAd(){
        rewardedAd.dismiss();
    }

    public boolean isReady() {
        return rewardedAd.isAdReadyToDisplay();
    }

    /**
     * Preloads the next rewarded ad.
     */
    protected void preloadAd() {
        // The load listener only logs success or the error code; readiness is checked later
        // through isReady.
        rewardedAd.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                Log.e("test", "adReceived");
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                Log.e("test", "failedToReceiveAd, error=" + errorCode);
            }
        });
    }

    /**
     * Shows the rewarded ad if one is ready and preloads a new one once it is hidden.
     */
    public boolean showAd(Activity activity, final AppLovinAdRewardListener rewardListener) {

        if (isReady()) {

            // The reward listener receives the reward events, no playback listener is given, and
            // the display listener preloads the next ad on hide. When no ad is ready, nothing is
            // shown and no new preload is requested.
            rewardedAd.show(activity, rewardListener, null, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    preloadAd();
                }
            });


            return true;
        } else return false;
    }

}
