/* Stand-in for AATKit's VAST ad data type (only passed through the delegate). */
package com.intentsoftware.addapptr.ad;

public class VASTAdData {
}
