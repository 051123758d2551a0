/*
 * Converts loosely typed parameter values, such as numbers, strings, Booleans, dates or
 * collections of them, into Long, Integer, Boolean, Date, String and list forms. toString acts as
 * the gate: it accepts only a fixed set of simple classes and throws IllegalArgumentException for
 * anything else. The numeric and Boolean converters send non-Number values through it before
 * parsing them. toDate tries a Date, then the given string formats, then epoch milliseconds
 * through toLong. Each list converter maps the elements of a collection through the matching
 * scalar converter, or wraps a single value.
 */
package com.nornera.android.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helper class to encapsulate parsing logic associated with
 * URL param maps. Values must be simple types, dates or
 * collections of them.
 */
public final class UrlParamUtils
{


    /**
     * A Number is truncated by longValue, so 3.9 gives 3; other values go through toString and
     * Long.parseLong, so "12" gives 12 and "1.5" throws NumberFormatException; null gives null.
     */
    static Long toLong(Object value)
    {
        Long l = null;

        if (value instanceof Number)
        {
            l = ((Number) value).longValue();
        }
        else
        {
            String s = toString(value);
            if (s != null)
            {
                l = Long.parseLong(s);
            }
        }
        return l;
    }

    private static Date longToDate(Long value)
    {
        return (value == null) ? null : new Date(value);
    }

    /**
     * Sorting reorders the caller's dateFormats array in place. Longest patterns come first
     * because DateFormat.parse ignores trailing text, so a shorter pattern that matches a prefix
     * would succeed and drop the rest.
     */
    private static Date parseDate(String value, String[] dateFormats)
    {
        Date date = null;
        if ((value != null) && (dateFormats != null))
        {
            // Try the longest formats first
            Arrays.sort(dateFormats, new Comparator<String>()
            {
                @Override
                public int compare(String lhs, String rhs)
                {
                    // Gives descending length: the result is positive when rhs is longer, which
                    // puts rhs first.
                    return rhs.length() - lhs.length();
                }
            });
            for (String dateFormat : dateFormats)
            {
                SimpleDateFormat parser = new SimpleDateFormat(dateFormat, Locale.US);
                try
                {
                    date = parser.parse(value);
                    if (date != null)
                    {
                        // The first pattern that parses wins; a failing pattern throws
                        // ParseException and the loop moves to the next one.
                        return date;
                    }
                }
                catch (ParseException ignore)
                {
                }
            }
        }
        // Null when value or dateFormats is null, or when no pattern parsed.
        return date;
    }


    /**
     * Only String, Long, Double, Float, Integer and Boolean instances pass; other wrappers such as
     * Short or Character, and any Date or Collection, are rejected by toString.
     */
    private static boolean isSimpleType(Class<?> valueClazz)
    {
        return (valueClazz.isPrimitive() || (valueClazz == String.class) || (valueClazz == Long.class) || (
                valueClazz == Double.class) || (valueClazz == Float.class) || (valueClazz == Integer.class)
                || (valueClazz == Boolean.class));
    }

    /**
     * The default is returned only for null. A Number is true when nonzero, so 0.0 gives false and
     * 2 gives true. Anything else goes through toString and parseBoolean, which is true only for
     * "true" in any case, so "1" or "yes" gives false.
     */
    public static boolean toBoolean(Object value, boolean defaultValue)
    {
        if (value != null)
        {
            if (value instanceof Number)
            {
                defaultValue = ((Number) value).doubleValue() != 0;
            }
            else
            {
                defaultValue = Boolean.parseBoolean(toString(value));
            }
        }
        return defaultValue;
    }

    public static Date toDate(Object value, String[] dateFormats)
    {
        Date date = null;
        if (value != null)
        {
            if (value instanceof Date)
            {
                date = (Date) value;
            }
            else if (value instanceof String)
            {
                date = parseDate(toString(value), dateFormats);
            }
            // Fallback for Numbers and for strings no pattern matched: the value is read as epoch
            // milliseconds, so Integer 1000 gives the Date 1000 ms after the epoch. Conversion
            // errors from toLong are swallowed so that the descriptive error below is thrown
            // instead.
            if (date == null)
            {
                try
                {
                    date = longToDate(toLong(value));
                }
                catch (Exception ignored)
                {
                }
            }
            if (date == null)
            {
                // If parseDate ran, the formats are listed in its sorted order.
                StringBuilder builder = new StringBuilder("DateTime is malformed: " + value + ".");
                if (dateFormats == null)
                {
                    builder.append(" (Expected a Long format.");
                }
                else
                {
                    builder.append(" (Expected date formats: ");
                    for (int i = 0; i < dateFormats.length; i++)
                    {
                        builder.append(dateFormats[i]);
                        if (i == (dateFormats.length - 1))
                        {
                            builder.append(").");
                        }
                        else
                        {
                            builder.append(", ");
                        }
                    }
                }
                throw new IllegalArgumentException(builder.toString());
            }
        }
        return date;
    }

