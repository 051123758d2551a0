/*
 * Helpers that treat a SparseArray or HashMap of lists as a multimap, creating the list for a key
 * on its first insert.
 */
package com.nornera.android.core.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HashUtils
{
	public static <V> void put( SparseArray<List<V>> map, int id, V value )
	{
		List<V> l = map.get(id);
		if (l == null)
		{
			l = new ArrayList<V>();
			map.put(id, l);
		}
		l.add(value);
	}

	public static <K, V> void put( HashMap<K, List<V>> map, K pushId, V notificationAction )
	{
		List<V> l = map.get(pushId);
		if (l == null)
		{
			l = new ArrayList<V>();
			map.put(pushId, l);
		}
		l.add(notificationAction);
	}

	public static boolean sparseArrayContainsKey( SparseArray<?> map, int i )
	{
		// indexOfKey is negative when the key is absent, so any non-negative index means the key
		// is present.
		int index = map.indexOfKey(i);
		return index >= 0;
	}
}
