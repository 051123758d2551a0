/*
 * Wraps the rewarded video ad that MobileAds provides for the given context. The constructor
 * starts a load, and loadAd sends a request only when no ad is loaded. showAd installs a
 * forwarding listener that also reloads on close, then shows the ad. If no ad is loaded, showAd
 * starts a load and returns false. showFullscreenAd maps rewarded video events onto an AdCallback.
 * The lifecycle methods pass the stored context to the ad, then run the base behaviour.
 */
package com.mobile.bizo.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Admob rewarded ad manager
 *
 */
public class AdmobRewardedAdManager extends AbstractAdManager {
    protected Context context;

    protected RewardedVideoAd ad;
    protected String adId;

    public AdmobRewardedAdManager(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        ad = MobileAds.getRewardedVideoAdInstance(context);
        loadAd();
    }

    public boolean isAdLoaded() {
        return ad.isLoaded();
    }

    @Override
    public boolean isAdReady() {
        return isAdLoaded();
    }

    @Override
    public boolean loadAd() {
        // Returns true when a request is sent and false when an ad is already loaded, in which
        // case nothing is requested.
        if(!isAdLoaded()) {
            ad.loadAd(adId, new AdRequest.Builder().build());
            return true;
        } else {
            return false;
        }
    }

    /**
     * These Context overloads ignore their argument; the no-argument versions use the stored
     * context.
     */
    public void onDestroy(Context context) {
        onDestroy();
    }

    public void onPause(Context context) {
        onPause();
    }

    public void onResume(Context context) {
        onResume();
    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    public boolean showAd(final RewardedVideoAdListener listener) {
        if(isAdLoaded()) {
            // The wrapper forwards each event to listener when it is non-null. On close it also
            // starts loading the next ad, even when listener is null.
            ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {

                @Override
                public void onRewardedVideoStarted() {
                    if(listener != null) {
                        listener.onRewardedVideoStarted();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    if(listener != null) {
                        listener.onRewardedVideoAdOpened();
                    }
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    if(listener != null) {
                        listener.onRewardedVideoAdLoaded();
                    }
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    if(listener != null) {
                        listener.onRewardedVideoAdLeftApplication();
                    }
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    if(listener != null) {
                        listener.onRewardedVideoAdFailedToLoad(errorCode);
                    }
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    if(listener != null) {
                        listener.onRewardedVideoAdClosed();
                    }
                    loadAd();
                }

                @Override
                public void onRewardedVideoCompleted() {
                    if(listener != null) {
                        listener.onRewardedVideoCompleted();
                    }
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    if(listener != null) {
                        listener.onRewarded(rewardItem);
                    }
                }
            });

            ad.show();
            return true;
        } else {
            // When no ad is loaded, this starts a load so that a later call can succeed; the
            // result is false.
            loadAd();
        }
        return false;
    }

    @Override
    public boolean showFullscreenAd(AdCallback callback) {
        // When ads are disabled, the callback gets onAdsDisabled and no load is started.
        if(!isAdsEnabled()) {
            if(callback != null) {
                callback.onAdsDisabled(this);
            }
            return false;
        } else {
            // Opened maps to onAdOpened, failed to onAdFailedToLoad, closed to onAdClosed, and
            // rewarded to onRewardGranted, the last only when the callback is an
            // AdRewardedCallback. Started, loaded, left-application and completed events are
            // ignored.
            return showAd(new RewardedVideoAdListener() {

                @Override
                public void onRewardedVideoStarted() {
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    if(callback != null) {
                        callback.onAdOpened(AdmobRewardedAdManager.this);
                    }
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    if(callback != null) {
                        callback.onAdFailedToLoad(AdmobRewardedAdManager.this);
                    }
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    if(callback != null) {
                        callback.onAdClosed(AdmobRewardedAdManager.this);
                    }
                }

                @Override
                public void onRewardedVideoCompleted() {
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    if(callback != null && callback instanceof AdRewardedCallback) {
                        ((AdRewardedCallback)callback).onRewardGranted(AdmobRewardedAdManager.this);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed with the context before it is cleared. After this, onPause and
        // onResume pass a null context to the ad.
        ad.destroy(context);
        context = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        ad.pause(context);
        super.onPause();
    }

    @Override
    public void onResume() {
        ad.resume(context);
        // Nothing in this class calls onAdLoaded, so adLoadedTimeMs stays 0 and the base staleness
        // check calls loadAd on every resume. loadAd does nothing when an ad is already loaded.
        super.onResume();
    }
}
