package com.nornera.android.core.data.local.database;

import java.util.ArrayList;
import java.util.List;

/**
 * List that is used and filled with ids and values, has a one to one correspondence between
 * both and the same index with which each value was added corresponds to the same index of
 * its respective id
 */
public class IdAndValueList<E>
{

    /**
     * Entry i of ids pairs with entry i of values, and add keeps both lists the same length.
     * getIds and getValues hand out these lists themselves, so changing one through them breaks
     * the pairing.
     */
    private ArrayList<Long> ids;
    private ArrayList<E> values;

    public IdAndValueList()
    {
        ids = new ArrayList<Long>();
        values = new ArrayList<E>();
    }

    public void add(long id, E value)
    {
        ids.add(id);
        values.add(value);
    }

    public long getId(int index)
    {
        return ids.get(index).longValue();
    }

    public List<Long> getIds()
    {
        return ids;
    }

    public E getValue(int index)
    {
        return values.get(index);
    }

    public List<E> getValues()
    {
        return values;
    }

    public boolean isEmpty()
    {
        // Size is read from ids alone, which relies on both lists staying the same length.
        return ids.size() == 0;
    }

    public int size()
    {
        return ids.size();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("IdAndValueList");
        sb.append("{mIdList=").append(ids);
        sb.append(", mValueList=").append(values);
        sb.append('}');
        return sb.toString();
    }
}
