/* Stand-in for AATKit's ad network list (only the network the app names). */
package com.intentsoftware.addapptr;

public enum AdNetwork {
	UNITYADS
}
