/*
 * Converts Serializable objects to and from byte arrays using standard Java object serialization.
 * serialize gives serializeToStream an in-memory buffer, which writes one object and closes its
 * ObjectOutputStream; then the buffer's bytes are returned. deserialize wraps the bytes in a
 * ByteArrayInputStream, and deserializeStream reads back one object. I/O and class-lookup failures
 * are rethrown as InvalidMappingException, while a null byte array or input stream is rejected
 * with IllegalArgumentException.
 */
package com.nornera.android.core.util;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public final class SerializationUtils
{
    private static final String logTag = Logger.makeTag(SerializationUtils.class);

    private SerializationUtils()
    {
    }

    /**
     * Reads a single object from the stream; T is whatever type the caller assigns the result to.
     */
    private static <T extends Object> T deserializeStream(InputStream in) throws InvalidMappingException
    {
        if (in == null)
        {
            // A null stream is reported as an unchecked IllegalArgumentException, so callers that
            // catch only InvalidMappingException will not see it.
            throw new IllegalArgumentException("The InputStream must not be null");
        }

        ObjectInputStream objectInputStream = null;
        try
        {
            // The ObjectInputStream constructor reads the serialization header at once, so an
            // empty or truncated array fails here with an IOException and becomes an
            // InvalidMappingException.
            objectInputStream = new ObjectInputStream(in);
            return (T) objectInputStream.readObject();
        }
        catch (ClassCastException exception)
        {
            throw new InvalidMappingException("Object serialization has failed" + exception);
        }
        catch (IOException exception)
        {
            throw new InvalidMappingException("Object serialization has failed" + exception);
        }
        catch (ClassNotFoundException exception)
        {
            throw new InvalidMappingException("Object serialization has failed" + exception);
        }
        finally
        {
            // Closing the object stream also closes the wrapped stream; close errors are swallowed
            // so they never replace the returned object or the exception already being thrown.
            try
            {
                if (objectInputStream != null)
                {
                    objectInputStream.close();
                }
            }
            catch (IOException ex)
            {
            }
        }
    }

    private static void serializeToStream(Serializable obj, OutputStream outputStream)
            throws InvalidMappingException
    {
        if (outputStream == null)
        {
            // Unlike the input side, a null output stream is reported as the checked
            // InvalidMappingException.
            throw new InvalidMappingException("The OutputStream must not be null");
        }
        ObjectOutputStream out = null;
        try
        {
            out = new ObjectOutputStream(outputStream);
            // If obj or anything it references is not serializable, this throws
            // NotSerializableException, which is an IOException and so becomes an
            // InvalidMappingException.
            out.writeObject(obj);
        }
        catch (IOException ex)
        {
            throw new InvalidMappingException(obj.getClass().getSimpleName() + " serialization has failed", ex);
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    // Closing flushes the object stream's internal buffer into the target, which
                    // is why serialize reads the bytes only after serializeToStream returns.
                    out.close();
                }
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * Deserializes an object inside a byte array
     *
     * @param objectData the byte array containing the serialized object
     * @return an instantiated object containing the deserialized one
     */
    public static <T extends Object> T deserialize(byte[] objectData) throws InvalidMappingException
    {
        if (objectData == null)
        {
            throw new IllegalArgumentException("The byte[] must not be null");
        }
        return deserializeStream(new ByteArrayInputStream(objectData));
    }

    /**
     * Serializes an object into a byte[] object
     *
     * @param obj the object to be serialized
     * @return a byte[] containing the serialized object
     */
    public static byte[] serialize(Serializable obj) throws InvalidMappingException
    {
        // 512 is only the starting capacity; the buffer grows for larger objects.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);
        serializeToStream(obj, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

}
