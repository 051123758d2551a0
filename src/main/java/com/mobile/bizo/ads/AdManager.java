/*
 * Wraps a single AdMob interstitial. The constructor creates it and starts the first load. Each
 * show path installs its own AdListener, so only the most recent caller gets events. showAd shows
 * at once, or opens an ads window while loading. showFullscreenAdAsync waits for a load, with a
 * timeout callback. The AdCallback overload adapts to AdmobCallback. loadingStarted and the
 * synchronized loadAd and showAd prevent overlapping loads. fullscreenAdShowed tracks whether the
 * ad is open. Requests carry any per-adapter network extras.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.Map;

/**
 * Interstitial ad manager; can also show an ad asynchronously with a load timeout
 */
public class AdManager extends AbstractAdManager {
    protected Context context;

    /**
     * Only one interstitial exists per manager. Each show call replaces its listener, which drops
     * the previous caller's callbacks.
     */
    private InterstitialAd fullscreenAd;
    // Set while a load is in progress; reset after showing or when starting the load fails
    private boolean loadingStarted;
    /**
     * True between onAdOpened and onAdClosed of a listener installed by one of the show methods.
     */
    private boolean fullscreenAdShowed;

    /**
     * Extras for each mediation adapter, added to every request; may be null.
     */
    protected Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles;

    protected boolean personalizedAdsEnabled;

    public AdManager(Context context, String fullscreenAdUnitId) {
        this(context, fullscreenAdUnitId, null);
    }

    public AdManager(Context context, String fullscreenAdUnitId, Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles) {
        this.context = context;
        this.networkExtrasBundles = networkExtrasBundles;

        // createFullscreenAd also starts the first load, so a request is already issued before
        // this flag is set.
        createFullscreenAd(context, fullscreenAdUnitId);
        fullscreenAdShowed = false;
    }

