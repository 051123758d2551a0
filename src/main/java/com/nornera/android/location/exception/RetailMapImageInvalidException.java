/*
 * NorneRaAPIException subtype for an invalid retail map image, with message-only and
 * message-with-cause constructors.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaAPIException;

public class RetailMapImageInvalidException extends NorneRaAPIException
{

	private static final long serialVersionUID = 5135182677695492402L;

	public RetailMapImageInvalidException(String message)
	{
		super(message);
	}

	public RetailMapImageInvalidException(String message, Exception cause)
	{
		super(message, cause);
	}
}
