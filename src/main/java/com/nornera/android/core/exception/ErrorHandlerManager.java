package com.nornera.android.core.exception;

import android.util.Log;

import com.nornera.android.core.Environment;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager of all error handlers.
 * <p/>
 * The {@link #responseHandler(JSONObject)} method will parse all specified errors, and will dispatch each error to all
 * the specific {@link ErrorHandler}s.
 *
 * An error string has a standard format. The first part of the string represents the error namespace.
 *
 * An example:
 *
 * error_namespace#error_argument1#error_argument2
 *
 * The handlers are only sent the part before the first '#'; its namespace (everything up to the first dot)
 * decides which handlers take it.
 *
 * @see ErrorHandler
 */
public final class ErrorHandlerManager
{

    private static final String TAG = ErrorHandlerManager.class.getSimpleName();

    private final List<ErrorHandler> errorHandlers = new ArrayList<>();

    /**
     * @param error the error message
     * @throws NorneRaException if a handler considers the error fatal
     */
    private void dispatchError(String error) throws NorneRaException
    {
        // keep only the part before the first '#'
        error = error.split("#", 2)[0];
        // Takes the text before the first '.', e.g. "ads.limit#3" becomes "ads.limit" and
        // namespace "ads". An empty error string makes nextToken throw NoSuchElementException.
        String namespace = new StringTokenizer(error, ".").nextToken();
        // dispatch error to all handlers
        for (ErrorHandler handler : errorHandlers)
        {
            // Every matching handler gets the error, in the order they were added, until one
            // throws.
            if (handler.shouldHandler(namespace))
            {
                // Handlers get the whole error before the '#', not just the namespace.
                handler.handle(error);
            }
        }
    }

    public final void addErrorHandler(ErrorHandler errorHandler)
    {
        errorHandlers.add(errorHandler);
    }

    /**
     * Dispatch the specified errors to all handlers.
     * <p/>
     * If @param jsonObject contains any "errors", it will obtain an array with all error strings. If there is no such
     * array or it doesn't contain any errors, the method will return null.
     * <p/>
     * Otherwise, for each error, the error namespace (i.e. everything up to the first dot) will be extracted and will be
     * sent to all handlers for examination and handling (if it's to be taken care of).
     * <p/>
     * In case a fatal error occurs, the {@link NorneRaException} thrown by the handler will be returned to the caller
     * with the response as its extras. If no error is fatal, an {@link NorneRaException} with the first error
     * is returned.
     *
     * @param jsonObject response
     * @return {@link NorneRaException} or null
     * @throws JSONException if the errors can't be read
     */
    public final NorneRaException responseHandler(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject.has("errors"))
        {
            JSONArray errors = jsonObject.getJSONArray("errors");

            if (Environment.isCommunicationDebug()) Log.d(TAG, "Response errors: " + errors);

            // An empty "errors" array counts as no error and returns null.
            if (errors.length() > 0)
            {
                for (int i = 0; i < errors.length(); i++)
                {
                    try
                    {
                        dispatchError(errors.getString(i));
                    }
                    catch (NorneRaException e)
                    {
                        // the response is passed to the caller as extras so that
                        // it can use them (appropriately).
                        e.setExtras(jsonObject);
                        // The first fatal error stops the loop, and later errors are not
                        // dispatched.
                        return e;
                    }
                }

                // errors found, but none of them was "fatal"
                return new NorneRaException("Request error: " + errors.getString(0));
            }
        }
        return null;
    }

}
