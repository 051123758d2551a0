/*
 * Listener that receives the native ad at each stage: loading, or failing with a ResponseStatus,
 * then clicks, impressions, expiry and closing. Kept from code shrinking.
 */
package com.privito.sdk.listeners;

import android.support.annotation.Keep;

import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.nativead.NativeAd;

@Keep
public interface NativeAdCallback {

    void onAdLoaded(NativeAd ad);

    void onAdFailedToLoad(NativeAd ad, ResponseStatus responseStatus);

    void onAdClicked(NativeAd ad);

    void onAdImpression(NativeAd ad);

    void onAdExpired(NativeAd ad);

    void onAdClosed(NativeAd ad);

}
