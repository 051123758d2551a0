/* Stand-in for AppLovin's video playback listener (the app passes null). */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
