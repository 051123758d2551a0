/* Stand-in for AATKit's banner layout type (only passed through the delegate). */
package com.taltator.addapptr;

public class BannerPlacementLayout {
}
