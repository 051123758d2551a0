/*
 * Converts between Locale objects and hyphen-joined strings such as "en-US", and writes that
 * string into a JSON object under "locale".
 */
package com.nornera.android.core.locale;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocaleHelper
{

    private LocaleHelper()
    {
    }

    public static Locale localeFromString(String string)
    {
        if (string.contains("-")) {
            // Splitting with limit 2 keeps any further hyphens in the country part, so
            // "zh-Hant-TW" gives language "zh" and country "Hant-TW".
            String[] split = string.split("-", 2);
            return new Locale(split[0], split[1]);
        }
        return new Locale(string);
    }

    public static void putLocale(Locale locale, JSONObject jsonObject) throws JSONException
    {
        jsonObject.put("locale", localeToString(locale));
    }

    public static String localeToString(Locale locale)
    {
        // A locale with no country gives only the language, e.g. "en", with no trailing hyphen.
        return locale.getLanguage() + (TextUtils.isEmpty(locale.getCountry()) ? "" : "-") + locale.getCountry();
    }

}
