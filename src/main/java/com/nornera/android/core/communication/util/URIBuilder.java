/*
 * Builds query strings: appendQueryToUrl walks a map of parameters and appends each as key=value,
 * URL-encoding both as UTF-8, with "?" before the first and "&" before the rest. Array and
 * collection values become one key with comma-separated values, and empty ones are left out. An
 * instance instead wraps a platform Uri.Builder parsed from a URL and is read through build or
 * toString.
 */
package com.nornera.android.core.communication.util;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

import org.json.JSONException;

/**
 * Used for building URI's
 */
public class URIBuilder
{

    private final Uri.Builder builder;

    /**
     * Package-private, so only classes in this package, such as RestfulMethod, can construct it.
     */
    URIBuilder( String urlString )
    {
        this.builder = Uri.parse(urlString).buildUpon();
    }

    private static String urlEncode( String input ) throws UnsupportedEncodingException
    {
        // URLEncoder writes a space as "+" and a comma as "%2C", so commas inside a value cannot
        // be confused with the list separators.
        return URLEncoder.encode(input, HttpUtils.UTF_8);
    }

    private static void appendCollectionParam( StringBuilder output, Collection<?> collection,
                                               String paramKey )
            throws UnsupportedEncodingException, JSONException
    {
        // Scans everything built so far for "?", so a base URL that already has a query gets "&".
        output.append(!output.toString().contains("?") ? "?" : "&");
        output.append(urlEncode(paramKey)).append("=");

        int collectionSize = collection.size(), i = 0;

        // Each non-null element is encoded and followed by a comma unless it is last by position,
        // e.g. ["a","b"] gives "k=a,b".
        for (Object param : collection)
        {
            if (param != null)
            {
                output.append(urlEncode(param.toString()));
                if (i + 1 != collectionSize)
                {
                    output.append(',');
                }
            }
            i++;

        }
    }

    private static void appendArrayParam( StringBuilder output, Object[] array, String paramKey )
            throws UnsupportedEncodingException, JSONException
    {
        // Same layout as the collection case; only the source type differs.
        output.append(!output.toString().contains("?") ? "?" : "&");
        output.append(urlEncode(paramKey)).append("=");

        int arraySize = array.length, i = 0;

        for (Object param : array)
        {
            if (param != null)
            {
                output.append(urlEncode(param.toString()));
                if (i + 1 != arraySize)
                {
                    output.append(',');
                }
            }
            i++;
        }
    }

    public static String appendQueryToUrl( String urlPortion, Map<String, Object> queries )
            throws JSONException, UnsupportedEncodingException
    {
        StringBuilder output = new StringBuilder(urlPortion);
        for (Map.Entry<String, Object> attrib : queries.entrySet())
        {
            String key = attrib.getKey();
            Object param = attrib.getValue();

            // Values must be non-null, and arrays must hold objects, since the cast to Object[]
            // rejects primitive arrays such as int[].
            if ( param.getClass().isArray() )
            {
                Object[] arrayParam = (Object[]) param;
                // An empty array or collection adds nothing, not even the key.
                if (arrayParam.length > 0)
                {
                    appendArrayParam(output, arrayParam, key);
                }
            } else if (param instanceof Collection)
            {
                Collection<?> collectionParam = (Collection<?>) param;
                if (collectionParam.size() > 0)
                {
                    appendCollectionParam(output, collectionParam, key);
                }
            } else
            {
                output.append(!output.toString().contains("?") ? "?" : "&");
                output.append(String.format("%s=%s", urlEncode(key), urlEncode(param.toString())));
            }
        }
        return output.toString();

    }

    public Uri build()
    {
        return builder.build();
    }

    @Override
    public String toString()
    {
        // Builds a fresh Uri on each call, so edits to the builder show up in later calls.
        return builder.build().toString();
    }

}
