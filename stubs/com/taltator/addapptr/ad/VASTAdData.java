/* Stand-in for AATKit's VAST ad data type (only passed through the delegate). */
package com.taltator.addapptr.ad;

public class VASTAdData {
}
