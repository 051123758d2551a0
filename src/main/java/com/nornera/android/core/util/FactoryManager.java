/*
 * Keeps a static registry of factory objects keyed by canonical class name. A factory registered
 * with a Class can be fetched by that Class or by the same name string.
 */
package com.nornera.android.core.util;

import java.util.HashMap;

public class FactoryManager
{
	private static HashMap<String, Object> factories = new HashMap<String, Object>();

	@SuppressWarnings( "unused" )
	public static void addFactory( Class<?> classType, Object object )
	{
		factories.put(classType.getCanonicalName(), object);
	}

	public static void removeFactory( Class<?> classType )
	{
		factories.remove(classType.getCanonicalName());
	}

	@SuppressWarnings( "unchecked" )
	public static <T extends ConstructorFactory> T getFactory( Class<?> classType )
	{
		// Returns null when nothing is registered. A wrong stored type fails only where the caller
		// assigns the result.
		return (T) factories.get(classType.getCanonicalName());
	}

	@SuppressWarnings( "unchecked" )
	public static <T extends ConstructorFactory> T getFactory( String className )
	{
		return (T) factories.get(className);
	}

	public static void reset()
	{
		factories.clear();
	}
}
