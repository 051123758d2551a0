/*
 * Empty callback interface for native asset ads, kept from shrinking.
 */
package com.privito.sdk.listeners;

import android.support.annotation.Keep;

@Keep
public interface NativeAssetsAdCallback {


}
