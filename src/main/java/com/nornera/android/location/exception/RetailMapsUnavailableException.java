/*
 * Exception for retail maps being unavailable, a NorneRaAPIException subtype whose two
 * constructors pass the message, and optionally a cause, to the superclass.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaAPIException;

/**
 * Exception thrown when the maps are unavailable.
 *
 */
public class RetailMapsUnavailableException extends NorneRaAPIException
{

	private static final long serialVersionUID = 4168246617107388585L;

	public RetailMapsUnavailableException(String message)
	{
		super(message);
	}

	public RetailMapsUnavailableException(String message, Exception cause)
	{
		super(message, cause);
	}
}
