/*
 * Gives access to a native ad's parts: image, icon, texts, rating, VAST tag, Ad Choice and click
 * URLs.
 */
package com.privito.sdk.nativead.model;

public interface NativeAssets {

    Image getImage();

    Image getIcon();

    String getTitle();

    String getText();

    String getCallToAction();

    /**
     * @see Rating
     */
    Rating getRating();

    VastTag getVastTag();

    AdChoice getAdChoice();

    ClickUrl getClickUrl();

}
