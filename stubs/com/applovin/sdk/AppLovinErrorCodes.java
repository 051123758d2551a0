/* Stand-in for AppLovin's error codes (the stand-ins only report "no fill"). */
package com.applovin.sdk;

public class AppLovinErrorCodes {
	public static final int NO_FILL = 204;
}
