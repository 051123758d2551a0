/*
 * Network error for a request that ran out of time; the three-argument form appends the URL to the
 * message and keeps the cause.
 */
package com.nornera.android.core.communication.exception;

public class TimeoutException extends NetworkException {
    public TimeoutException() {
    }

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, String url, Throwable throwable) {
        super(message, url, throwable);
    }

}
