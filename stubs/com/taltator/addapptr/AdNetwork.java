/* Stand-in for AATKit's ad network list (only the network the app names). */
package com.taltator.addapptr;

public enum AdNetwork {
	UNITYADS
}
