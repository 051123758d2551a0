package com.nornera.android.location.exception;

/**
 * Exception thrown when a request to a certain Map (given its Id) fails.
 *
 */
public class RetailMapNotFoundException extends RetailMapException
{

    private static final long serialVersionUID = 7841334768060882049L;

    private String mMapRetailId;

    public RetailMapNotFoundException(String message)
    {
        super(message);
    }

    public RetailMapNotFoundException(String message, String retailId, Exception cause)
    {
        super(message, cause);
        this.mMapRetailId = retailId;
    }

    public String getRetailMapId()
    {
        // Returns an empty string, never null, when no id was given.
        return mMapRetailId != null ? mMapRetailId : "";
    }
}
