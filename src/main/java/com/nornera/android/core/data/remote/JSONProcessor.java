package com.nornera.android.core.data.remote;

import android.util.SparseArray;

import com.nornera.android.core.data.local.StorageEntry;
import com.nornera.android.core.log.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes stored events as {"records":[...]}, with one JSON object for each value map.
 */
public class JSONProcessor implements Processor
{

    private static final String TAG = Logger.makeTag(JSONProcessor.class);

    private Map<String, Serializable> extraInfo = new HashMap<>();

    /**
     * Called recursively for any value that should be converted to json.
     * JSONArray and JSONObject are recursively built only in case the Serializable type is a List or a Map.
     * Otherwise, the value is returned as is.
     *
     * @param value value to be converted
     * @return Object to be inserted in the JSON object
     */
    private Object convertValue(Serializable value)
    {
        Object jsonValue = value;
        if (value instanceof List)
        {
            jsonValue = convertList((List) value);
        }
        else if (value instanceof Map)
        {
            jsonValue = convertMap((Map) value);
        }
        return jsonValue;
    }

    /**
     * Builds a JSONArray from a list by recursively calling the convertValue method
     * @param list list to be converted
     * @return json array
     */
    private JSONArray convertList(List<Serializable> list)
    {
        JSONArray jsonArray = new JSONArray();
        for (Serializable item : list)
        {
            // Items nested inside lists and maps are converted too, so nested lists and maps
            // become JSON arrays and objects at any depth.
            jsonArray.put(convertValue(item));
        }
        return jsonArray;
    }

    /**
     * Builds a JSONObject from the given map by putting each value into the JSON.
     * This method is recursive in the sense that it calls the convertValue method which
     * eventually calls this method recursively
     * @param map map to be converted
     * @return json object
     */
    JSONObject convertMap(Map<String, Serializable> map)
    {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Serializable> entry : map.entrySet())
        {
            try
            {
                // A member that JSONObject rejects is dropped without an error, and the rest of
                // the map is still written.
                jsonObject.put(entry.getKey(), convertValue(entry.getValue()));
            }
            catch (JSONException e)
            {
                // Simply ignore this object/member
            }
        }
        return jsonObject;
    }

    @Override
    public void addExtraInfo(Map<String, Serializable> extraInfo)
    {
        // Later calls override earlier keys with the same name.
        this.extraInfo.putAll(extraInfo);
    }

    @Override
    public SerializedData process(SparseArray<StorageEntry> sparseArray)
    {
        JSONArray records = new JSONArray();
        // Iterates over a clone of the array itself; the value maps are still the stored ones.
        SparseArray<StorageEntry> copy = sparseArray.clone();
        for (int i = 0; i < copy.size(); i++)
        {
            int hash1 = copy.keyAt(i);
            StorageEntry entry = copy.get(hash1);
            List<Map<String, Serializable>> valuesList = entry.getValuesList();
            for (Map<String, Serializable> serializableMap : valuesList)
            {
                // Writes the extra info into the stored maps themselves, and extra keys replace
                // event values that have the same name.
                serializableMap.putAll(extraInfo);
                records.put(convertMap(serializableMap));
            }
        }
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("records", records);
        }
        catch (JSONException e)
        {
            // Shouldn't happen
        }

        // Encodes the string with the platform default charset.
        return new SerializedData(jsonObject.toString().getBytes(), SerializedData.SERIALIZATION_TYPE_JSON);
    }
}
