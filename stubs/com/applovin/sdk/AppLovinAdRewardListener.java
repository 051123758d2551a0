/* Stand-in for AppLovin's reward listener (only passed on by the app). */
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
}
