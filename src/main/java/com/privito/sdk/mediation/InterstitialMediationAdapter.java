/*
 * A mediation adapter that can also show the interstitial it has loaded.
 */
package com.privito.sdk.mediation;

public interface InterstitialMediationAdapter extends MediationAdapter {
    void showAd();
}
