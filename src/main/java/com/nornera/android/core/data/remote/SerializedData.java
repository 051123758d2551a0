/*
 * Pairs a payload's bytes with an int tag naming its encoding; DataRequestor reads the tag to send
 * JSON or protobuf with a matching Content-Type header, and any other tag with none.
 */
package com.nornera.android.core.data.remote;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SerializedData
{

    public static final int SERIALIZATION_TYPE_NONE = 0;

    public static final int SERIALIZATION_TYPE_JSON = 1;

    public static final int SERIALIZATION_TYPE_PROTOBUF = 2;

    public static final int SERIALIZATION_TYPE_OTHER = 3;

    private byte[] data;

    private int type;

    public SerializedData(byte[] data, @SerializationType int type)
    {
        // The array is kept by reference, so later changes by the caller show through getData.
        this.data = data;
        this.type = type;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getType()
    {
        return type;
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface SerializationType {};
}
