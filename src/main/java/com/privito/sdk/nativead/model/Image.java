/*
 * Describes an image asset by its height, width, drawable and source URL.
 */
package com.privito.sdk.nativead.model;

import android.graphics.drawable.Drawable;

public interface Image {

    int getHeight();

    int getWidth();

    Drawable getDrawable();

    String getUrl();

}
