/*
 * Holds one native ad parsed from the key-value maps that ConfigDataManager has stored.
 * fromConfigDataManager turns each map into an instance: the base values become defaults, and
 * createLanguageMap gathers the keys that extend a label with a suffix into per-language maps. The
 * getters for text, description, image file and image URL pick a value through getLocalizedString,
 * which tries the current language, then the empty suffix, then the default. An ad is valid when
 * it can link either to a store page by package name or to an external URL, and getLink prefers
 * the store page.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Class representing data for native ad. 
 */
public class NativeAdData {
    /**
     * Store link template; the package name fills in %s.
     */
    public static final String LINK_FORMAT = "market://details?id=%s";
    public static final String TEXT_LABEL = "text";
    public static final String PACKAGE_LABEL = "package";
    public static final String URL_LABEL = "url";
    public static final String ICON_LABEL = "icon";
    public static final String ICON_FILEPATH_LABEL = "icon_filepath";
    public static final String DESCRIPTION_LABEL = "description";
    public static final String IMAGE_LABEL = "image";
    public static final String IMAGE_FILEPATH_LABEL = "image_filepath";
    
    private int id;
    private String text;
    private String packageName;
    private String url;
    private String iconUrl;
    private String iconFilepath;
    private String imageFilepath;
    private String imageUrl;
    private String description;
    
    /**
     * Keyed by the suffix after the label. The bare label maps to the empty key, which
     * getLocalizedString uses as its second choice.
     */
    private Map<String, String> textPerLanguage = new HashMap<String, String>();
    private Map<String, String> descriptionPerLanguage = new HashMap<String, String>();
    private Map<String, String> imageUrlPerLanguage = new HashMap<String, String>();
    private Map<String, String> imageFilepathPerLanguage = new HashMap<String, String>();
    
    public NativeAdData(int id) {
        this.id = id;
    }
    
    public NativeAdData(int id, String text, String iconUrl, String packageName, String url) {
        this.id = id;
        this.text = text;
        this.iconUrl = iconUrl;
        this.packageName = packageName;
        this.url = url;
    }
    
    /**
     * Every key starting with labelPart is collected under the rest of the key. For example, with
     * labelPart "text", the keys "text" and "textde" give {"" → value of text, "de" → value of
     * textde}.
     */
    public static Map<String, String> createLanguageMap(String labelPart, Map<String, String> rawData) {
        Map<String, String> languageMap = new HashMap<String, String>();
        
        for (Map.Entry<String, String> entry : rawData.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(labelPart)) {
                String keySuffix = key.substring(labelPart.length());
                languageMap.put(keySuffix, entry.getValue());
            }
        }
        return languageMap;
    }
    
    /**
     * Ids are consecutive over the accepted ads only. A map that throws is logged and skipped, and
     * the remaining maps are still processed.
     */
    public static List<NativeAdData> fromConfigDataManager(ConfigDataManager dataManager, Set<String> filterPackages) {
        List<NativeAdData> result = new ArrayList<NativeAdData>();

        int currentId = 0;
        for(Map<String, String> map : dataManager.fromSharedPreferences()) {
            try {
                String text = map.get(TEXT_LABEL);
                String icon = map.get(ICON_LABEL);
                String packageName = map.get(PACKAGE_LABEL);
                String url = map.get(URL_LABEL);
    
                NativeAdData appData = new NativeAdData(currentId, text, icon, packageName, url);
                appData.setDefaultText(text);
                appData.setTextPerLanguage(createLanguageMap(TEXT_LABEL, map));
                appData.setIconFilepath(map.get(ICON_FILEPATH_LABEL));
                appData.setDefaultDescription(map.get(DESCRIPTION_LABEL));
                appData.setDescriptionPerLanguage(createLanguageMap(DESCRIPTION_LABEL, map));
                appData.setImageUrlPerLanguage(createLanguageMap(IMAGE_LABEL, map));
                appData.setDefaultImageFile(map.get(IMAGE_FILEPATH_LABEL));
                appData.setImageFilepathPerLanguage(createLanguageMap(IMAGE_FILEPATH_LABEL, map));
                // Rejects entries that are neither a store ad nor an external ad, and packages in
                // filterPackages.
                if(appData.isValid() && filterPackages.contains(packageName) == false) {
                    result.add(appData);
                    ++currentId;
                }
            }
            catch(Throwable t) {
                Log.e("NativeAdData", "Failed to create downloaded native ad data", t);
            }
        }
        return result;
    }

    public String getDescription(Context context) {
        return getLocalizedString(descriptionPerLanguage, description);
    }

    protected Drawable getDrawable(Context context, String link) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; // keep the decoded bitmap unscaled
        // BitmapFactory.decodeFile returns null when the file cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(link, options);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public Drawable getIconDrawable(Context context) {
        return getDrawable(context, getIconFile());
    }

    public String getIconFile() {
        return iconFilepath;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getId() {
        return id;
    }

    public Drawable getImageDrawable(Context context) {
        return getDrawable(context, getImageFile());
    }

    public String getImageFile() {
        return getLocalizedString(imageFilepathPerLanguage, imageFilepath);
    }

    public String getImageUrl() {
        return getLocalizedString(imageUrlPerLanguage, imageUrl);
    }

    public String getLink() {
        if(isValidApp()) return String.format(Locale.US, LINK_FORMAT, getPackageName());
        else if(isValidExternal()) return url;
        else return null;
    }

    protected String getLocalizedString(Map<String, String> map, String defaultValue) {
        // Lookup order is the current language's entry, then the empty-suffix entry, then
        // defaultValue, which may itself be null.
        String selectedText = map.get(LocaleHelper.getCurrentLanguage());
        if(selectedText == null) selectedText = map.get("");
        if(selectedText == null) selectedText = defaultValue;
        return selectedText;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getText(Context context) {
        return getLocalizedString(textPerLanguage, text);
    }

    public boolean isValid() {
        return isValidApp() || isValidExternal();
    }

    public boolean isValidApp() {
        // A store ad needs text, an icon URL and a package; the icon file path is not checked.
        return text != null && iconUrl != null && packageName != null;
    }

    public boolean isValidExternal() {
        // An external ad needs only text and a URL, so it may have no package.
        return text != null && url != null;
    }

    public void setDefaultDescription(String description) {
        this.description = description;
    }

    public void setDefaultImageFile(String imageFilepath) {
        this.imageFilepath = imageFilepath;
    }

    public void setDefaultText(String defaultText) {
        this.text = defaultText;
    }

    public void setDescriptionPerLanguage(Map<String, String> descriptionPerLanguage) {
        this.descriptionPerLanguage = descriptionPerLanguage;
    }
    
    public void setIconFilepath(String iconFilepath) {
        this.iconFilepath = iconFilepath;
    }

    public void setImageFilepathPerLanguage(Map<String, String> imageFilepathPerLanguage) {
        this.imageFilepathPerLanguage = imageFilepathPerLanguage;
    }
    
    public void setImageUrlPerLanguage(Map<String, String> imageUrlPerLanguage) {
        this.imageUrlPerLanguage = imageUrlPerLanguage;
    }
    
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTextPerLanguage(Map<String, String> textPerLanguage) {
        this.textPerLanguage = textPerLanguage;
    }
}
