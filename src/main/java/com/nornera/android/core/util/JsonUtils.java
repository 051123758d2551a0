/*
 * Helpers around org.json that log an object, flatten its top-level entries into a HashMap, and
 * parse UTF-8 bytes into a JSONObject.
 */
package com.nornera.android.core.util;

import android.util.Log;

import com.nornera.android.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils
{

    private static final String TAG = Logger.makeTag(JsonUtils.class);

    private JsonUtils()
    {
    }

    /**
     * Print a json object
     */
    public static void print(String tag, JSONObject object)
    {
        try
        {
            // toString(1) indents nested levels by one space; if it throws, the compact form is
            // logged as a warning under this class's own tag instead of the caller's.
            String dump = object.toString(1); // indent 1 space
            Log.d(tag, dump);
        }
        catch (JSONException e)
        {
            Log.w(TAG, object.toString());
        }
    }

    /**
     * Return a JSONObjects keys and values into a HashMap<String , Object>
     *
     * @return HashMap
     * @throws JSONException
     */
    public static HashMap<String , Object> toHash(JSONObject object) throws JSONException
    {
        HashMap<String , Object> map = new HashMap<String , Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext())
        {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            // Only the top level is converted: array elements are stored exactly as JSONArray.get
            // returns them, so nested objects or arrays stay org.json types inside the Object[].
            if (value instanceof JSONArray)
            {
                JSONArray jsonArray = (JSONArray)value;
                Object[] objects = new Object[jsonArray.length()];
                for (int position = 0; position < jsonArray.length(); position++)
                {
                    Object object1 = jsonArray.get(position);
                    objects[position] = object1;
                }
                map.put(key, objects);
            }
            else if (value instanceof Collection)
            {
                Object[] objects = new Object[((Collection) value).size()];
                Iterator<?> iterator = ((Collection) value).iterator();
                int index = 0;
                while (iterator.hasNext())
                {
                    objects[index] = iterator.next();
                    index++;
                }
                map.put(key, objects);
            }
            else
            {
                // Every other value becomes its string form, so {"n":1,"m":{"k":true}} yields the
                // strings "1" and "{\"k\":true}", and a JSON null becomes "null".
                map.put(key, value.toString());
            }
        }

        return map;
    }

    /**
     * Parse a UTF-8 byte array into a Json object
     *
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public static JSONObject toJsonObject(byte[] inputAsByteArray) throws JSONException, UnsupportedEncodingException
    {
        String jsonString = new String(inputAsByteArray, "UTF-8");
        // Throws JSONException when the text is not a JSON object, for example when it is a
        // top-level array.
        JSONObject jsonObject = new JSONObject(jsonString);
        return jsonObject;
    }

}
