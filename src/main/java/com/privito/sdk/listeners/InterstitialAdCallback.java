/*
 * Empty callback interface that interstitial ads take; kept from shrinking.
 */
package com.privito.sdk.listeners;

import android.support.annotation.Keep;

@Keep
public interface InterstitialAdCallback {}
