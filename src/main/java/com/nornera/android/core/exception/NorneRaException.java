package com.nornera.android.core.exception;

import org.json.JSONObject;

public class NorneRaException extends java.lang.Exception
{

    /**
     * Transient reference to the extras of the response
     * that caused this exception, if any.
     */
    private transient JSONObject extras;

    /**
     * Constructs an {@code NorneRaException} with {@code null}
     * as its error detail message.
     */
    public NorneRaException()
    {
    }

    /**
     * Constructs an {@code NorneRaException} with the specified detail
     * message.
     *
     * @param detailMessage the detail message (which is saved for later retrieval
     *                      by the {@link #getMessage()} method)
     */
    public NorneRaException(String detailMessage)
    {
        super(detailMessage);
    }

    /**
     * Constructs an {@code NorneRaException} with the specified detail
     * message and cause.
     * <p/>
     * <p> Note that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param detailMessage the detail message (which is saved for later retrieval
     *                      by the {@link #getMessage()} method)
     * @param cause         the cause (which is saved for later retrieval by the
     *                      {@link #getCause()} method).  (A {@code null} value
     *                      is permitted, and indicates that the cause is nonexistent or
     *                      unknown.)
     */
    public NorneRaException(String detailMessage, Throwable cause)
    {
        super(detailMessage, cause);
    }

    /**
     * Returns the class name and the message
     *
     * @param throwable throwable to describe
     * @return formatted message
     */
    public static String getFormattedMessage(final Throwable throwable)
    {
        if (throwable != null)
        {
            if (throwable.getMessage() != null)
            {
                // Uses the message when there is one, e.g. "IOException: timeout". Otherwise the
                // cause chain is followed.
                return throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
            }
            else if (throwable.getCause() != null)
            {
                return throwable.getClass().getSimpleName() + ": " + "Cause: " + getFormattedMessage(throwable.getCause());
            }
        }
        // Reached for a null throwable, giving "null", or when there is no message and no cause,
        // giving Throwable.toString().
        return "" + throwable;
    }

    public static boolean isUnhandledError(Throwable throwable)
    {
        // True for the unhandled subtype and for any throwable outside this hierarchy, including
        // null.
        return (throwable instanceof NorneRaUnhandledException ||
                !(throwable instanceof NorneRaException));
    }

    /**
     * Returns any additional extra fields to add to the exception
     *
     * @return extras json
     */
    public JSONObject getExtras()
    {
        return extras;
    }

    /**
     * Returns class name and message
     *
     * @return formatted exception message
     */
    public String getFormattedMessage()
    {
        return NorneRaException.getFormattedMessage(this);
    }

    public void setExtras(JSONObject extras)
    {
        this.extras = extras;
    }

}
