package rx.exceptions;

public final class OnErrorThrowable extends RuntimeException
{

    private static final long serialVersionUID = -569558213262703934L;

    /** A payload value assigned to wrap an arbitrary object. */
    private boolean hasValue;
    private Object value;

    /**
     * Attaches the value to the Throwable as an OnNextValue cause, unless its
     * final cause already carries that value.
     * @param t the Throwable to attach to; a NullPointerException is used if null
     * @param value the value to pass along with the Throwable
     * @return the Throwable the value was attached to
     */
    public static Throwable a(Throwable t, Object value)
    {
        // A null Throwable is replaced so the value still has something to ride on.
        if (t == null)
        {
            t = new NullPointerException();
        }

        Throwable finalCause = android.support.v4.os.a_2.d(t);

        // Compared by reference, so an equal but distinct value still gets attached again.
        if ((!(finalCause instanceof OnErrorThrowable$OnNextValue) || ((OnErrorThrowable$OnNextValue) finalCause).getValue() != value))
        {
            android.support.v4.os.a_2.a(t, new OnErrorThrowable$OnNextValue(value));
        }
        return t;
    }

}
