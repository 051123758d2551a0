package com.nornera.android.core.exception;

/**
 * A subtype of NorneRaException that isUnhandledError still reports as unhandled.
 */
public class NorneRaUnhandledException extends NorneRaException
{

    /**
     * Constructs an {@code NorneRaUnhandledException} with {@code null}
     * as its error detail message.
     */
    public NorneRaUnhandledException()
    {
    }

    /**
     * Constructs an {@code NorneRaUnhandledException} with the specified detail
     * message.
     *
     * @param detailMessage the detail message (which is saved for later retrieval
     *                      by the {@link #getMessage()} method)
     */
    public NorneRaUnhandledException(String detailMessage)
    {
        super(detailMessage);
    }

    /**
     * Constructs an {@code NorneRaUnhandledException} with the specified detail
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
    public NorneRaUnhandledException(String detailMessage, Throwable cause)
    {
        super(detailMessage, cause);
    }

    /**
     * Constructs an {@code NorneRaUnhandledException} with the specified cause
     * Similar to {@link NorneRaUnhandledException#NorneRaUnhandledException(String, Throwable)} but
     * the message is built from the cause with {@link #getFormattedMessage(Throwable)}
     *
     * @param cause the cause
     */
    public NorneRaUnhandledException(Throwable cause)
    {
        // The message comes from the cause, e.g. "IOException: timeout", so getMessage() is not
        // null when the cause has a message.
        this(getFormattedMessage(cause), cause);
    }

}
