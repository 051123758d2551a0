/* Stand-in for the AdMob mediation adapter class (only used as a key for network extras). */
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationAdapter;

public class AdMobAdapter implements MediationAdapter {
}
