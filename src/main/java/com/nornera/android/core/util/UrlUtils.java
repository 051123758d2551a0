package com.nornera.android.core.util;

import com.nornera.android.core.communication.util.URIBuilder;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;

/**
 * Utility class to support common operations on URL paths and strings.
 */
public final class UrlUtils
{

    private UrlUtils()
    {
        // This class should not be instantiated.
    }

    /**
     * Decode a string using the given encoding, or UTF-8 if none is given.
     *
     * @param encoded the string to decode
     * @param encoding the encoding name, may be null
     * @return the decoded string
     */
    private static String urlDecode(final String encoded, String encoding)
    {
        try
        {
            String enc = (encoding == null) ? "UTF-8" : encoding;
            return URLDecoder.decode(encoded, enc);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException(e);
        }
    }


    private static List<QueryParam> parseQuery(URI uri)
    {
        List<QueryParam> result = Collections.emptyList();
        final String query = uri.getRawQuery();

        if ((query != null) && (query.length() > 0))
        {
            result = new ArrayList<QueryParam>();
            parseParams(result, new Scanner(query));
        }

        return result;
    }

    private static void parseParams(List<QueryParam> result, Scanner scanner)
    {
        scanner.useDelimiter("&");
        while (scanner.hasNext())
        {
            // Split at the first '=' only, so "a=" gives an empty value, "a" gives a null value and
            // "=a" gives an empty name. A value may contain further '=' characters.
            final String[] nameValue = scanner.next().split("=", 2);
            if ((nameValue.length == 0) || (nameValue.length > 2))
            {
                throw new IllegalArgumentException("bad parameter");
            }
            String name = nameValue[0];
            String value = (nameValue.length == 2) ? nameValue[1] : null;
            result.add(new QueryParam(name, value));
        }
    }

    public static String appendParamsToUrl(String url, Map<String, Object> params) throws
            UnsupportedEncodingException, JSONException
    {
        if (params == null)
        {
            params = new HashMap<String, Object>();
        }
        return URIBuilder.appendQueryToUrl(url, params);
    }

    public static HashMap<String, Object> extractParamsFromQuery(String query)
    {
        // The query is passed on raw; each name and value is decoded once below.
        return extractParamsFromURI(URI.create("localhost?" + query));
    }

    public static HashMap<String, Object> extractParamsFromURI(URI uri)
    {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        List<QueryParam> params = parseQuery(uri);

        for (QueryParam param : params)
        {
            String key = urlDecode(param.getName(), "UTF-8");
            String value = (param.getValue() == null) ? "" : param.getValue();

            // Param will generate a list of values if passed in a comma separate form.
            if (value.contains(","))
            {
                // A comma list replaces any earlier value for the key, and "[]" is kept in its
                // key.
                List<String> newList = new ArrayList<String>();
                String[] arrayValues = value.split(",");
                for (String val : arrayValues)
                {
                    newList.add(urlDecode(val, "UTF-8"));
                }
                parameters.put(key, newList);
                continue;
            }

            // A "[]" suffix makes a list even with one value; "a[]" and "a" share the key "a".
            boolean arrForced = false;
            if (key.endsWith("[]"))
            {
                key = key.substring(0, key.length() - 2);
                arrForced = true;
            }
            Object obj = parameters.get(key);
            if (obj != null)
            {
                // A list of values has been created earlier.
                if (obj instanceof List)
                {
                    ((List<String>) obj).add(urlDecode(value, "UTF-8"));
                }
                else
                { // Otherwise, it's a scalar value
                    List<String> newList = new ArrayList<String>();
                    newList.add((String) obj);
                    newList.add(urlDecode(value, "UTF-8"));
                    parameters.put(key, newList);
                }
            }
            else
            {
                if (arrForced)
                {
                    List<String> newList = new ArrayList<String>();
                    newList.add(urlDecode(value, "UTF-8"));
                    parameters.put(key, newList);
                }
                else
                {
                    parameters.put(key, urlDecode(value, "UTF-8"));
                }

            }
        }
        return parameters;
    }

    static class QueryParam implements Serializable
    {
        private String name = null;

        private String value = null;

        QueryParam(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof QueryParam))
            {
                return false;
            }

            QueryParam that = (QueryParam) o;

            if (name != null ? !name.equals(that.name) : that.name != null)
            {
                return false;
            }
            if (value != null ? !value.equals(that.value) : that.value != null)
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }

        @Override
        public String toString()
        {
            return "name=" + name + ", value=" + value;
        }
    }

}
