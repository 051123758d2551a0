package com.nornera.android.location.exception;

import com.nornera.android.core.exception.NorneRaAPIException;

/**
 * A flavour of NorneRaAPIException with only a message constructor.
 */
public class InvalidFloorException extends NorneRaAPIException
{

    private static final long serialVersionUID = 4168246617107388585L;

    public InvalidFloorException(String message)
    {
        super(message);
    }
}
