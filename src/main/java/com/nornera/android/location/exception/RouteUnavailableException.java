/*
 * Exception for an unavailable route, a NorneRaAPIException subtype with message-only and
 * message-with-cause constructors.
 */
package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaAPIException;

public class RouteUnavailableException extends NorneRaAPIException
{

	private static final long serialVersionUID = -5077460856947818241L;

	public RouteUnavailableException(String message)
	{
		super(message);
	}

	public RouteUnavailableException(String message, Exception cause)
	{
		super(message, cause);
	}
}
