/*
 * Wraps a network SDK AdView as a BannerAd: load resolves the ad unit through InLocoHelper, builds
 * and sizes the view, attaches a listener that relays SDK events to the base-class notifications,
 * and starts the request. The view kept in banner is what getBannerView hands out, and pause,
 * resume and unloadInternal forward lifecycle changes to it, each skipping the call while no view
 * exists.
 */
package com.intentsoftware.addapptr.ad.banners;

import android.app.Activity;
import android.view.View;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.AdView;
import com.nornera.android.ads.AdViewListener;
import com.intentsoftware.addapptr.BannerSize;
import com.intentsoftware.addapptr.ad.BannerAd;
import com.intentsoftware.addapptr.ad.networkhelpers.InLocoHelper;
import com.intentsoftware.addapptr.module.TargetingInformation;

/**
 * Banner implementation for InLoco network.
 */

public class InLocoBanner extends BannerAd {

    /**
     * Null until load gets past ad-unit extraction.
     */
    private AdView banner;

    @Override
    public View getBannerView() {
        return banner;
    }

    @Override
    public boolean load(Activity activity, String adId, BannerSize size, TargetingInformation targetingInformation) {
        super.load(activity, adId, size, targetingInformation);

        // If helper initialization or ad-unit extraction throws, the exception message is reported
        // as a load failure and no view is created.
        String adUnitId;
        try {
            adUnitId = InLocoHelper.initAndExtractAdUnit(adId, activity.getApplication());
        } catch (Exception e) {
            notifyListenerThatAdFailedToLoad(e.getMessage());
            return false;
        }
        banner = new AdView(activity);
        // Only the 300x250 placement maps to the medium rectangle type; every other BannerSize
        // requests the small banner type.
        if(size == BannerSize.Banner300x250) {
            banner.setType(AdType.DISPLAY_BANNER_MEDIUM_RECTANGLE);
        } else {
            banner.setType(AdType.DISPLAY_BANNER_SMALL);
        }
        AdRequest adRequest = new AdRequest();
        adRequest.setAdUnitId(adUnitId);

        banner.setAdListener(createListener());
        banner.loadAd(adRequest);
        return true;
    }


    @Override
    protected void unloadInternal() {
        if(banner != null) {
            banner.destroy();
        }
    }

    private AdViewListener createListener() {
        return new AdViewListener() {
            @Override
            public void onAdError(AdView adView, AdError error) {
                notifyListenerThatAdFailedToLoad(error.toString());
            }

            @Override
            public void onAdViewReady(AdView adView) {
                notifyListenerThatAdWasLoaded();
            }

            // Leaving the app is the only SDK signal reported as a click.
            @Override
            public void onAdLeftApplication(AdView adView) {
                notifyListenerThatAdWasClicked();
            }
        };
    }

    /**
     * The SDK view is paused before the base class and resumed after it, so the two calls nest in
     * reverse order.
     */
    @Override
    public void pause() {
        if(banner != null) {
            banner.pause(false);
        }
        super.pause();
    }

    @Override
    public void resume(Activity activity) {
        super.resume(activity);
        if(banner != null) {
            banner.resume();
        }
    }
}
