/*
 * Extends NativeAdCallback with nothing added; kept from code shrinking.
 */
package com.privito.sdk.listeners;

import android.support.annotation.Keep;

@Keep
public interface StreamNativeAdCallback extends NativeAdCallback {}
