/*
 * Converts between objects and bytes with standard Java serialization, and between bytes and
 * hexadecimal text. The serialization methods close their object stream in a finally block and
 * ignore failures from closing, so only read or write errors reach the caller.
 */
package com.nornera.android.core.communication.util;

import com.nornera.android.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class BinaryUtils
{
    private static final String logTag = Logger.makeTag(BinaryUtils.class);

    /**
     * Reads one object from the start of the array; the input must hold a serialized stream, and a
     * class that cannot be found raises ClassNotFoundException.
     */
    public static Object fromByteArray( byte[] input ) throws IOException,
            ClassNotFoundException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(input);
        ObjectInput in = null;
        try
        {
            in = new ObjectInputStream(bis);
            return in.readObject();
        } finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            } catch (IOException ex)
            {
                // ignore close exception
            }
        }
    }

    public static byte[] fromHex( String s )
    {
        byte[] out = new byte[(s.length() + 1) / 2];
        for (int i = 0, j = 0; i < s.length(); i += 2, j++)
        {
            // Each pair of characters is one base-16 byte: "ff" parses to 255 and the cast stores
            // it as -1.
            out[j] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
        }
        return out;
    }

    /**
     * Writes the stream header and one object graph; a member that is not Serializable makes
     * writeObject throw NotSerializableException.
     */
    public static byte[] toByteArray( Object object ) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        try
        {
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            return bos.toByteArray();
        } finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            } catch (IOException ex)
            {
                // ignore close exception
            }
        }
    }

    public static String toHex( byte[] digest )
    {
        String result;
        // Two hex digits per byte, so the capacity is the length times two.
        StringBuilder sb = new StringBuilder(digest.length << 1);
        for (int k = 0; k < digest.length; k++)
        {
            // The byte is widened to int first: 10 gives "a" and -1 gives "ffffffff". One digit
            // gets a leading zero ("0a"), eight digits keep the last two ("ff"), and bytes 16 to
            // 127 already give two digits.
            String h = Integer.toHexString(digest[k]);
            if (h.length() == 1)
            {
                sb.append("0");
            } else if (h.length() == 8)
            {
                // negative bytes are sign-extended; keep only the last two digits
                h = h.substring(6);
            }
            sb.append(h);
        }
        // Integer.toHexString already emits lowercase digits.
        result = sb.toString().toLowerCase(Locale.getDefault());
        return result;
    }

}
