package com.nornera.android.core.data.remote;

import android.content.Context;

import com.nornera.android.core.AppContext;
import com.nornera.android.core.communication.Communication;
import com.nornera.android.core.communication.builders.SimpleHttpRequestBuilder;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.Logger;

import java.util.HashMap;

/**
 * Requestor for high level representation of the data
 */
public class DataRequestor implements Requestor<byte[]>
{
    private static final String TAG = Logger.makeTag(DataRequestor.class);

    private final ErrorHandlerManager errorHandlerManager;

    /**
     * Sets up the requestor
     *
     * @param context             context
     * @param errorHandlerManager error handler
     */
    public DataRequestor(Context context, ErrorHandlerManager errorHandlerManager)
    {
        // Stores the context globally; build() below reads it back through AppContext.get().
        AppContext.set(context);
        this.errorHandlerManager = errorHandlerManager;
    }

    /**
     * This function will retrieve from the data object the data and the type of the data (which way it was serialized)
     * and separate them into headers for the http call
     *
     * @param data data which was stored locally and serialized
     */
    @Override
    public void sendRequestWithData(final SerializedData data, final RestfulMethod method, final RequestListener<byte[]> listener)
    {
        SimpleHttpRequestBuilder<byte[]> simpleHttpRequestBuilder = new SimpleHttpRequestBuilder<byte[]>(errorHandlerManager)
        {
            @Override
            public byte[] convert(byte[] result) throws Throwable
            {
                return result;
            }

            @Override
            public HttpRequestParams build() throws Throwable
            {
                // Runs when the request is built, so it uses the data and method captured at this
                // call.
                HttpRequestParams params = new HttpRequestParams(AppContext.get(), method);
                params.setBody(data.getData());
                // JSON and protobuf payloads are labelled with their own media type; the other
                // types are sent without a Content-Type header.
                if(SerializedData.SERIALIZATION_TYPE_JSON == data.getType() || SerializedData.SERIALIZATION_TYPE_PROTOBUF == data.getType())
                {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", SerializedData.SERIALIZATION_TYPE_JSON == data.getType() ? "application/json" : "application/x-protobuf");
                    params.setHeaders(headers);
                }
                return params;
            }
        };

        try
        {
            // Runs on the caller's thread and blocks until the response arrives; the caller's
            // listener always gets exactly one call.
            listener.onRequestFinished(Communication.executeSync(simpleHttpRequestBuilder));
        }
        catch (NorneRaException e)
        {
            listener.onRequestFailed(e);
        }
    }

}
