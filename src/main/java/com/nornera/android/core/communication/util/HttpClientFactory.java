/*
 * Creates request objects through a replaceable static instance. The static newHttpClientRequest
 * delegates to whichever factory is installed, setInstance swaps in one whose
 * newHttpClientRequestInstance may return a different HttpRequest, and reset restores the default.
 * The default builds an HttpUrlConnectionRequest.
 */
package com.nornera.android.core.communication.util;

import com.nornera.android.core.communication.requests.HttpRequest;
import com.nornera.android.core.communication.requests.HttpUrlConnectionRequest;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.exception.ErrorHandlerManager;

/**
 * Generates an HTTP Client instance. Based on Singleton pattern
 */
public class HttpClientFactory
{

    private static HttpClientFactory instance = new HttpClientFactory();

    public static HttpRequest newHttpClientRequest(HttpRequestParams params, ErrorHandlerManager errorHandlerManager)
    {
        return instance.newHttpClientRequestInstance(params, errorHandlerManager);
    }

    public static void reset()
    {
        instance = new HttpClientFactory();
    }

    /**
     * Passing null makes later newHttpClientRequest calls throw NullPointerException until reset
     * runs.
     */
    public static void setInstance( HttpClientFactory instance )
    {
        HttpClientFactory.instance = instance;
    }

    public HttpClientFactory()
    {

    }

    /**
     * Overridable hook; the default passes the params and error handler straight into an
     * HttpUrlConnectionRequest.
     */
    public HttpRequest newHttpClientRequestInstance(HttpRequestParams params, ErrorHandlerManager errorHandlerManager)
    {
        return new HttpUrlConnectionRequest( params, errorHandlerManager);
    }
}
