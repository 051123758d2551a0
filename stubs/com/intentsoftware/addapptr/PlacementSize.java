/* Stand-in for AATKit's placement sizes (only the sizes the app names). */
package com.intentsoftware.addapptr;

public enum PlacementSize {
	Banner320x53, Fullscreen
}
