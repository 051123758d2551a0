/* Stand-in for AATKit's placement sizes (only the sizes the app names). */
package com.taltator.addapptr;

public enum PlacementSize {
	Banner320x53, Fullscreen
}
