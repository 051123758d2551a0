/*
 * Adapts one named AATKit fullscreen placement to the AbstractAdManager interface. The constructor
 * finds or creates the placement and registers this object as its delegate. onResume and onPause
 * start and stop auto-reload, and onDestroy unregisters the delegate. showFullscreenAd checks that
 * ads are enabled and an ad is loaded before showing it. AATKit's pause and resume callbacks then
 * become onAdOpened and onAdClosed on the caller's AdCallback.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.PlacementSize;
import com.intentsoftware.addapptr.ad.VASTAdData;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class ContentCategory extends AbstractAdManager implements AATKit.Delegate {
	protected Context context;
	protected int placementId;
	protected AdCallback callback;
	
	public ContentCategory(Context context, String placementName) {
		this.context = context;
		placementId = AATKit.getPlacmentIdForName(placementName);
		// An id of -1 is taken to mean the name is unknown, so the fullscreen placement is created
		// only then.
		if(placementId == -1) {
			placementId = AATKit.createPlacement(placementName, PlacementSize.Fullscreen);
		}
		
		getAdManager(context).setDelegate(placementId, this);
	}
	
	protected AdManager getAdManager(Context context) {
		return ((TattooLibraryApp)context.getApplicationContext()).getAdManager();
	}

	@Override
	public void aatkitObtainedAdRules(boolean fromTheServer) {
	}

	@Override
	public void aatkitHaveAd(int reportedPlacementId) {
	}

	@Override
	public void aatkitHaveAdForPlacementWithBannerView(int reportedPlacementId, BannerPlacementLayout bannerView) {	
	}

	@Override
	public void aatkitHaveVASTAd(int reportedPlacementId, VASTAdData vastAdData) {
	}

	@Override
	public void aatkitNoAd(int reportedPlacementId) {
	}

	@Override
	public void aatkitPauseForAd(int reportedPlacementId) {
		if(this.callback != null)
			this.callback.onAdOpened(this);
	}

	@Override
	public void aatkitResumeAfterAd(int reportedPlacementId) {
		// The callback stored by the last show takes precedence. The callback saved as placement
		// data in the AdManager is only the fallback, and it is read only while the context is
		// still set, that is, before onDestroy.
		AdCallback currentListener = null;
		if(context != null) {
			currentListener = (AdCallback)getAdManager(context).getPlacementData(reportedPlacementId);
		}
		if(callback != null) {
			currentListener = callback;
		}
		if(currentListener != null) {
			currentListener.onAdClosed(this);
		}
		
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

	@Override
	public boolean isAdReady() {
		return AATKit.hasAdForPlacement(placementId);
	}

	@Override
	public boolean loadAd() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must run before the context is cleared, since getAdManager needs the context.
		getAdManager(context).removeDelegate(placementId);
		
		this.context = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		AATKit.stopPlacementAutoReload(placementId);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		AATKit.startPlacementAutoReload(placementId);
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		if(!isAdsEnabled()) {
			if(callback != null) {
				callback.onAdsDisabled(this);
			}
			
			return false;
		}
		
		if(!isAdReady()) {
			if(callback != null) {
				callback.onAdFailedToLoad(this);
			}
			
			return false;
		}
		
		// The callback is stored before showPlacement and is not cleared afterwards. Later pause
		// and resume events report to it until the next show replaces it, possibly with null. The
		// AdManager copy is saved only when showPlacement reports success.
		this.callback = callback;
		boolean result = AATKit.showPlacement(placementId);
		if(result) {
			getAdManager(context).setPlacementData(placementId, callback);
		}
		return result;
	}

}
