/*
 * Base for builders that turn a request description into HttpRequestParams and decode raw response
 * bytes into T. Callers can turn authentication off with disableAuth(), but it only applies when a
 * subclass supplies an authentication builder. An optional error handler manager is carried for
 * the request layer.
 */
package com.nornera.android.core.communication.builders;

import com.nornera.android.core.communication.AuthRequestBuilder;
import com.nornera.android.core.communication.RequestOverview;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.exception.ErrorHandlerManager;

public abstract class HttpRequestBuilder<T> {

    private ErrorHandlerManager errorHandlerManager;
    private boolean authEnabled = true;

    protected HttpRequestBuilder() {
    }

    protected HttpRequestBuilder(ErrorHandlerManager errorHandlerManager) {
        this();
        this.errorHandlerManager = errorHandlerManager;
    }

    public abstract HttpRequestParams build() throws Throwable;

    public abstract T convert(byte[] data) throws Throwable;

    public void disableAuth() {
        authEnabled = false;
    }

    public AuthRequestBuilder<?> getAuthenticationBuilder() {
        return null;
    }

    public final ErrorHandlerManager getErrorHandler() {
        return errorHandlerManager;
    }

    /**
     * Hook that does nothing by default; subclasses may inspect the overview and throw to fail the
     * request.
     */
    public void handleRequestOverview(RequestOverview requestOverview) throws Throwable {

    }

    public boolean isAuthEnabled() {
        // Both conditions must hold: the default getAuthenticationBuilder() returns null, so this
        // is false even if disableAuth() was never called.
        return authEnabled && getAuthenticationBuilder() != null;
    }

    public void setErrorHandlerManager(ErrorHandlerManager errorHandlerManager) {
        this.errorHandlerManager = errorHandlerManager;
    }
}
