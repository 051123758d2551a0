/*
 * Keeps one named AATKit banner placement inside a host container. The constructor finds or
 * creates the 320x53 placement and registers this object as its delegate with the app-wide
 * AdManager. resume() moves the placement view into the container and starts auto-reload, while
 * pause() stops reloading and detaches the view. release() and destroy() unregister the delegate
 * and drop the container. With autoHide set, the have-ad and no-ad callbacks show or hide the
 * container.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.PlacementSize;
import com.intentsoftware.addapptr.ad.VASTAdData;

public class AdBanner implements AATKit.Delegate {
	protected int placementId;
	protected ViewGroup container;
	protected boolean autoHide;
	
	public AdBanner(Context context, String placementName, ViewGroup container) {
		this(context, placementName, container, false);
	}
	
	public AdBanner(Context context, String placementName, ViewGroup container, boolean autoHide) {
		placementId = AATKit.getPlacmentIdForName(placementName);
		// An id of -1 is taken to mean the name is unknown, so the placement is created only then.
		// Every banner built with the same name reuses one placement id.
		if(placementId == -1) {
			placementId = AATKit.createPlacement(placementName, PlacementSize.Banner320x53);
		}
		
		getAdManager(context).setDelegate(placementId, this);
		
		this.container = container;
		this.autoHide = autoHide;
	}
	
	protected AdManager getAdManager(Context context) {
		return ((TattooLibraryApp)context.getApplicationContext()).getAdManager();
	}

	@Override
	public void aatkitHaveAd(int reportedPlacementId) {
		// Visibility changes only for this banner's own placement and only when autoHide is on.
		// After release() the container is null and the callback does nothing.
		if(placementId == reportedPlacementId && container != null && autoHide) {
			container.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void aatkitHaveAdForPlacementWithBannerView(int reportedPlacementId, BannerPlacementLayout bannerView) {	
	}

	@Override
	public void aatkitHaveVASTAd(int reportedPlacementId, VASTAdData vastAdData) {
	}

	@Override
	public void aatkitNoAd(int reportedPlacementId) {
		if(placementId == reportedPlacementId && container != null && autoHide) {
			container.setVisibility(View.GONE);
		}
	}

	@Override
	public void aatkitObtainedAdRules(boolean fromTheServer) {
	}

	@Override
	public void aatkitPauseForAd(int reportedPlacementId) {
	}

	@Override
	public void aatkitResumeAfterAd(int reportedPlacementId) {
	}

	@Override
	public void aatkitShowingEmpty(int reportedPlacementId) {
	}

	@Override
	public void aatkitUnknownBundleId() {
	}

	@Override
	public void aatkitUserEarnedIncentive(int reportedPlacementId) {
	}
	
	public void release(Context context) {
		getAdManager(context).removeDelegate(placementId);
		this.container = null;
	}
	
	public void resume() {
		attachPlacementView();
	}

	public void pause() {
		AATKit.stopPlacementAutoReload(placementId);
		detachPlacementView();
	}

	public void destroy(Context context) {
		release(context);
	}

	public void detachPlacementView() {
		View placementView = AATKit.getPlacementView(placementId);
		
		removeFromParent(placementView);
	}
	
	public void attachPlacementView() {
		View placementView = AATKit.getPlacementView(placementId);
		if (container != null) {
			// A view can have only one parent, so the placement view is first removed from
			// wherever it is attached before being added here. That may be another banner's
			// container that shares the same placement name.
			removeFromParent(placementView);
			container.addView(placementView);
		}
		
		// Auto-reload starts even when the container is null, as it is after release().
		AATKit.startPlacementAutoReload(placementId);
	}
	
	/**
	 * The view must be non-null; a view without a parent is left as it is.
	 */
	protected void removeFromParent(View view) {
		ViewGroup parent = (ViewGroup)view.getParent();
		if(parent != null) {
			parent.removeView(view);
		}
	}

}
