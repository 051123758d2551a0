/* Stand-in for Facebook Audience Network's banner sizes (only the size the app names). */
package com.facebook.ads;

public enum AdSize {
	BANNER_HEIGHT_50
}
