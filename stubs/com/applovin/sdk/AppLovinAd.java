/* Stand-in for AppLovin's ad type (only passed to listeners). */
package com.applovin.sdk;

public interface AppLovinAd {
}
