/*
 * Initializes the AATKit ad SDK when constructed and routes its callbacks to per-placement
 * listeners. A single SDK delegate is built here. Each of its placement callbacks looks up the
 * listener registered with setDelegate for that placement id and forwards the call, or drops it
 * when none is registered. The two callbacks that carry no placement id are ignored. Consent taken
 * from the app's GDPR settings goes into the initial configuration and can be sent again later
 * through reconfigure. A separate map lets callers store and fetch arbitrary objects per placement
 * id.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AATKitConfiguration;
import com.intentsoftware.addapptr.AATKitRuntimeConfiguration;
import com.intentsoftware.addapptr.AdNetwork;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.ConsentAutomatic;
import com.intentsoftware.addapptr.ad.VASTAdData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages ad banner delegates and stores temporary placement data.
 * 
 */
public class AdManager {
	/**
	 * Keyed by placement id, with at most one listener per placement; a later setDelegate for the
	 * same id replaces the earlier one.
	 */
	protected Map<Integer, AATKit.Delegate> delegates = new HashMap<Integer, AATKit.Delegate>();
	/**
	 * Opaque values per placement id; this class only stores, returns and removes them and never
	 * reads them itself.
	 */
	protected Map<Integer, Object> placementData = new HashMap<Integer, Object>();

	public AdManager(Context context) {
		initAATKit(context);
	}

	public Object getPlacementData(int placementId) {
		return placementData.get(placementId);
	}

	/**
	 * The forwarding delegate and consent must be set on the configuration before AATKit.init,
	 * because that configuration object is what init receives.
	 */
	protected void initAATKit(Context context) {
		AATKit.Delegate delegate = new AATKit.Delegate() {

			@Override
			public void aatkitHaveAd(int placementId) {
				// The listener is looked up when each callback fires, so listeners added or
				// removed after init still take effect.
				AATKit.Delegate delegate = delegates.get(placementId);
				if (delegate != null)
					delegate.aatkitHaveAd(placementId);
			}

			@Override
			public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerPlacementLayout) {
				AATKit.Delegate delegate = delegates.get(placementId);
				if (delegate != null)
					delegate.aatkitHaveAdForPlacementWithBannerView(placementId, bannerPlacementLayout);
			}

			@Override
			public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {
				AATKit.Delegate delegate = delegates.get(placementId);
				if (delegate != null)
					delegate.aatkitHaveVASTAd(placementId, vastAdData);
			}

			@Override
			public void aatkitNoAd(int placementId) {
				AATKit.Delegate delegate = delegates.get(placementId);
				if (delegate != null)
					delegate.aatkitNoAd(placementId);
			}

			@Override
			public void aatkitObtainedAdRules(boolean valid) {
				// NOP
			}

			@Override
			public void aatkitPauseForAd(int placementId) {
				AATKit.Delegate delegate = delegates.get(placementId);
				// Logs the resolved listener, which prints as null when nothing is registered for
				// the placement.
				Log.i("test", "pauseForAd for placementId=" + placementId + ", callback=" + delegate);
				if (delegate != null)
					delegate.aatkitPauseForAd(placementId);
			}

			@Override
			public void aatkitResumeAfterAd(int placementId) {
				AATKit.Delegate delegate = delegates.get(placementId);
				Log.i("test", "resumeAfterAd for placementId=" + placementId + ", callback=" + delegate);
				if (delegate != null)
					delegate.aatkitResumeAfterAd(placementId);
			}

			@Override
			public void aatkitShowingEmpty(int placementId) {
				AATKit.Delegate delegate = delegates.get(placementId);
				if (delegate != null)
					delegate.aatkitShowingEmpty(placementId);
			}

			@Override
			public void aatkitUnknownBundleId() {
				// NOP
			}

			@Override
			public void aatkitUserEarnedIncentive(int placementId) {
				AATKit.Delegate delegate = delegates.get(placementId);
				if (delegate != null)
					delegate.aatkitUserEarnedIncentive(placementId);
			}
		};
		// The application context is cast to Application, so a context whose application context
		// is some other type throws ClassCastException here.
		AATKitConfiguration configuration = new AATKitConfiguration((Application) context.getApplicationContext());
		configuration.setUseDebugShake(false);

		applyConsent(context, configuration);

		configuration.setDelegate(delegate);
		// On API levels below 21 (Lollipop) the Unity Ads network is switched off before init
		// runs.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			AATKit.setNetworkEnabled(AdNetwork.UNITYADS, false);
		}
		AATKit.init(configuration);
	}

	/**
	 * Builds a fresh runtime configuration that holds only the consent values and hands it to the
	 * SDK that the constructor already started.
	 */
	public void reconfigure(Context context) {
		AATKitRuntimeConfiguration configuration = new AATKitRuntimeConfiguration();
		applyConsent(context, configuration);
		AATKit.reconfigure(configuration);
	}

	public void setPlacementData(int placementId, Object placementData) {
		this.placementData.put(placementId, placementData);
	}

	public void removeDelegate(int placementId) {
		this.delegates.remove(placementId);
	}

	public Object removePlacementData(int placementId) {
		return placementData.remove(placementId);
	}

	public void setDelegate(int placementId, AATKit.Delegate delegate) {
		delegates.put(placementId, delegate);
	}

	/**
	 * Accepts an AATKitConfiguration as well, so init and reconfigure share it. If GDPR is not
	 * accepted the consent is UNKNOWN whatever the personalized-ads flag says. If it is accepted,
	 * personalized ads give OBTAINED and otherwise WITHHELD. Detailed consent is always set to
	 * ConsentAutomatic.
	 */
	protected void applyConsent(Context context, AATKitRuntimeConfiguration configuration) {
		configuration.setConsentRequired(AppLibraryActivity.isGDPRRequired(context));
		AATKit.Consent consent;
		if (!AppLibraryActivity.isGDPRAccepted(context))
			consent = AATKit.Consent.UNKNOWN;
		else {
			if (AppLibraryActivity.isPersonalizedAdsAccepted(context))
				consent = AATKit.Consent.OBTAINED;
			else
				consent = AATKit.Consent.WITHHELD;
		}
		configuration.setSimpleConsent(consent);
		configuration.setDetailedConsent(new ConsentAutomatic());
	}
}