    private AdRequest createAdRequest() {
        AdRequest.Builder adReqBuilder = new AdRequest.Builder();
        if (networkExtrasBundles != null) {
            for(Map.Entry<Class<? extends MediationAdapter>, Bundle> bundleEntry : networkExtrasBundles.entrySet()) {
                adReqBuilder.addNetworkExtrasBundle(bundleEntry.getKey(), bundleEntry.getValue());
            }
        }
        // Requests non-personalized ads when there is no context (for example after onDestroy),
        // when GDPR consent is required but not given, or when the user is not adult. The AdMob
        // bundle from networkExtrasBundles is copied before being changed.
        if(context == null || (AppLibraryActivity.isGDPRRequired(context) && !AppLibraryActivity.isPersonalizedAdsAccepted(context)) || !AppLibraryActivity.isUserAdult(context)) { // personalized ads isn't used
            Bundle extras;
            if (networkExtrasBundles != null) {
                extras = networkExtrasBundles.get(AdMobAdapter.class);
            }
            else {
                extras = null;
            }
            extras = extras == null ? new Bundle() : new Bundle(extras);
            extras.putString("npa", "1");
            adReqBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adReqBuilder.build();
    }

    private void createFullscreenAd(Context context, String fullscreenAdUnitId) {
        fullscreenAd = new InterstitialAd(context);
        fullscreenAd.setAdUnitId(fullscreenAdUnitId);
        // This first listener only records the load time, which onResume's staleness check uses.
        fullscreenAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdManager.this.onAdLoaded();

                super.onAdLoaded();
            }
        });
        loadAd();
    }

    /**
     * Returns true when the ad is shown, or when it is not ready but an ads window is opened while
     * a load starts. Passing both adsWindow and callback throws. If ads are disabled, the callback
     * gets onAdsDisabled and the result is false. If the ad is not ready and there is no window,
     * the callback gets onAdFailedToLoad and the result is false.
     */
    private boolean showAd(final AdsWindowActivity adsWindow, final boolean exitOnDismiss, final AdmobCallback callback) {
        if(adsWindow != null && callback != null) {
            throw new UnsupportedOperationException("showAd version with adsWindow and callback is not implemented");
        }

        if(!isAdsEnabled()) {
            if(callback != null) {
                callback.onAdsDisabled(this);
            }
            return false;
        }

        // The listener is installed before showing so that open and close events are reported. On
        // close, exitOnDismiss ends the process through System.exit(0); otherwise the next ad is
        // loaded.
        fullscreenAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                fullscreenAdShowed = false;
                if(callback != null) {
                    callback.onAdClosed(AdManager.this);
                }

                if (exitOnDismiss) {
                    System.exit(0);
                } else {
                    loadAd();
                }
                super.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                AdManager.this.onAdLoaded();
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                fullscreenAdShowed = true;
                if(callback != null) {
                    callback.onAdOpened(AdManager.this);
                }
                super.onAdOpened();
            }
        });
        if(isAdReady()) {
            showAd();
            return true;
        } else if(adsWindow != null) {
            // The interstitial is not shown in this branch: this listener's onAdLoaded only
            // records the load time.
            adsWindow.showAdsWindow();
            loadAd();
            return true;
        }

        if(callback != null) {
            callback.onAdFailedToLoad(this);
        }
        return false;
    }

    @Override
    public boolean isAdReady() {
        // Any exception from isLoaded is treated as not ready.
        try {
            return fullscreenAd.isLoaded();
        } catch (Throwable e) {
            // Any failure means the ad is not ready
        }

        return false;
    }

    public boolean isFullscreenAdShowed() {
        return fullscreenAdShowed;
    }

    @Override
    public synchronized boolean loadAd() {
        // A load is issued when no load is flagged, or when one is flagged but the ad reports it
        // is no longer loading, so a leftover flag cannot block reloading. While a load is in
        // progress, the result is false.
        if(!loadingStarted || !fullscreenAd.isLoading()) {
            loadingStarted = true;
            try {
                fullscreenAd.loadAd(createAdRequest());
                return true;
            } catch(Throwable t) {
                // Clearing the flag lets the next call try again.
                loadingStarted = false;
            }
        }

        return false;
    }

    @Override
    public void onDestroy() {
        context = null;
        super.onDestroy();
    }

    @Override
    public boolean showFullscreenAd() {
        return showAd(null, false, null);
    }

    public boolean showFullscreenAd(boolean exitOnDismiss) {
        return showAd(null, exitOnDismiss, null);
    }

    public boolean showFullscreenAd(AdmobCallback callback) {
        return showAd(null, false, callback);
    }

    @Override
    public boolean showFullscreenAd(final AdCallback callback) {
        // Forwards each event to the AdCallback when it is non-null; onAdClicked and
        // onRewardGranted are not forwarded. Only showFullscreenAdAsync calls
        // AdmobCallback.onAdLoaded, so the onAdLoaded override is not reached through this method.
        return showFullscreenAd(new AdmobCallback() {
            @Override
            public void onAdsDisabled(IAdManager adManager) {
                if(callback != null) {
                    callback.onAdsDisabled(adManager);
                }
            }

            @Override
            public void onAdClosed(IAdManager adManager) {
                if(callback != null) {
                    callback.onAdClosed(adManager);
                }
            }

            @Override
            public void onAdFailedToLoad(IAdManager adManager) {
                if(callback != null) {
                    callback.onAdFailedToLoad(adManager);
                }
            }

            @Override
            public boolean onAdLoaded(IAdManager adManager) {
                AdManager.this.onAdLoaded();
                return super.onAdLoaded(adManager);
            }

            @Override
            public void onAdOpened(IAdManager adManager) {
                if(callback != null) {
                    callback.onAdOpened(adManager);
                }
            }

            @Override
            public void onTimeoutReached(IAdManager adManager) {
                if(callback != null) {
                    callback.onTimeoutReached(adManager);
                }
            }
        });
    }

    /**
     * Adds onAdLoaded, whose return value decides whether showFullscreenAdAsync shows the loaded
     * ad; the default is true.
     */
    public static abstract class AdmobCallback extends AdCallback {
        public boolean onAdLoaded(IAdManager adManager) { return true; }
    };

    /**
     * Posts timeoutRunnable after maxDelay ms. The listener cancels it on load or on failure. The
     * timeout does not stop the load: the listener stays installed, so an ad that loads later is
     * still shown. new Handler() binds to the calling thread's Looper, so that thread needs one.
     */
    public void showFullscreenAdAsync(long maxDelay, final AdmobCallback callback) {
        if(!isAdsEnabled()) {
            if(callback != null) {
                callback.onAdsDisabled(this);
            }
            return;
        }

        final Handler handler = new Handler();
        final Runnable timeoutRunnable = new Runnable() {

            @Override
            public void run() {
                if(callback != null) {
                    callback.onTimeoutReached(AdManager.this);
                }
            }
        };
        handler.postDelayed(timeoutRunnable, maxDelay);

        AdListener listener = new AdListener() {
            // Makes the load handling and the show run once per listener, even though onAdLoaded
            // can be called both directly below and by the SDK.
            private boolean adLoaded = false;

            private void cancelTimeout() {
                handler.removeCallbacks(timeoutRunnable);
            }

            @Override
            public void onAdClosed() {
                fullscreenAdShowed = false;
                // Clears the listener so later events no longer reach this callback, then starts
                // the next load.
                fullscreenAd.setAdListener(null);
                loadAd();
                if(callback != null) {
                    callback.onAdClosed(AdManager.this);
                }
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                cancelTimeout();
                if(callback != null) {
                    callback.onAdFailedToLoad(AdManager.this);
                }
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public synchronized void onAdLoaded() {
                if (!adLoaded) {
                    adLoaded = true;
                    AdManager.this.onAdLoaded();
                    cancelTimeout();
                    // A callback that returns false leaves the ad loaded but not shown.
                    if (callback == null || callback.onAdLoaded(AdManager.this)) {
                        showAd();
                    }
                }
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                fullscreenAdShowed = true;
                if (callback != null) {
                    callback.onAdOpened(AdManager.this);
                }
                super.onAdOpened();
            }
        };

        fullscreenAd.setAdListener(listener);

        if(isAdReady()) {
            // When the ad is already loaded, the listener is called directly, so the ad is shown
            // synchronously unless the callback declines.
            listener.onAdLoaded();
        } else {
            loadAd();
        }
    }

    public boolean showFullscreenAdOrAdWindow(final AdsWindowActivity adsWindow) {
        return showAd(adsWindow, false, null);
    }

    /**
     * Clearing loadingStarted after showing lets the next loadAd issue a new request.
     */
    protected synchronized void showAd() {
        fullscreenAd.show();
        loadingStarted = false;
    }
}
