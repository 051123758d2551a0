/*
 * Holds one promotion read from config entries: raw start/end strings, a timezone mode, a SKU, a
 * title and text with per-language translations, and a hash. Dates are parsed on every call with a
 * format that is UTC or device-local according to the timezone mode. isValid checks that the
 * fields parse and that an MD5 over them matches the hash. localize picks a translation for the
 * current language and fills in the formatted start and end dates.
 */
package com.mobile.bizo.promotion;

import android.content.Context;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.LocaleHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PromotionData {
	
	/**
	 * UTC parses dates in GMT, and LOCAL parses them in the device default zone. The lowercase
	 * name field feeds the hash in isValid.
	 */
	private static enum Timezone {
		UTC("utc"), LOCAL("local");

		private String name;

		Timezone(String name) {
			this.name = name;
		}

		static Timezone parse(String value) {
			if (value == null) {
				return null;
			}

			for (Timezone t : Timezone.values()) {
				// Matches the constant name ignoring case, so "utc", "UTC" and "Local" all parse.
				// Any other string gives null, which makes the promotion invalid.
				if (t.name().equalsIgnoreCase(value)) {
					return t;
				}
			}

			return null;
		}
	}
	
    private static String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	private String start;
	private String end;
	private Timezone timezone;
	private String sku;
	private String title;
	private Map<String, String> titleTranslations;
	private String text;
	private Map<String, String> textTranslations;
	private String hash;

	public PromotionData(String start, String end, String timezone, String sku, String title, Map<String, String> titleTranslations, String text, Map<String, String> textTranslations, String hash) {
		this.start = start;
		this.end = end;
		this.timezone = Timezone.parse(timezone);
		this.sku = sku;
		this.title = title;
		this.titleTranslations = titleTranslations;
		this.text = text;
		this.textTranslations = textTranslations;
		this.hash = hash;
	}

	/**
	 * Lookup order is the current language, then the entry under the empty suffix (the bare key),
	 * then defaultValue.
	 */
	private String localize(Map<String, String> translations, String defaultValue) {

		String localizedTag = LocaleHelper.getCurrentLanguage();

		String translation = translations.get(localizedTag);
		if (translation == null) {
			translation = translations.get("");
		}
		if (translation != null) {
			defaultValue = translation;
		}

		if (defaultValue != null) {
			DateFormat dateFormat = DateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault());
			// "%start" and "%end" are replaced with short date-time strings in the default locale.
			// They are formatted from the parsed dates, so the timezone mode affects the shown
			// times.
			defaultValue = defaultValue.replaceAll("%start", dateFormat.format(getStartDate())).replaceAll("%end", dateFormat.format(getEndDate()));
		}

		return defaultValue;
	}
	
    protected SimpleDateFormat createFormat() {
        SimpleDateFormat dateFormat;
        // A new format is built for each call, so no SimpleDateFormat instance is shared between
        // calls.
        dateFormat = new SimpleDateFormat(DATE_PATTERN);
        if (timezone == Timezone.UTC) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return dateFormat;
    }
	
	public Date getEndDate() {
		try {
			// An end string that does not match the pattern returns null. isValid rejects that
			// case.
			return createFormat().parse(end);
		} catch(ParseException ex) {
			return null;
		}
	}

	public String getEnd() {
		return end;
	}

	public String getHash() {
		return hash;
	}

	public String getSku() {
		return sku;
	}

	public Date getStartDate() {
		try {
			return createFormat().parse(start);
		} catch(ParseException ex) {
			return null;
		}
	}

	public String getStart() {
		return start;
	}

	public String getText(Context context) {
		return localize(textTranslations, text);
	}

	public String getTitle(Context context) {
		return localize(titleTranslations, title);
	}

	public boolean isActive() {
		Date now = new Date();
		// Compares against the device clock, and both bounds are exclusive.
		return now.after(getStartDate()) && now.before(getEndDate());
	}
	
	public boolean isValid() {
		
		if (getStartDate() == null || getEndDate() == null || timezone == null || getSku() == null) {
			return false;
		}
		
		// The hash is the MD5 of start, end, the lowercase timezone name and SKU joined by fixed
		// separator strings. Changing any field or its text form without its hash makes the
		// promotion invalid.
		return HashHelper.calculateMD5(start + "890asdjk" + end + "xaks09d" + timezone.name + "zxvcrpk9" + sku).equals(hash);
	}
}
