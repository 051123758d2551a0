package com.braneria.sdk.core;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The following class is a slightly richer Hashtable for use with request data.
 */
public class ParameterTable extends Hashtable {
	/**
	 * This method returns a query string of the entries, as key=value pairs
	 * joined by '&amp;'.
	 */
	public final String toQueryString() {
		String string;
		
		if (isEmpty()) {
			string = "";
		} else {
			// Values are appended without encoding; keys and values must be Strings or the casts
			// fail.
			StringBuilder stringbuilder = new StringBuilder();
			Enumeration enumeration = keys();
			
			String key;
			for (
				String value;
				enumeration.hasMoreElements();
				stringbuilder.append('&').append(key).append('=').append(value)
			) {
				key = (String)enumeration.nextElement();
				value = (String)get(key);
			}
			
			// Drops the leading '&', giving "a=1&b=2"; safe because the table is non-empty.
			stringbuilder.deleteCharAt(0);
			string = stringbuilder.toString();
		}
		
		return string;
	}
}
