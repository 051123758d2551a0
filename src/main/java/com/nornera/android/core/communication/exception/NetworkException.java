/*
 * Network error that keeps the URL it concerns alongside a message. Constructors use a message as
 * given, append the URL, or build text from a wrapped exception or an HTTP status. The static
 * builders try to parse the URL as a URI and fall back to the bare text when the URL is empty or
 * cannot be parsed. Wrapping another NetworkException carries its URL over.
 */
package com.nornera.android.core.communication.exception;

import android.util.Log;

import com.nornera.android.core.Environment;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.util.Validator;

import java.net.URI;

public class NetworkException extends NorneRaException {
    private static final String tag = NetworkException.class.getSimpleName();

    private String url;

    NetworkException() {
    }

    public NetworkException(Exception e, String url) {
        // The wrapped exception's formatted message becomes the text; for example, with url
        // '/items' the message ends in ' from url /items'.
        super(buildMessage(e, url), e);
        this.url = url;
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, int statusCode, String url) {
        super(buildStatusMessage(message, statusCode, url));
        this.url = url;
    }

    public NetworkException(String message, String url) {
        super(message + " at url " + url);
        this.url = url;
    }

    NetworkException(String message, String url, Throwable throwable) {
        super(message + " at url " + url, throwable);
        this.url = url;
    }

    public NetworkException(String message, Throwable throwable) {
        super(message, throwable);

        // Only a NetworkException cause contributes a URL; any other cause leaves url null.
        if (throwable instanceof NetworkException) {
            this.url = ((NetworkException) throwable).getUrl();
        }
    }

    // ============================================= Private Methods =====================================
    private static String buildMessage(Exception e, String url) {
        String message;

        if (Validator.isNullOrEmpty(url)) {
            message = getFormattedMessage(e);
        } else {
            try {
                URI uri = new URI(url);
                message = getFormattedMessage(e) + " from url " + uri;

            } catch (Exception ex) {
                // A URL that fails to parse is logged only when communication debugging is on, and
                // is left out of the message.
                if (Environment.isCommunicationDebug()) {
                    Log.w(tag, ex);
                }
                message = getFormattedMessage(e);
            }
        }

        return message;
    }

    private static String buildStatusMessage(String statusMessage, int statusCode, String url) {

        // Example: message 'Not Found', code 404 and url '/items' give '404 Not Found from url
        // /items'; with a null or empty url the result is '404 Not Found'.
        if (Validator.isNullOrEmpty(url)) {
            return statusCode + " " + statusMessage;
        } else {
            try {
                URI uri = new URI(url);
                return statusCode + " " + statusMessage + " from url " + uri;

            } catch (Exception ignored) {
                return statusCode + " " + statusMessage;
            }
        }
    }

    // ================================================= Getter Methods ==================================
    public String getUrl() {
        return url;
    }

    // ================================================= Setter Methods ==================================
    public void setUrl(String url) {
        this.url = url;
    }
}
