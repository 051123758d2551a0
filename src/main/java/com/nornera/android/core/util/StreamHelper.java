package com.nornera.android.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelper
{
    /**
     * The default buffer size to use.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    private StreamHelper()
    {
    }

    /**
     * Closes only the input; the output stays open for the caller.
     */
    private static long copyStream(InputStream input, OutputStream output) throws IOException
    {
        try
        {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            long count = 0L;
            int read;
            while (-1 != (read = input.read(buffer)))
            {
                output.write(buffer, 0, read);
                count += read;
            }

            return count;
        }
        finally
        {
            close(input);
        }
    }

    /**
     * Unconditionally close a <code>Closeable</code>.
     */
    public static void close(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Copy bytes from an {@link InputStream} to an {@link OutputStream}.
     *
     * <p>This method buffers the input internally, so there is no need to use a {@link
     * java.io.BufferedInputStream}. The input stream is <b>closed</b> at the end of the method.</p>
     *
     * @param input  the {@link InputStream} to read from
     * @param output the {@link OutputStream} to write to
     * @return the number of bytes copied, or -1 if it does not fit in an int
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     */
    public static int copy(InputStream input, OutputStream output) throws IOException
    {
        long total = copyStream(input, output);
        // Above Integer.MAX_VALUE bytes the copy still completes, but -1 is returned in place of
        // the count.
        return total > Integer.MAX_VALUE ? -1 : (int) total;
    }

    public static InputStream fromBytes(byte[] bytes)
    {
        // The stream reads the array itself, so later changes to bytes show up in what is read.
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Read an input stream fully into a byte array and close the stream.
     *
     * @param in the stream to read
     * @return byte array read from the stream
     * @throws IOException if an I/O error occurs
     */
    public static byte[] toByteArray(InputStream in) throws IOException
    {
        ByteArrayOutputStream output = null;
        try
        {
            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer, 0, buffer.length)) != -1)
            {
                output.write(buffer, 0, read);
            }
            output.flush();
            return output.toByteArray();
        }
        finally
        {
            // Closing the ByteArrayOutputStream has no effect; the input is closed either way.
            close(output);
            close(in);
        }
    }

    /**
     * This method converts a stream into a string.
     *
     * @param stream is the input stream.
     * @return a built string.
     */
    public static String toString(InputStream stream) throws IOException
    {

        // Decodes with the platform default charset, not a fixed one.
        return null == stream ? null : new String(toByteArray(stream));
    }
}
