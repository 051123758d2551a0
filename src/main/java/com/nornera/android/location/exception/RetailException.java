/*
 * Base exception for retail requests, plus a shared ErrorHandler that maps server error codes to
 * exceptions. shouldHandler accepts only the exact code "retail". handle throws
 * RetailNotFoundException for "retail.not_found" and RetailException for any other code.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.ErrorHandler;
import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;

/**
 * Exception thrown when a request to load a certain unspecified Retail fails.
 *
 */
public class RetailException extends NorneRaAPIException
{

    private static final long serialVersionUID = 7831428233871175099L;

    protected static final String RETAIL = "retail";
    protected static final String RETAIL_NOT_FOUND_ERROR = RETAIL + ".not_found";

    public static final ErrorHandler ERROR_HANDLER = new ErrorHandler()
    {
        @Override
        public void handle(final String errorCode) throws NorneRaException
        {
            // A switch on a String compares with equals, so a null code throws
            // NullPointerException.
            switch (errorCode)
            {
                case RETAIL_NOT_FOUND_ERROR:
                {
                    // handle never returns normally, because every branch throws.
                    throw new RetailNotFoundException("");
                }
                default:
                {
                    throw new RetailException("");
                }
            }
        }

        @Override
        public boolean shouldHandler(final String errorCode)
        {
            // This matches only the bare "retail", never "retail.not_found".
            return errorCode.equals(RETAIL);
        }
    };

    public RetailException(String message)
    {
        super(message);
    }

    public RetailException(String message, Exception cause)
    {
        super(message, cause);
    }

}
