package com.nornera.android.location.exception;

/**
 * Exception thrown when a request to load a Retail Map Image fails
 * because it could not be found.
 *
 */
public class RetailMapImageNotFoundException extends RetailMapException
{

	private static final long serialVersionUID = -5522034854584099318L;

	public RetailMapImageNotFoundException(String message)
	{
		super(message);
	}
}
