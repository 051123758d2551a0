/*
 * Passes each ad lifecycle event to the base callback and then, if that event's flag is on,
 * reports a named analytics event through the application. The two-argument constructor enables
 * opened, closed, clicked and reward events and leaves failed-to-load, timeout and disabled off.
 */
package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;

public class EventLoggingAdCallback extends AdCallback {
	protected Context context;
	protected String adType;
	
	protected boolean logAdOpened;
	protected boolean logAdClosed;
	protected boolean logAdFailedToLoad;
	protected boolean logTimeoutReached;
	protected boolean logAdDisabled;
	protected boolean logAdClicked;
	protected boolean logRewardGranted;
	
	public EventLoggingAdCallback(Context context, String adType) {
		this(context, adType, true, true, false, false, false, true, true);
	}
	
	/**
	 * Flags map one to one onto the event methods of the same name.
	 */
	public EventLoggingAdCallback(Context context, String adType, boolean logAdOpened, boolean logAdClosed, boolean logAdFailedToLoad, 
			boolean logTimeoutReached, boolean logAdDisabled, boolean logAdClicked, boolean logRewardGranted) {
		this.context = context;
		this.adType = adType;
		this.logAdOpened = logAdOpened;
		this.logAdClosed = logAdClosed;
		this.logAdFailedToLoad = logAdFailedToLoad;
		this.logTimeoutReached = logTimeoutReached;
		this.logAdDisabled = logAdDisabled;
		this.logAdClicked = logAdClicked;
		this.logRewardGranted = logRewardGranted;
	}
	
	@Override
	public void onAdClicked(IAdManager adManager) {
		super.onAdClicked(adManager);
		if(logAdClicked) {
			sendAdEvent("adClicked", adManager);
		}
	}
	
	@Override
	public void onAdClosed(IAdManager adManager) {
		super.onAdClosed(adManager);
		if(logAdClosed) {
			sendAdEvent("adClosed", adManager);
		}
	}
	
	@Override
	public void onAdFailedToLoad(IAdManager adManager) {
		super.onAdFailedToLoad(adManager);
		if(logAdFailedToLoad) {
			sendAdEvent("adFailedToLoad", adManager);
		}
	}
	
	@Override
	public void onAdOpened(IAdManager adManager) {
		super.onAdOpened(adManager);
		if(logAdOpened) {
			sendAdEvent("adOpened", adManager);
		}
	}
	
	@Override
	public void onAdsDisabled(IAdManager adManager) {
		super.onAdsDisabled(adManager);
		if(logAdDisabled) {
			sendAdEvent("adDisabled", adManager);
		}
	}
	
	@Override
	public void onRewardGranted(IAdManager adManager) {
		super.onRewardGranted(adManager);
		if(logRewardGranted) {
			sendAdEvent("adRewardGranted", adManager);
		}
	}
	
	@Override
	public void onTimeoutReached(IAdManager adManager) {
		super.onTimeoutReached(adManager);
		if(logTimeoutReached) {
			sendAdEvent("adTimeoutReached", adManager);
		}
	}
	
	/**
	 * The event name is prefix_adType_network. An AbstractAdManager supplies its own network name,
	 * an AdsWindowActivity counts as "local" and anything else as "unknown". With adType "banner",
	 * a click from an AdsWindowActivity sends "adClicked_banner_local". The application context
	 * must be an AppLibraryApp, or the cast throws ClassCastException.
	 */
	protected void sendAdEvent(String prefix, IAdManager adManager) {
		String networkName;
		if(adManager instanceof AbstractAdManager) {
			networkName = ((AbstractAdManager)adManager).getNetworkName();
		} else if(adManager instanceof AdsWindowActivity) {
			networkName = "local";
		} else {
			networkName = "unknown";
		}
		((AppLibraryApp)context.getApplicationContext()).sendEvent(prefix + "_" + adType + "_" + networkName);
	}
}
