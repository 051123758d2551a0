/*
 * Extends the generic URL response with the response header map, which both constructors leave
 * null until setHeaders supplies it, and puts those headers in the debug log ahead of the base
 * class output.
 */
package com.nornera.android.core.communication.responses;

import android.util.Log;

import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.Validator;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A wrapper aimed to encompass and handle responses received by HTTP requests made with
 * {@link com.nornera.android.core.communication.requests.HttpUrlConnectionRequest}
 */
public class HttpUrlConnectionResponse extends UrlResponse
{

    private static final String logTag = Logger.makeTag(HttpUrlConnectionResponse.class);
    
    private Map<String, List<String>> headers;

    /**
     * Error-side constructor: no data is kept and the status code stays 0.
     */
    public HttpUrlConnectionResponse( NorneRaException errorReceived )
    {
        super(errorReceived);
    }
    
    /**
     * Data-side constructor: the base class presets the status to 200.
     */
    public HttpUrlConnectionResponse( byte[] data ) throws IllegalStateException, IOException
    {
        super(data);
    }
    
    public Map<String, List<String>> getHeaders(){
        return headers;
    }

    @Override
    public void print()
    {
        // Headers are logged at debug level first, then the base class logs the error or the body.
        if (!Validator.isNullOrEmpty(getHeaders())){
            Log.d(logTag, "Response headers: " + getHeaders());
        }
        super.print();
    }

    public void setHeaders( Map<String, List<String>> headers )
    {
        this.headers = headers;
    }

}
