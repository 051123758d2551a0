/* Stand-in for Google Mobile Ads' entry point (only the rewarded video instance is asked for). */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		// Gives a new object on every call, unlike Google Mobile Ads, which returns one shared
		// instance.
		return new RewardedVideoAd();
	}
}
