package com.privito.sdk.nativead.model;

/**
 * ClickUrl is a container for logic related to 'Click Url'
 * which can be obtained from {@link NativeAssets#getClickUrl()}.
 */
public interface ClickUrl {

    /**
     * Returns url to landing page related to the ad.
     *
     * @return url to landing page
     */
    String getDestinationUrl();

    /**
     * Returns fallback url to landing page.
     *
     * @return url to landing page
     */
    String getFallbackUrl();

}
