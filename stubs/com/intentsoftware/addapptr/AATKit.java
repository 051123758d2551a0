/*
 * Stand-in for the AATKit ad mediation SDK (com.intentsoftware.addapptr): only the members the app calls.
 * No ads are served: placements never have an ad, and auto reload reports "no ad" to the delegate.
 */
package com.intentsoftware.addapptr;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.intentsoftware.addapptr.ad.VASTAdData;

import java.util.ArrayList;
import java.util.List;

public class AATKit {
	public interface Delegate {
		void aatkitHaveAd(int placementId);
		void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerView);
		void aatkitHaveVASTAd(int placementId, VASTAdData data);
		void aatkitNoAd(int placementId);
		void aatkitObtainedAdRules(boolean fromTheServer);
		void aatkitPauseForAd(int placementId);
		void aatkitResumeAfterAd(int placementId);
		void aatkitShowingEmpty(int placementId);
		void aatkitUnknownBundleId();
		void aatkitUserEarnedIncentive(int placementId);
	}

	public enum Consent {
		UNKNOWN, OBTAINED, WITHHELD
	}

	private static Application application;
	private static Delegate delegate;
	private static final List<String> placementNames = new ArrayList<String>();
	private static final List<View> placementViews = new ArrayList<View>();

	public static void init(AATKitConfiguration config) {
		application = config.application;
		delegate = config.delegate;
	}

	public static void reconfigure(AATKitRuntimeConfiguration config) {
	}

	public static void setNetworkEnabled(AdNetwork network, boolean enabled) {
	}

	public static int getPlacmentIdForName(String name) {
		return placementNames.indexOf(name);
	}

	public static int createPlacement(String name, PlacementSize size) {
		placementNames.add(name);
		placementViews.add(null);
		return placementNames.size() - 1;
	}

	/** One empty, unparented view per placement, made on first use. */
	public static View getPlacementView(int placementId) {
		if (placementViews.get(placementId) == null) {
			placementViews.set(placementId, new FrameLayout(application));
		}
		return placementViews.get(placementId);
	}

	/**
	 * Reports aatkitNoAd once per call, while AATKit keeps reloading the placement until its auto
	 * reload is stopped.
	 */
	public static void startPlacementAutoReload(final int placementId) {
		final Delegate current = delegate;
		if (current != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					current.aatkitNoAd(placementId);
				}
			});
		}
	}

	public static void stopPlacementAutoReload(int placementId) {
	}

	public static boolean hasAdForPlacement(int placementId) {
		return false;
	}

	public static boolean showPlacement(int placementId) {
		return false;
	}
}
