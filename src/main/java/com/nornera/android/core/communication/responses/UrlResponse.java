/*
 * Carries the outcome of one URL request: either the raw response bytes, with status, message,
 * content type and requested URL set afterwards, or an exception recorded in place of data.
 * Success needs both no exception and a 2xx status, while unauthorized needs only a 401 status or
 * an UnauthorizedException. print logs the error at warning level, or the body as UTF-8 text when
 * the content type is JSON or plain text; other bodies are not logged.
 */
package com.nornera.android.core.communication.responses;

import android.util.Log;

import com.nornera.android.core.communication.exception.UnauthorizedException;
import com.nornera.android.core.communication.util.HttpUtils;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * Represents a server response of a url request.
 */
public class UrlResponse
{

    private static final String logTag = Logger.makeTag(UrlResponse.class);

    private String statusMessage, requestedUrl, contentType;

    private byte[] data;

    private int statusCode;

    private NorneRaException errorReceived;

    /**
     * Data responses start as 200, so a caller that never sets the status still sees success;
     * setStatusCode can override it.
     */
    UrlResponse( byte[] data ) throws IllegalStateException, IOException
    {
        this.data = data;
        this.statusCode = HttpURLConnection.HTTP_OK;
    }

    /**
     * statusCode stays 0 here, so isSuccessful stays false even if the error is later cleared with
     * setErrorReceived(null).
     */
    UrlResponse( NorneRaException errorReceived )
    {
        this.errorReceived = errorReceived;
        this.data = null; //No data is to be expected if an exception occurred;
    }

    private boolean hasError()
    {
        return errorReceived != null;
    }

    private boolean isJsonOrPlainText()
    {
        // A substring match, so "application/json; charset=utf-8" also qualifies.
        return (contentType != null &&
                (contentType.contains(HttpUtils.CONTENT_TYPE_JSON) ||
                        contentType.contains(HttpUtils.CONTENT_TYPE_TEXT)));
    }

    private String getDataAsString() throws UnsupportedEncodingException
    {
        // Decodes as UTF-8 whatever charset the content type names.
        return new String(getData(), HttpUtils.UTF_8);
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getData()
    {
        return data;
    }

    public NorneRaException getErrorReceived()
    {
        return errorReceived;
    }

    public String getRequestedUrl(){
        return requestedUrl;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public boolean isSuccessful()
    {
        // The range is 200 to 299 inclusive: 204 with no error is successful, 301 is not.
        return (errorReceived == null) && (statusCode >= HttpURLConnection.HTTP_OK)
                && (statusCode <= 299);
    }

    public boolean isUnauthorized()
    {
        // Either condition alone is enough, so an error-side response with status 0 can still
        // count as unauthorized.
        return (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                || (errorReceived instanceof UnauthorizedException);
    }

    public void print()
    {
        // The error takes precedence: a response holding both data and an error logs only the
        // error.
        if (hasError())
        {
            Log.w(logTag, "Request error: " + NorneRaException.getFormattedMessage( getErrorReceived() ));
        } else if (isJsonOrPlainText())
        {
            try
            {
                Log.d(logTag, "Response: " + getDataAsString());
            } catch (UnsupportedEncodingException e)
            {
                //This will never occur
            }
        }
    }

    public void setContentType( String contentType )
    {
        this.contentType = contentType;
    }

    public void setData( byte[] data )
    {
        this.data = data;
    }

    public void setErrorReceived( NorneRaException errorReceived )
    {
        this.errorReceived = errorReceived;
    }

    public void setRequestedUrl( String requestedUrl )
    {
        this.requestedUrl = requestedUrl;
    }

    public void setStatusCode( int statusCode )
    {
        this.statusCode = statusCode;
    }

    public void setStatusMessage( String statusMessage )
    {
        this.statusMessage = statusMessage;
    }
}
