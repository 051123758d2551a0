/* Stand-in for AATKit's banner layout type (only passed through the delegate). */
package com.intentsoftware.addapptr;

public class BannerPlacementLayout {
}
