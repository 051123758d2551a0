/*
 * Shows an AdMob app-open ad when the app process comes to the foreground, within limits on how
 * often and how stale the ad may be. The manager registers itself for both activity callbacks and
 * process lifecycle events. The activity callbacks keep track of the activity the ad will be drawn
 * over. A process start calls showAdIfAvailable, which checks orientation, the time since the last
 * show (kept in SharedPreferences), an optional veto callback and whether a fresh ad is loaded. If
 * a show is allowed but no ad is ready it starts a load, and a dismissed ad triggers the next
 * load.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;

import java.util.Date;

public class AppOpenAdmobManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Minimum hours between two shows, measured against the time stored by setLastShowTimeToNow;
     * it applies whenever showAdIfAvailable is called without its own gap.
     */
    protected static final float DEFAULT_MIN_SHOW_GAP_HOURS = 4;
    /**
     * Maximum age of a loaded ad before isAdAvailable rejects it; 4 hours is 14,400,000 ms in
     * wasLoadTimeLessThanNHoursAgo.
     */
    protected static final int EXPIRE_HOURS = 4;
    protected static final String LOG_TAG = "AppOpenAdmobManager";
    private static final String PREFERENCES = "appOpenAdmob_preferences";
    private static final String LAST_SHOW_TIME = "lastShow";

    /**
     * Static, so every instance shares it; it is set on show and cleared on dismissal, which keeps
     * a second show from starting while one is on screen.
     */
    protected static boolean isShowingAd = false;

    protected String adId;
    protected boolean isLandscape;
    protected AppLibraryApp application;
    protected AppOpenAd.AppOpenAdLoadCallback loadCallback;
    protected AppOpenAd appOpenAd = null;
    protected long loadTime = 0;
    protected Activity currentActivity;
    protected AdAboutToShowCallback adAboutToShowCallback;

    /**
     * Both registrations happen at construction, so from then on activity changes and process
     * starts reach this instance.
     */
    public AppOpenAdmobManager(AppLibraryApp application, String adId, boolean isLandscape) {
        this.application = application;
        this.adId = adId;
        this.isLandscape = isLandscape;
        this.application.registerActivityLifecycleCallbacks(this);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private int getAdOrientation() {
        return isLandscape ? AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE : AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Compares elapsed milliseconds with numHours * 3,600,000; while loadTime is still 0 the
     * difference is the whole epoch time, so nothing counts as fresh.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Loads only when no fresh ad is held; success stores the ad and stamps loadTime, while a
     * failed load is only logged and leaves appOpenAd as it was.
     */
    public void fetchAd() {
        if (isAdAvailable()) {
            return;
        }

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d(LOG_TAG, "Ad failed to load: " + loadAdError.toString());
            }
        };
        AdRequest request = getAdRequest();
        AppOpenAd.load(this.application, adId, request, getAdOrientation(), loadCallback);
    }

    /**
     * With nothing stored the timestamp defaults to 0, so the result is huge and the first gap
     * check passes; a show 90 minutes ago gives 5,400,000 / 1000 / 3600 = 1.5.
     */
    protected float getHoursSinceLastShow() {
        long lastShowTimestamp = getPreferences().getLong(LAST_SHOW_TIME, 0);
        float dt = (System.currentTimeMillis() - lastShowTimestamp) / 1000.0f / 3600.0f;
        return dt;
    }

    protected SharedPreferences getPreferences() {
        return application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(EXPIRE_HOURS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference only if it still points at the destroyed activity, so an activity
        // resumed in the meantime stays tracked.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Fires when the whole process moves to the foreground, not per activity, and tries a
     * default-gap show with no caller callback.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable(null);
    }

    public void setAdAboutToShowCallback(AdAboutToShowCallback adAboutToShowCallback) {
        this.adAboutToShowCallback = adAboutToShowCallback;
    }

    protected void setLastShowTimeToNow() {
        // commit writes synchronously, so the time is stored before the caller's callback runs.
        getPreferences().edit().putLong(LAST_SHOW_TIME, System.currentTimeMillis()).commit();
    }

    public boolean showAdIfAvailable(final FullScreenContentCallback callback) {
        return showAdIfAvailable(callback, DEFAULT_MIN_SHOW_GAP_HOURS);
    }

    /**
     * Checks run in order: the orientation must match the one the ad was requested for, the gap
     * must have passed and the optional callback may veto. Each of these exits returns false
     * without loading. A load starts only when all three pass but no fresh ad is ready or one is
     * already showing.
     */
    public boolean showAdIfAvailable(final FullScreenContentCallback callback, float minHoursSinceLastShow) {
        if (Util.isCurrentOrientationLandscape(application) != isLandscape) {
            return false;
        }
        if (getHoursSinceLastShow() < minHoursSinceLastShow) {
            return false;
        }

        if (adAboutToShowCallback != null && !adAboutToShowCallback.shouldShowAd()) {
            return false;
        }

        if (!isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Dropping the shown ad before fetchAd makes isAdAvailable false, so
                            // the new load actually starts.
                            appOpenAd = null;
                            isShowingAd = false;

                            fetchAd();
                            if (callback != null) {
                                callback.onAdDismissedFullScreenContent();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            if (callback != null) {
                                callback.onAdFailedToShowFullScreenContent(adError);
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // The show time is recorded only once the ad actually appears, so a
                            // failed show does not restart the gap.
                            isShowingAd = true;

                            setLastShowTimeToNow();
                            if (callback != null) {
                                callback.onAdShowedFullScreenContent();
                            }
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);
            return true;
        } else {
            fetchAd();
            return false;
        }
    }

    public interface AdAboutToShowCallback {
        boolean shouldShowAd();
    }
}
