/*
 * Exception for a retail that was not found, optionally recording the retail id. The one-argument
 * constructor leaves the id null.
 */
package com.nornera.android.location.exception;

/**
 * Exception thrown when a request to a certain Retail Id fails.
 *
 */
public class RetailNotFoundException extends RetailException
{

    private static final long serialVersionUID = 7841334768060882049L;

    private String mRetailId;

    public RetailNotFoundException(String message)
    {
        super(message);
    }

    public RetailNotFoundException(String message, String retailId, Exception cause)
    {
        super(message, cause);
        this.mRetailId = retailId;
    }

    public String getRetailId()
    {
        // A null id is reported as "", so callers never receive null.
        return mRetailId != null ? mRetailId : "";
    }
}