    /**
     * Each collection element goes through toDate, so a null element stays null and a malformed
     * one throws; an empty collection gives an empty list.
     */
    public static List<Date> toDateList(Object value, String[] dateFormats)
    {
        List<Date> list = null;
        if (value != null)
        {
            if (value instanceof Collection)
            {
                Collection<?> clazzColl = (Collection<?>) value;
                list = new ArrayList<Date>(clazzColl.size());
                // Copies the elements into a list first and then iterates them in the collection's
                // own order.
                for (Object item : Collections.list(Collections.enumeration(clazzColl)))
                {
                    list.add(toDate(item, dateFormats));
                }
            }
            else
            {
                Date date = toDate(value, dateFormats);
                if (date != null)
                {
                    // The single-value result is an immutable singleton list, while the collection
                    // path returns a mutable ArrayList.
                    list = Collections.singletonList(date);
                }
            }
            if (list == null)
            {
                throw new IllegalArgumentException("Invalid parameter: " + value + ". Expected a Collection or a single Date.");
            }
        }
        return list;
    }

    /**
     * A Number is narrowed by intValue, which truncates and wraps, so Long 4294967297 gives 1;
     * strings go through Integer.parseInt and throw NumberFormatException when not integral; null
     * gives null.
     */
    public static Integer toInteger(Object value)
    {
        Integer i = null;
        if (value instanceof Number)
        {
            i = ((Number) value).intValue();
        }
        else
        {
            String s = toString(value);
            if (s != null)
            {
                i = Integer.parseInt(s);
            }
        }
        return i;
    }

    /**
     * Collection elements are converted one by one, so a null element stays null; a single
     * non-null value either converts or throws.
     */
    public static List<Integer> toIntegerList(Object value)
    {
        List<Integer> list = null;
        if (value != null)
        {
            if (value instanceof Collection)
            {
                Collection<?> clazzColl = (Collection<?>) value;
                list = new ArrayList<Integer>(clazzColl.size());
                for (Object item : Collections.list(Collections.enumeration(clazzColl)))
                {
                    list.add(toInteger(item));
                }
            }
            else
            {
                Integer integer = toInteger(value);
                if (integer != null)
                {
                    list = Collections.singletonList(integer);
                }
            }
            if (list == null)
            {
                throw new IllegalArgumentException("Invalid parameter: " + value + ". Expected a Collection or a single Integer.");
            }
        }
        return list;
    }

    /**
     * null maps to null; accepted types use their own toString, so Double 1.0 gives "1.0".
     */
    public static String toString(Object value)
    {
        String s;
        if (value == null)
        {
            s = null;
        }
        else
        {
            if (!isSimpleType(value.getClass()))
            {
                throw new IllegalArgumentException("Invalid parameter: " + value);
            }
            s = value.toString();
        }
        return s;
    }

    /**
     * Each element must itself be a simple type, so a nested collection or a Date element throws
     * IllegalArgumentException.
     */
    public static List<String> toStringList(Object value)
    {
        List<String> list = null;
        if (value != null)
        {
            if (value instanceof Collection)
            {
                Collection<?> clazzColl = (Collection<?>) value;
                list = new ArrayList<String>(clazzColl.size());
                for (Object item : Collections.list(Collections.enumeration(clazzColl)))
                {
                    list.add(toString(item));
                }
            }
            else
            {
                String s = toString(value);
                if (s != null)
                {
                    list = Collections.singletonList(s);
                }
            }
            if (list == null)
            {
                throw new IllegalArgumentException("Invalid parameter: " + value + ". Expected a Collection or a single String.");
            }
        }
        return list;
    }


}
