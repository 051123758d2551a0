/*
 * Exception for an invalid map image that extends NorneRaException rather than
 * NorneRaAPIException, with message-only and message-with-cause constructors.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaException;

/**
 * Exception thrown when the map image is invalid.
 *
 */
public class MapInvalidImageException extends NorneRaException
{

	private static final long serialVersionUID = -5522034854584099318L;

	public MapInvalidImageException(String message)
	{
		super(message);
	}

	public MapInvalidImageException(String message, Exception cause)
	{
		super(message, cause);
	}
}
