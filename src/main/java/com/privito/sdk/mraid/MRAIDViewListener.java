/*
 * Callbacks from an MRAIDView for load, expand and close, plus resize requests that the listener
 * answers with a boolean.
 */
package com.privito.sdk.mraid;

public interface MRAIDViewListener {

    void mraidViewLoaded(MRAIDView mraidView);

    void mraidViewExpand(MRAIDView mraidView);

    boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);

    void mraidViewClose(MRAIDView mraidView);
}
