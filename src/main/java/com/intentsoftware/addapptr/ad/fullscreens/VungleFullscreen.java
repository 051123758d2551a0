/*
 * Drives the static Vungle SDK for interstitial or rewarded video. Static state limits the SDK to
 * one active instance and one initialized id. load rejects ids without two colon-separated parts,
 * rejects while another instance holds inUse, and rejects ids that differ from the one already
 * initialized. The first accepted load initializes the SDK, and its success callback passes
 * consent and requests the placement; later loads skip initialization and do both at once.
 * showInternal plays the stored placement once the SDK reports it playable, and each callback
 * checks the placement id before notifying.
 */
package com.intentsoftware.addapptr.ad.fullscreens;

import android.app.Activity;
import android.util.Log;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AdNetwork;
import com.intentsoftware.addapptr.BannerSize;
import com.intentsoftware.addapptr.ConsentHelper;
import com.intentsoftware.addapptr.ad.FullscreenAd;
import com.intentsoftware.addapptr.module.Logger;
import com.intentsoftware.addapptr.module.TargetingInformation;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

/**
 * Vungle fullscreen implementation
 */

public class VungleFullscreen extends FullscreenAd {

    /**
     * Shared by all instances; true from an accepted load until the instance that set it unloads.
     */
    private static boolean inUse = false;
    /**
     * Assigned only when Vungle.init succeeds, and holds the whole prefix-stripped id, app part
     * and placement part together, so a later load must match it exactly.
     */
    private static String initializedId;
    private String placementId;
    private boolean isRewarded;
    /**
     * Marks the instance that set inUse, so only its unloadInternal releases the shared flag.
     */
    private boolean thisInstanceInUse;
    /**
     * Set when the loaded notification is sent, so the load callback neither reports the ad a
     * second time nor reports a failure afterwards.
     */
    private boolean notifiedAdLoaded;

    @Override
    public boolean load(final Activity activity, final String adId, BannerSize size, final TargetingInformation targetingInformation) {
        super.load(activity, adId, size, targetingInformation);

        isRewarded = adId.startsWith("RewardedVideo");

        final String finalAdId = removeRewardedVideoPrefix(adId);

        // Example: "abc:xyz" splits into app id "abc" and placement "xyz"; "abc" alone yields one
        // part and fails the check below, and any parts after the second are ignored.
        final String[] adIdParts = finalAdId.split(":"); // first part is vungle app id; second part is vungle placement id

        if (adIdParts.length < 2) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "not enough arguments for Vungle config! Check your network key configuration.");
            }
            notifyListenerThatAdFailedToLoad("adId doesn't have two required parts");
            return false;
        }

        // These checks come after id validation, so a malformed id fails without reading or
        // changing the shared flags.
        if (inUse) {
            notifyListenerThatAdFailedToLoad("Vungle fullscreen is already used on different placement.");
            return false;
        }

        if (initializedId != null && !finalAdId.equals(initializedId)) {
            notifyListenerThatAdFailedToLoad("Vungle fullscreen is already initialized with different adId.");
            return false;
        }

        // Both flags are set before the asynchronous init starts, so a second instance that loads
        // while initialization is still running is refused.
        inUse = true;
        thisInstanceInUse = true;
        if (initializedId == null) {
            // initializedId stays null until onSuccess, so an id is recorded only once
            // initialization has worked.
            Vungle.init(adIdParts[0], activity.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    initializedId = finalAdId;
                    if (ConsentHelper.isConsentRequired()) {
                        //OPTED_OUT is passed to Vungle only when consent is WITHHELD;
                        //otherwise requests run without consent info unless consent is OBTAINED.

                        if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.OBTAINED) {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                        } else if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.WITHHELD) {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                        }
                    }
                    // Placement loading starts from this callback, so no ad is requested before
                    // initialization succeeds.
                    loadVungleAd(adIdParts[1]);
                }

                @Override
                public void onError(Throwable throwable) {
                    notifyListenerThatAdFailedToLoad("Failed to initialize: " + throwable.getMessage());
                }

                @Override
                public void onAutoCacheAdAvailable(String s) {
                }
            });
        } else {
            // The same consent mapping as the init path runs on every load with an already
            // initialized SDK, so a consent change made after initialization still reaches the
            // SDK.
            if (ConsentHelper.isConsentRequired()) {
                //OPTED_OUT is passed to Vungle only when consent is WITHHELD;
                //otherwise requests run without consent info unless consent is OBTAINED.
                if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.OBTAINED) {
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                } else if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.WITHHELD) {
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                }
            }

            loadVungleAd(adIdParts[1]);
        }
        return true;
    }

    /**
     * Stores the placement for showInternal and the callbacks; if an ad is already playable,
     * loaded is reported right away and no request is made.
     */
    private void loadVungleAd(final String placementId) {
        this.placementId = placementId;
        if (Vungle.canPlayAd(placementId)) {
            // an ad for this placement is already available
            notifiedAdLoaded = true;
            notifyListenerThatAdWasLoaded();
        } else {
            Vungle.loadAd(placementId, createLoadCallback());
        }
    }

    @Override
    public boolean showInternal() {
        // Returns false without playing when no ad is playable for the stored placement, for
        // example before any load has stored one.
        if (Vungle.canPlayAd(placementId)) {
            Vungle.playAd(placementId, new AdConfig(), createPlaybackListener());
            return true;
        }
        return false;
    }

    @Override
    protected void unloadInternal() {
        if (thisInstanceInUse) {
            // Only the flag is released; initializedId is kept, so later loads must still use the
            // same id.
            inUse = false;
        }
    }

    private PlayAdCallback createPlaybackListener() {
        return new PlayAdCallback() {
            @Override
            public void onAdStart(String s) {
                // SDK callbacks carry a placement id, and events for any other placement are
                // ignored.
                if (s.equals(placementId)) {
                    notifyListenerThatAdIsShown();
                }
            }

            @Override
            public void onAdEnd(String s, boolean completed, boolean ctaClicked) {
                if (s.equals(placementId)) {
                    // A click is reported only when the ad ends with its call-to-action clicked,
                    // and the incentive only for rewarded ads played to completion.
                    if (ctaClicked) {
                        notifyListenerThatAdWasClicked();
                    }
                    if (completed && isRewarded) {
                        notifyListenerThatUserEarnedIncentive();
                    }
                }
            }

            @Override
            public void onError(String s, Throwable throwable) {
                if (s.equals(placementId)) {
                    notifyListenerThatAdFailedToLoad("Failed to play: " + throwable.getMessage());
                }
            }
        };
    }

    private LoadAdCallback createLoadCallback() {
        return new LoadAdCallback() {
            @Override
            public void onAdLoad(String s) {
                // Guards against a second loaded notification after loadVungleAd has already
                // reported an available ad.
                if (!notifiedAdLoaded && s.equals(placementId)) {
                    notifiedAdLoaded = true;
                    notifyListenerThatAdWasLoaded();
                }
            }

            @Override
            public void onError(String s, Throwable throwable) {
                // Load errors are dropped once loaded has been reported, so one load never sends
                // both outcomes.
                if (!notifiedAdLoaded && s.equals(placementId)) {
                    notifyListenerThatAdFailedToLoad(throwable.getMessage());
                }
            }
        };
    }
}
