/*
 * Wraps the Inneractive interstitial view as a FullscreenAd. load refuses to start when consent is
 * required and withheld for this network. Otherwise it starts the shared ad manager through
 * InneractiveHelper, creates the interstitial with keywords, a listener and a video config, and
 * begins loading. showInternal sends the shown notification itself once the SDK accepts showAd,
 * and unloadInternal destroys the view and the manager. The listener relays only load, failure and
 * click events.
 */
package com.intentsoftware.addapptr.ad.fullscreens;

import android.app.Activity;

import com.inneractive.api.ads.sdk.InneractiveActivityOrientationMode;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveFullscreenVideoConfig;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;
import com.inneractive.api.ads.sdk.InneractiveMediationName;
import com.inneractive.api.ads.sdk.InterstitialVideoSkipMode;
import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AdNetwork;
import com.intentsoftware.addapptr.BannerSize;
import com.intentsoftware.addapptr.ConsentHelper;
import com.intentsoftware.addapptr.ad.FullscreenAd;
import com.intentsoftware.addapptr.ad.networkhelpers.InneractiveHelper;
import com.intentsoftware.addapptr.module.TargetingInformation;

/**
 * InneractiveFullscreen implementation
 */

public class InneractiveFullscreen extends FullscreenAd {

    private InneractiveInterstitialView interstitial;

    @Override
    public boolean load(Activity activity, String adId, BannerSize size, TargetingInformation targetingInformation) {
        super.load(activity, adId, size, targetingInformation);

        // Returning before the ad manager is initialized means a refused load creates nothing, so
        // interstitial stays null and unloadInternal has nothing to tear down.
        if(ConsentHelper.isConsentRequired() && ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE) == AATKit.Consent.WITHHELD ){
            notifyListenerThatAdFailedToLoad("GDPR consent witheld. Inneractive ads will not load.");
            return false;
        }
        InneractiveHelper.initializeInneractiveAdManager(activity);

        interstitial = new InneractiveInterstitialView(activity, adId);
        interstitial.setMediationName(InneractiveMediationName.OTHER);
        // Keyword values are joined with commas into one string for the SDK.
        if(targetingInformation.hasKeywordTargeting()) {
            interstitial.setKeywords(targetingInformation.getValuesAsString(","));
        }
        interstitial.setInterstitialAdListener(createListener());
        // The video config is attached before loadAd is called.
        InneractiveFullscreenVideoConfig config = new InneractiveFullscreenVideoConfig();
        config.setSkipMode(InterstitialVideoSkipMode.Immediately);
        config.setActivityOrientationMode(InneractiveActivityOrientationMode.FULL_USER);
        interstitial.setVideoConfig(config);
        interstitial.loadAd();

        return true;
    }


    @Override
    public boolean showInternal() {
        // Shown is reported here only when the view is ready and showAd returns true; the empty
        // inneractiveInterstitialShown callback adds no second notification.
        if(interstitial.isReady() && interstitial.showAd()) {
            notifyListenerThatAdIsShown();
            return true;
        }
        return false;
    }


    @Override
    public void unloadInternal() {
        if(interstitial != null) {
            interstitial.destroy();
            // Clearing the field makes a repeated unloadInternal a no-op, so the manager is
            // destroyed once for each view created.
            interstitial = null;
            InneractiveHelper.destroyInneractiveAdManager();
        }
    }

    private InneractiveInterstitialView.InneractiveInterstitialAdListener createListener(){
        return new InneractiveInterstitialView.InneractiveInterstitialAdListener() {
            @Override
            public void inneractiveInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void inneractiveInterstitialFailed(InneractiveInterstitialView inneractiveInterstitialView, InneractiveErrorCode inneractiveErrorCode) {
                notifyListenerThatAdFailedToLoad("Error code: " + inneractiveErrorCode.toString());
            }

            // Opening external apps, browser dismissal, shown, dismissed and video completion
            // callbacks produce no notification.
            @Override
            public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveInterstitialClicked(InneractiveInterstitialView inneractiveInterstitialView) {
                notifyListenerThatAdWasClicked();
            }

            @Override
            public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveInterstitialShown(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveInterstitialDismissed(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView inneractiveInterstitialView) {

            }
        };
    }
}
