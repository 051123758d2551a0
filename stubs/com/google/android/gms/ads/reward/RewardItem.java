/* Stand-in for Google Mobile Ads' reward item (only passed to listeners). */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
