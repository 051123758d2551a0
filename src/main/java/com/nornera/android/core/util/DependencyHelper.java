/*
 * Reports whether a class can be loaded by name. Each answer is cached in a concurrent map, so
 * repeated checks of a name reuse the first result until reset clears the caches.
 */
package com.nornera.android.core.util;

import com.nornera.android.core.annotations.VisibleForTesting;
import com.nornera.android.core.log.Logger;

import java.util.concurrent.ConcurrentHashMap;

public final class DependencyHelper
{
	private static final String tag = Logger.makeTag(DependencyHelper.class);

	@VisibleForTesting
	static ConcurrentHashMap<String, Boolean> classAvailabilityCache = new ConcurrentHashMap<String, Boolean>();
	@VisibleForTesting
	static ConcurrentHashMap<Object, Boolean> objectCache = new ConcurrentHashMap<Object, Boolean>();

	public static boolean isClassAvailable( String className )
	{
		boolean available = false;

		// Null or blank names return false and are not cached.
		if (className != null && !className.trim().isEmpty())
		{
			if (classAvailabilityCache.containsKey(className))
			{
				available = classAvailabilityCache.get(className);
			}
			else
			{
				try
				{
					// Class.forName also initialises the class. Only ClassNotFoundException is
					// caught, so other loading errors propagate to the caller.
					Class.forName(className);
					available = true;
				}
				catch (ClassNotFoundException e)
				{
					available = false;
				}

				classAvailabilityCache.put(className, available);
			}
		}

		return available;
	}

	public static void reset()
	{
		classAvailabilityCache.clear();
		objectCache.clear();
	}
}
