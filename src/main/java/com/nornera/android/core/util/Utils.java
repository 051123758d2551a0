/*
 * Static helpers for bit-flag tests, null-safe equality, random identifiers and accent removal.
 * The class holds no instance state; its one shared field is a precompiled pattern reused by every
 * stripAccents call.
 */
package com.nornera.android.core.util;

import java.text.Normalizer;
import java.util.UUID;
import java.util.regex.Pattern;

public final class Utils
{

    private static final Pattern combiningMarksPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    private Utils()
    {
    }

    public static boolean bitMaskContainsFlag(final int bitmask, final int flag)
    {
        // True when any bit overlaps. For example, bitmask 6 with flag 2 gives 2, so true; a flag
        // of 0 always gives false.
        return (bitmask & flag) != 0;
    }

    /**
     * Null-safe equals.
     */
    public static boolean equals(Object obj1, Object obj2)
    {
        return (obj1 == null) ? obj2 == null : obj1.equals(obj2);
    }

    public static String generateIdentifier()
    {
        return UUID.randomUUID().toString();
    }

    public static String stripAccents(String str)
    {
        String strippedAccentsString = null;

        if (str != null)
        {
            final String normalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
            // NFD splits é into e plus a combining accent, and the pattern deletes that accent.
            // Null input skips this step and returns null.
            strippedAccentsString = combiningMarksPattern.matcher(normalizedString).replaceAll("");
        }
        return strippedAccentsString;
    }
}
