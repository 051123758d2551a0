/*
 * Wraps the Inneractive InneractiveAdView as a BannerAd. load first refuses when consent is
 * required and withheld for this network. It then picks the SDK ad type from the requested size,
 * and for non-rectangle sizes it checks that the placement matches the banner the SDK would serve
 * at this screen width. Only after those checks does it start the shared ad manager through
 * InneractiveHelper, create the view and load. unloadInternal destroys the view and tears the
 * manager down. The listener turns load, failure and click callbacks into base-class notifications
 * and ignores the rest.
 */
package com.intentsoftware.addapptr.ad.banners;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveMediationName;
import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AdNetwork;
import com.intentsoftware.addapptr.BannerSize;
import com.intentsoftware.addapptr.ConsentHelper;
import com.intentsoftware.addapptr.ad.BannerAd;
import com.intentsoftware.addapptr.ad.networkhelpers.InneractiveHelper;
import com.intentsoftware.addapptr.module.TargetingInformation;

/**
 * InneractiveBanner implementation
 */

public class InneractiveBanner extends BannerAd {

    private InneractiveAdView banner;
    /**
     * Screen width in density-independent pixels at or above which only the 768x90 placement is
     * accepted for a non-rectangle banner.
     */
    private static final int LEADERBOARD_BANNER_WIDTH = 728;

    @Override
    public View getBannerView() {
        return banner;
    }

    @Override
    public boolean load(Activity activity, String adId, BannerSize size, TargetingInformation targetingInformation) {
        super.load(activity, adId, size, targetingInformation);
        InneractiveAdView.AdType inneractiveAdType;

        // Checked before any SDK work, so withheld consent returns false without creating a view
        // or starting the ad manager.
        if(ConsentHelper.isConsentRequired() && ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE) == AATKit.Consent.WITHHELD ){
            notifyListenerThatAdFailedToLoad("GDPR consent witheld. Inneractive ads will not load.");
            return false;
        }
        if (size == BannerSize.Banner300x250) {
            inneractiveAdType = InneractiveAdView.AdType.Rectangle;
        } else {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Example: a 1080-pixel-wide screen at density 3.0 gives 360 dp, below 728, so only
            // Banner320x53 passes; a 1536-pixel screen at density 2.0 gives 768 dp, so only
            // Banner768x90 passes.
            float densityIndependentWidth = displayMetrics.widthPixels / displayMetrics.density;
            if((densityIndependentWidth >= LEADERBOARD_BANNER_WIDTH && size != BannerSize.Banner768x90)
                    || (densityIndependentWidth < LEADERBOARD_BANNER_WIDTH && size != BannerSize.Banner320x53)) {
                notifyListenerThatAdFailedToLoad("Banner placement size does not match banner size that would be returned by Inneractive SDK.");
                return false;
            }
            inneractiveAdType = InneractiveAdView.AdType.Banner;

        }

        InneractiveHelper.initializeInneractiveAdManager(activity);
        banner = new InneractiveAdView(activity, adId, inneractiveAdType);
        banner.setMediationName(InneractiveMediationName.OTHER);
        banner.setRefreshInterval(0);
        // Keyword values are joined with commas into one string for the SDK.
        if(targetingInformation.hasKeywordTargeting()) {
            banner.setKeywords(targetingInformation.getValuesAsString(","));
        }
        banner.setBannerAdListener(createBannerListener());
        banner.loadAd();
        return true;
    }

    @Override
    public void unloadInternal() {
        if(banner != null) {
            banner.destroy();
            // Clearing the field makes getBannerView return null and turns a repeated
            // unloadInternal into a no-op, so the manager is not destroyed twice for one view.
            banner = null;
            InneractiveHelper.destroyInneractiveAdManager();
        }
    }

    private InneractiveAdView.InneractiveBannerAdListener createBannerListener(){
        return new InneractiveAdView.InneractiveBannerAdListener() {
            @Override
            public void inneractiveBannerLoaded(InneractiveAdView inneractiveAdView) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void inneractiveBannerFailed(InneractiveAdView inneractiveAdView, InneractiveErrorCode inneractiveErrorCode) {
                notifyListenerThatAdFailedToLoad("Error code: " + inneractiveErrorCode.toString());
            }

            // Opening an external app, expanding, collapsing, resizing and browser dismissal
            // produce no notification; only inneractiveBannerClicked counts as a click.
            @Override
            public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveBannerExpanded(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveBannerCollapsed(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveBannerResized(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveBannerClicked(InneractiveAdView inneractiveAdView) {
                notifyListenerThatAdWasClicked();
            }

            @Override
            public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {

            }
        };
    }
}
