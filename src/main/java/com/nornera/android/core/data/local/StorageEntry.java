/*
 * Records a history of value maps, each paired with a timestamp, in two parallel lists where the
 * same index links a timestamp to its map. add appends to both lists together, which keeps them
 * the same length. Lookups, equality and hashing all work from these two lists.
 */
package com.nornera.android.core.data.local;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores values in a {@link Map} along with a timestamp which identifies that object. This object can represent the state of an
 * entry, storing values and keeping track of <i>versions</i> (set values and updated values).
 */
public class StorageEntry
{

    /**
     * Parallel to values: timestamps.get(i) belongs to values.get(i). Duplicate timestamps and any
     * order are accepted.
     */
    private List<Long> timestamps;
    private List<Map<String, Serializable>> values;

    public StorageEntry()
    {
        timestamps = new ArrayList<>();
        values = new ArrayList<>();
    }

    public void add(long timestamp, Map<String, Serializable> extra)
    {
        this.timestamps.add(timestamp);
        this.values.add(extra);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final StorageEntry that = (StorageEntry) o;

        // Equal only when both lists match element by element in order, so the same pairs added in
        // a different order are not equal.
        return !(timestamps != null ? !timestamps.equals(that.timestamps) : that.timestamps != null) && !(values !=
                null ? !values.equals(that.values) : that.values != null);

    }

    /**
     * Finds the first map equal to extra by content, since Map.equals compares contents. For two
     * equal maps added at 100 and 200 it returns 100; it returns -1 when no map matches.
     */
    public long getTimestampFromValues(Map<String, Serializable> extra)
    {
        int index = values.indexOf(extra);

        return index >= 0 ? timestamps.get(index) : -1;
    }

    /**
     * Returns the internal list itself, so the caller's changes alter this entry and can break the
     * index pairing with values.
     */
    public List<Long> getTimestampsList()
    {
        return timestamps;
    }

    public List<Map<String, Serializable>> getValuesList()
    {
        return values;
    }

    @Override
    public int hashCode()
    {
        int result = timestamps != null ? timestamps.hashCode() : 0;
        result = 31 * result + (values != null ? values.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "StorageEntry{" + "mTimestampsList=" + timestamps + ", mValuesList=" + values + '}';
    }

}
