/*
 * Exception for unavailable retail stores, a NorneRaAPIException subtype whose two constructors
 * pass the message, and optionally a cause, to the superclass.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaAPIException;

/**
 * Exception thrown when the retail stores are unavailable.
 *
 */
public class StoresUnavailableException extends NorneRaAPIException
{

	private static final long serialVersionUID = 2844221994927641915L;

	public StoresUnavailableException(String message)
	{
		super(message);
	}

	public StoresUnavailableException(String message, Exception cause)
	{
		super(message, cause);
	}
}
