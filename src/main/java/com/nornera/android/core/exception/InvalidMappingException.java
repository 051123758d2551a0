package com.nornera.android.core.exception;

/**
 * An NorneRaException, so isUnhandledError returns false for it.
 */
public class InvalidMappingException extends NorneRaException
{

    public InvalidMappingException(String detailMessage)
    {
        super(detailMessage);
    }

    public InvalidMappingException(String detailMessage, Exception e)
    {
        super(detailMessage, e);
    }

}
