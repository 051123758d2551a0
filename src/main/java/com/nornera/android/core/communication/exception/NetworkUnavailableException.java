/*
 * Network error for when no connection is available; it always carries the message 'Network
 * unavailable' and can wrap a cause.
 */
package com.nornera.android.core.communication.exception;

public class NetworkUnavailableException extends NetworkException {
    public NetworkUnavailableException() {
        super("Network unavailable");
    }

    public NetworkUnavailableException(Exception e) {
        super("Network unavailable", e);
    }
}
