/*
 * Loads and shows either an interstitial or a rewarded ad, chosen by a "RewardedVideo" prefix on
 * the ad id. load strips that prefix, resolves the ad unit through InLocoHelper, creates one of
 * the two SDK objects with its own listener and starts the request. showInternal shows whichever
 * object exists and reports itself loaded. Both listeners map ready, error, open and
 * leave-application events onto the base-class notifications, and only the rewarded one reports
 * earned incentives.
 */
package com.intentsoftware.addapptr.ad.fullscreens;

import android.app.Activity;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.interstitial.InterstitialAd;
import com.nornera.android.ads.interstitial.InterstitialAdListener;
import com.nornera.android.ads.rewarded.Reward;
import com.nornera.android.ads.rewarded.RewardedAd;
import com.nornera.android.ads.rewarded.RewardedAdListener;
import com.intentsoftware.addapptr.BannerSize;
import com.intentsoftware.addapptr.ad.FullscreenAd;
import com.intentsoftware.addapptr.ad.networkhelpers.InLocoHelper;
import com.intentsoftware.addapptr.module.TargetingInformation;

/**
 * Fullscreen ad implementation for InLoco
 */

public class InLocoFullscreen extends FullscreenAd {

    /**
     * A single load assigns just one of these two fields, depending on the ad id prefix.
     */
    private InterstitialAd interstitial;
    private RewardedAd rewarded;

    @Override
    public boolean load(Activity activity, String adId, BannerSize size, TargetingInformation targetingInformation) {
        super.load(activity, adId, size, targetingInformation);

        // The prefix has to be tested on the raw id before removeRewardedVideoPrefix strips it, so
        // the flag is computed first.
        boolean isRewarded = adId.startsWith("RewardedVideo");
        adId = removeRewardedVideoPrefix(adId);
        String adUnitId;

        // On an exception its message becomes the load failure and neither ad object is created.
        try {
            adUnitId = InLocoHelper.initAndExtractAdUnit(adId, activity.getApplication());
        } catch (Exception e) {
            notifyListenerThatAdFailedToLoad(e.getMessage());
            return false;
        }

        //at this point SDK is successfully initialized and you can continue with setting up your desired ad format
        AdRequest adRequest = new AdRequest();
        adRequest.setAdUnitId(adUnitId);

        if (isRewarded) {
            rewarded = new RewardedAd(activity);
            rewarded.setRewardedAdListener(createRewardedListener());
            // The rewarded ad receives the unit id both as an argument and inside the request,
            // while the interstitial reads it only from the request.
            rewarded.loadAd(adUnitId, adRequest);
        } else {
            interstitial = new InterstitialAd(activity);
            interstitial.setInterstitialAdListener(createInterstitialListener());
            interstitial.loadAd(adRequest);
        }

        return true;
    }


    @Override
    protected boolean showInternal() {
        // The interstitial is checked first; if neither object exists or is loaded, nothing is
        // shown and false is returned.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            return true;
        }
        if (rewarded != null && rewarded.isLoaded()) {
            rewarded.show();
            return true;
        }
        return false;
    }


    @Override
    protected void unloadInternal() {
        // With both references dropped, a later showInternal returns false.
        interstitial = null;
        rewarded = null;
    }


    private InterstitialAdListener createInterstitialListener() {
        return new InterstitialAdListener() {
            @Override
            public void onAdError(InterstitialAd interstitialAd, AdError error) {
                notifyListenerThatAdFailedToLoad(error.toString());
            }

            @Override
            public void onAdReady(InterstitialAd interstitialAd) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void onAdOpened(InterstitialAd interstitialAd) {
                notifyListenerThatAdIsShown();
            }

            // Leaving the application is reported as a click, the same as in the rewarded
            // listener.
            @Override
            public void onAdLeftApplication(InterstitialAd interstitialAd) {
                notifyListenerThatAdWasClicked();
            }
        };
    }


    private RewardedAdListener createRewardedListener() {
        return new RewardedAdListener() {
            @Override
            public void onAdError(RewardedAd rewardedAd, AdError error) {
                notifyListenerThatAdFailedToLoad(error.toString());
            }

            @Override
            public void onAdReady(RewardedAd rewardedAd) {
                notifyListenerThatAdWasLoaded();
            }

            // Only this listener reports an earned incentive; interstitials never do.
            @Override
            public void onRewarded(RewardedAd rewardedAd, Reward reward) {
                notifyListenerThatUserEarnedIncentive();
            }

            @Override
            public void onAdOpened(RewardedAd rewardedAd) {
                notifyListenerThatAdIsShown();
            }

            @Override
            public void onAdLeftApplication(RewardedAd rewardedAd) {
                notifyListenerThatAdWasClicked();
            }
        };
    }
}
