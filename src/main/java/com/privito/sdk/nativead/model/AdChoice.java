package com.privito.sdk.nativead.model;

/**
 * AdChoice is a container for logic related to 'Ad Choice'
 * which can be obtained from {@link NativeAssets#getAdChoice()}.
 */
public interface AdChoice {

    /**
     * Returns 'Ad Choice' image object.
     *
     * @return 'Ad Choice' image object
     */
    Image getIcon();

    /**
     * Returns local caption 'Ad Choice'.
     *
     * @return local caption 'Ad Choice'
     */
    String getIconCaption();

    /**
     * Returns url to landing page related to 'Ad Choice'.
     *
     * @return url to landing page
     */
    String getClickUrl();

}
