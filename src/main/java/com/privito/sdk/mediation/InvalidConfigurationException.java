package com.privito.sdk.mediation;

/**
 * {@link InvalidConfigurationException} is thrown when
 * mediation adapter received invalid configuration params for ad request.
 */
public class InvalidConfigurationException extends Exception {
    /**
     * The message names what was invalid, for example "BannerSize" when a request has no banner
     * size.
     */
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
