/*
 * Applies a custom typeface to a text view only when the device's default locale is listed,
 * matching either the bare language code or the language and country codes joined with no
 * separator, all compared in lower case.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class FontSelector {
	private Typeface typeface;
	private Set<String> languages;

	public FontSelector(Context context, String fontAsset, String[] languagesWithFont) {
		this(Typeface.createFromAsset(context.getAssets(), fontAsset), languagesWithFont);
	}

	public boolean apply(TextView view) {
		if (languages.contains(currentLanguage()) || languages.contains(currentLocaleKey())) {
			view.setTypeface(typeface);
			return true;
		} else {
			return false;
		}
	}

	protected String currentLanguage() {
		return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
	}

	protected String currentLocaleKey() {
		// For Portuguese in Brazil this gives "ptbr", so a listed "PTBR" matches after lowercasing
		// while "pt_BR" never does.
		return currentLanguage() + Locale.getDefault().getCountry().toLowerCase(Locale.US);
	}

	public FontSelector(Typeface typeface, String[] languagesWithFont) {
		this.typeface = typeface;
		languages = new HashSet<String>();
		for (String language : Arrays.asList(languagesWithFont)) {
			languages.add(language.toLowerCase(Locale.US));
		}
	}
}
