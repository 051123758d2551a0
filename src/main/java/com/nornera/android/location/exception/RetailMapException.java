/*
 * Base exception for retail-map requests, plus a shared ErrorHandler that turns server error codes
 * into typed exceptions. shouldHandler matches only the exact code "retail_map". handle throws
 * RetailMapNotFoundException for "retail_map.not_found", RetailMapImageNotFoundException for
 * "retail_map.vector_image_not_found", and RetailMapException otherwise.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.ErrorHandler;
import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;

/**
 * Exception thrown when a request to load a certain unspecified map fails.
 *
 */
public class RetailMapException extends NorneRaAPIException
{

    private static final long serialVersionUID = 7831428233871175099L;

    protected static final String RETAIL_MAP = "retail_map";
    protected static final String RETAIL_MAP_NOT_FOUND_ERROR = RETAIL_MAP + ".not_found";
    /**
     * The value is "retail_map.vector_image_not_found".
     */
    protected static final String RETAIL_MAP_VECTOR_IMAGE_FOUND_ERROR =
            RETAIL_MAP + ".vector_image_not_found";

    public static final ErrorHandler ERROR_HANDLER = new ErrorHandler()
    {

        @Override
        public void handle(final String errorCode) throws NorneRaException
        {
            // Every branch throws, so handle never returns normally. A null code throws
            // NullPointerException before any case is checked.
            switch (errorCode)
            {
                case RETAIL_MAP_NOT_FOUND_ERROR:
                {
                    throw new RetailMapNotFoundException("Retail map not found");
                }
                case RETAIL_MAP_VECTOR_IMAGE_FOUND_ERROR:
                {
                    throw new RetailMapImageNotFoundException("RetailMap image not found");
                }
                default:
                {
                    throw new RetailMapException("");
                }
            }
        }

        @Override
        public boolean shouldHandler(final String errorCode)
        {
            // Equality is exact, so a dotted code such as "retail_map.not_found" returns false
            // here.
            return errorCode.equals(RETAIL_MAP);
        }
    };

    public RetailMapException(String message)
    {
        super(message);
    }

    public RetailMapException(String message, Exception cause)
    {
        super(message, cause);
    }

}
