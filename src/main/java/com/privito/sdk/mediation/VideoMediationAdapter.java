package com.privito.sdk.mediation;

/**
 * Mediation adapter for video ads, which are shown only when showAd is called.
 */
public interface VideoMediationAdapter extends MediationAdapter {

    /**
     * Requests the adapter to show its video ad.
     */
    void showAd();

}
