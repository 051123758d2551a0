/* Stand-in for Google Mobile Ads' mediation adapter type (only used as a key for network extras). */
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {
}
