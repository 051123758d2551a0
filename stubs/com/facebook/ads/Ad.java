/* Stand-in for Facebook Audience Network's Ad type (only passed to listeners). */
package com.facebook.ads;

public interface Ad {
}
