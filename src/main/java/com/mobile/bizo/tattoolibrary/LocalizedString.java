/*
 * Holds a text either as a map from language code to translation or as an Android string resource
 * id. resolve tries the translation for the current LocaleHelper language, then the entry stored
 * under the empty key, then the resource, and returns null if none of these applies.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.LocaleHelper;

import java.util.HashMap;
import java.util.Map;

public class LocalizedString {
	private String key;
	private Map<String, String> translations = new HashMap<String, String>();
	private Integer resId;
	
	/**
	 * An instance built from a resource starts with an empty modifiable map, so entries added
	 * later through setTranslations or getTranslations take precedence over the resource.
	 */
	public LocalizedString(String key, Integer resId) {
		this(key, resId, new HashMap<String, String>());
	}
	
	public Integer getResId() {
		return resId;
	}
	
	public LocalizedString(String key, Map<String, String> translations) {
		this(key, null, translations);
	}
	
	public Map<String, String> getTranslations() {
		return translations;
	}
	
	private LocalizedString(String key, Integer resId, Map<String, String> translations) {
		this.key = key;
		this.resId = resId;
		this.translations = translations;
	}
	
	public String resolve(Context context) {
		String result = null;
		// A null map, set through setTranslations, skips straight to the resource id.
		if(translations != null) {
			result = translations.get(LocaleHelper.getCurrentLanguage());
			if(result == null) {
				result = translations.get("");
			}
		}
		if(result == null && resId != null) {
			result = context.getString(resId);
		}
		return result;
	}

	public String getKey()
	{
		return key;
	}

	public void setTranslations(Map<String, String> translations)
	{
		this.translations = translations;
	}
}
