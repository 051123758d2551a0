/*
 * Runs one Unity Ads video placement for the mediation layer and turns Unity Ads callbacks into
 * VideoMediationListener calls. The constructor reads a game id and a placement id from the server
 * parameters and initialises the SDK with this object as its listener. After that, loadAd reports
 * readiness at once or waits for onUnityAdsReady, showAd plays the placement, and onUnityAdsFinish
 * reports close and completion. The invalidated flag is set on finish, interruption or activity
 * destruction, and it turns loadAd, interruptLoadAd and every callback into no-ops.
 */
package com.privito.sdk.mediation.unityads;

import android.app.Activity;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class UnityAdsVideoMediationAdapter implements VideoMediationAdapter, IUnityAdsListener {

    private final Activity activity;
    private final VideoMediationListener listener;
    private final MediationLogger logger;
    private final String placement;

    /**
     * Once true, the flag is never reset, so one adapter instance serves a single ad.
     */
    private boolean invalidated;
    private boolean finished;

    public UnityAdsVideoMediationAdapter(final Activity activity,
                                         final Map<String, String> serverParameters,
                                         final VideoMediationListener listener,
                                         final MediationLogger logger) throws InvalidConfigurationException {
        // If parsing throws, the SDK is never initialised for this adapter.
        UnityAdsParams config = UnityAdsParamsParser.parse(new UnityAdsParamsParser(serverParameters, (byte) 0));
        this.activity = activity;
        this.listener = listener;
        this.logger = logger;
        this.placement = config.placementId;

        UnityAds.setDebugMode(logger.isDebugMode());
        UnityAds.initialize(activity, config.gameId, this);
        UnityAds.setListener(this);
    }

    @Override
    public void invalidateAd() {
        this.invalidated = true;
        UnityAds.setListener(null);
    }

    @Override
    public void loadAd() {
        if (!invalidated) {
            // This check covers only this adapter's placement, so loaded is reported only when
            // showAd will find content for it.
            if (UnityAds.isReady(placement)) {
                listener.onBannerLoaded();
            } else {
                listener.onStartLoad();
            }
        }
    }

    @Override
    public void showAd() {
        // Ignores the invalidated flag and needs only a ready placement; failures are logged and
        // not reported to the listener.
        if (UnityAds.isReady(placement)) {
            try {
                UnityAds.show(activity, placement);
                logger.info("VideoBanner UnityAds showing");
            } catch (Exception e) {
                logger.error("Video banner UnityAds throw exception: ", e);
            }
        } else {
            logger.error("Video banner UnityAds haven't content for this placement: " + placement);
        }
    }

    @Override
    public void interruptLoadAd() {
        // Only the first interrupt reports a failure, because later ones, or any after a finish,
        // find the flag already set.
        if (!invalidated) {
            invalidateAd();
            listener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onActivityResumed() {

    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void onActivityPaused() {

    }

    @Override
    public void onUnityAdsReady(String placementId) {
        // Ready events for other placements are ignored, and the match is case-insensitive, so the
        // placements video and Video both count.
        if (!invalidated && placement.equalsIgnoreCase(placementId)) {
            logger.info("UnityAds banner with placement " + placementId + " Loaded");
            listener.onBannerLoaded();
        }
    }

    @Override
    public void onUnityAdsStart(final String placementId) {
        if (!invalidated && !finished) {
            logger.info("VideoBanner UnityAds onVideoStarted ");
            listener.onBannerShow();
        }
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        if (!invalidated) {
            // Invalidating first drops any later callback for this ad. Close is reported for every
            // finish state, and onVideoComplete only for COMPLETED.
            invalidateAd();
            logger.info("VideoBanner UnityAds finished.");
            listener.onBannerClose();
            if (finishState == UnityAds.FinishState.SKIPPED) {
                logger.info("UnityAds banner: video skipped");
            } else if (finishState == UnityAds.FinishState.COMPLETED) {
                logger.info("VideoBanner UnityAds onVideoFinished ");
                listener.onVideoComplete();
            } else if (finishState == UnityAds.FinishState.ERROR) {
                logger.info("UnityAds banner: Failed to play.");
            }
            finished = true;
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // An error does not invalidate the adapter, so a later ready callback can still report the
        // ad as loaded; errors are not filtered by placement either.
        if (!invalidated) {
            logger.error("UnityAds banner: Fetch Failed with description: " + message);
            listener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    /**
     * Holds the two ids read from the server parameters, and the byte-argument constructor gives
     * package code access to the private one.
     */
    static class UnityAdsParams
    {
        final String gameId;
        final String placementId;

        private UnityAdsParams(String gameId, String placementId)
        {
            this.gameId = gameId;
            this.placementId = placementId;
        }

        UnityAdsParams(String gameId, String placementId, byte unused)
        {
            this(gameId, placementId);
        }

    }
}
