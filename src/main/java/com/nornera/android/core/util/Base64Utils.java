/*
 * Converts strings to and from Base64 text without line breaks, either one value at a time or for
 * a whole collection. String bytes come from the platform default charset in both directions.
 */
package com.nornera.android.core.util;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public final class Base64Utils
{

	private Base64Utils()
	{

	}

	// Encoding

	private static String encodeBytes( byte[] data )
	{
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String encode( String input )
	{
		return encodeBytes(input.getBytes());
	}

	/**
	 * Clears output before filling it, so passing the same collection as both input and output
	 * leaves it empty.
	 */
	public static <T extends Collection<String>> void encode( T input, T output )
	{
		output.clear();

		for (String value : input)
		{
			output.add(encode(value));
		}
	}

	// Decoding

	public static String decode( InputStream input ) throws IOException
	{
		return decode(StreamHelper.toByteArray(input));
	}

	public static String decode( String input )
	{
		return decode(input.getBytes());
	}

	public static String decode( byte[] data )
	{
		return new String(Base64.decode(data, Base64.NO_WRAP));
	}

	public static <T extends Collection<String>> void decode( T input, T output )
	{
		output.clear();

		for (String value : input)
		{
			output.add(decode(value));
		}
	}

}
