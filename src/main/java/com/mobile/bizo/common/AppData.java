/*
 * Describes one promoted app: banner, link type and target, package name and text, with
 * per-language variants. fromConfigDataManager turns each map from ConfigDataManager into an
 * AppData. It parses the type and splits keys that begin with a label into language maps, dropping
 * entries whose package is in the exception set. Getters look up the current language first, then
 * the key equal to the bare label, then the single default field.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Contains data describing application from external resources.
 * 
 */
public class AppData {
	public static enum Type {
		MARKET, WEBPAGE, INVALID
	}

	public static final String PACKAGE_LABEL = "package";
	public static final String TYPE_LABEL = "type";
	public static final String LINK_LABEL = "link";
	public static final String BANNER_LABEL = "banner";
	public static final String BANNER_FILEPATH_LABEL = "banner_filepath";
	public static final String TEXT_LABEL = "text";

	private int id;
	private String bannerUrl;
	private Type type;
	private String link;

	/**
	 * Downloaded banner file.
	 */
	private String bannerFilepath;

	/**
	 * Maps language code (like 'en', 'fr' etc.) to url to banner (for current
	 * language version).
	 */
	private Map<String, String> bannerUrlPerLanguage = new HashMap<String, String>();
	/**
	 * Maps language code (like 'en', 'fr' etc.) to path to banner (for current
	 * language version).
	 */
	private Map<String, String> bannerFilepathPerLanguage = new HashMap<String, String>();

	/**
	 * Package name, or null if not exists.
	 */
	private String packageName;

	/**
	 * Application name, or null if not exists.
	 */
	private String text;

	/**
	 * Per locale description of application.
	 */
	private Map<String, String> textPerLanguage = new HashMap<String, String>();

	/**
	 * Any key that begins with the prefix matches, and the prefix is cut off. Example: with prefix
	 * "text", key "textfr" maps to "fr" and key "text" maps to the empty key. Because
	 * "banner_filepath" begins with "banner", file-path keys also land in the banner URL map under
	 * keys starting "_filepath".
	 */
	public static Map<String, String> createLanguageMap(String prefixText, Map<String, String> map) {
		HashMap<String, String> result = new HashMap<String, String>();
		for(Map.Entry<String, String> entry : map.entrySet()) {
			if(entry.getKey().startsWith(prefixText)) {
				result.put(entry.getKey().substring(prefixText.length()), entry.getValue());
			}
		}
		return result;
	}
	
	public static List<AppData> fromConfigDataManager(ConfigDataManager configDataManager, Set<String> exceptions) {
		List<AppData> result = new ArrayList<AppData>();
		// The id grows only when an entry is accepted. Excluded or failed maps use no id, so ids
		// run 0, 1, 2… over the returned list.
		int i = 0;
		for (Map<String, String> map : configDataManager.fromSharedPreferences()) {
			try {
				String bannerUrl = map.get(BANNER_LABEL);
				String stringType = map.get(TYPE_LABEL);
				// A missing type makes toUpperCase throw, and an unknown name makes valueOf throw.
				// Either way the catch below skips the whole entry. Locale.US keeps the case
				// mapping independent of the device locale.
				Type type = Type.valueOf(stringType.toUpperCase(Locale.US));
				String link = map.get(LINK_LABEL);
				String defaultLanguageBannerPath = map.get(BANNER_FILEPATH_LABEL);
				String packageName = map.get(PACKAGE_LABEL);
				String text = map.get(TEXT_LABEL);

				AppData appData = new AppData(i, bannerUrl, type, link);
				appData.setDefaultBannerFile(defaultLanguageBannerPath);
				appData.setPackageName(packageName);
				appData.setDefaultText(text);

				appData.setBannerUrlPerLanguage(createLanguageMap(BANNER_LABEL, map));
				appData.setTextPerLanguage(createLanguageMap(TEXT_LABEL, map));
				appData.setBannerFilepathPerLanguage(createLanguageMap(BANNER_FILEPATH_LABEL, map));

				if(!exceptions.contains(packageName)) {
					result.add(appData);
					i++;
				}
			} catch (Throwable e) {
				Log.e("AppData", "Failed to create downloaded app data", e);
			}
		}

		return result;
	}

	public AppData(int id, String bannerUrl, Type type, String link) {
		this.id = id;
		this.bannerUrl = bannerUrl;
		this.type = type;
		this.link = link;
	}

	public AppData(int id) {
		this.id = id;
	}

	public Drawable getBannerDrawable(Context context) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Setting inScaled to false keeps the bitmap at the file's pixel size instead of scaling
		// it for the screen density.
		opts.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeFile(getBannerFile(), opts);
		Drawable bgDrawable = new BitmapDrawable(context.getResources(), bitmap);
		return bgDrawable;
	}

	public String getBannerFile() {
		return getLocalizedString(bannerFilepathPerLanguage, bannerFilepath);
	}

	public String getBannerUrl() {
		return getLocalizedString(bannerUrlPerLanguage, bannerUrl);
	}

	public int getId() {
		return id;
	}

	public String getLink() {
		return link;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getText(Context context) {
		return getLocalizedString(textPerLanguage, text);
	}

	public Type getType() {
		return type;
	}

	/**
	 * Only the default fields are checked; the per-language maps play no part in validity.
	 */
	public boolean isValid() {
		return (bannerUrl != null && type != null && type != Type.INVALID && link != null);
	}

	public void setBannerFilepathPerLanguage(Map<String, String> bannerFilepathPerLanguage) {
		this.bannerFilepathPerLanguage = bannerFilepathPerLanguage;
	}

	public void setBannerUrlPerLanguage(Map<String, String> bannerUrlPerLanguage) {
		this.bannerUrlPerLanguage = bannerUrlPerLanguage;
	}

	public void setDefaultBannerFile(String filepath) {
		this.bannerFilepath = filepath;
	}

	public void setDefaultText(String appName) {
		this.text = appName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setTextPerLanguage(Map<String, String> textPerLanguage) {
		this.textPerLanguage = textPerLanguage;
	}

	/**
	 * Example: with the language "fr", the value under "fr" is used. If there is none, the value
	 * stored under the key that equalled the bare label is used. If that is absent too, the given
	 * default is returned.
	 */
	private String getLocalizedString(Map<String, String> map, String defaultValue) {
		String obtained = map.get(LocaleHelper.getCurrentLanguage());
		if(obtained == null) {
			obtained = map.get("");
		}
		if(obtained != null) {
			return obtained;
		} else {
			return defaultValue;
		}
	}

}
