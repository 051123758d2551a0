/*
 * Holds one ad button's data and resolves its display text and icon. Text lookup tries the current
 * language first, then the "" key, then the plain text value. The icon is decoded from
 * iconFilepath without density scaling. Subclasses can override getText and loadIcon to take both
 * from elsewhere.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.LocaleHelper;

import java.util.Map;

public class AppAdButtonItem {
    private int index;
    private AppData.Type type;
    private String link;
    private String icon;
    private String iconFilepath;
    private String packageName;
    private String text;
    private Map<String, String> texts;

    public AppAdButtonItem(int index, String icon, AppData.Type type, String link, String iconFilepath, String packageName, String text, Map<String, String> texts) {
        this.index = index;
        this.icon = icon;
        this.type = type;
        this.link = link;
        this.iconFilepath = iconFilepath;
        this.packageName = packageName;
        this.text = text;
        this.texts = texts;
    }

    /**
     * Example: with the current language "de" and texts {"de":"Hallo", "":"Hi"}, the result is
     * "Hallo". With language "fr" it is "Hi". If neither key exists, the fallback is returned. The
     * texts map must not be null.
     */
    private String getLocalizedText(Map<String, String> texts, String fallback) {
        String textValue = texts.get(LocaleHelper.getCurrentLanguage());

        if (textValue == null) {
            textValue = texts.get("");
        }

        if (textValue == null) {
            textValue = fallback;
        }

        return textValue;
    }

    protected BitmapFactory.Options createDecodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false the bitmap keeps its stored pixel size instead of being scaled to
        // the screen density.
        options.inScaled = false;
        return options;
    }

    public String getIconFilepath() {
        return iconFilepath;
    }

    public String getIcon() {
        return icon;
    }

    public int getIndex() {
        return index;
    }

    public String getLink() {
        return link;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The context is not used here; the parameter is there for the resource-based override.
     */
    public String getText(Context context) {
        return getLocalizedText(texts, text);
    }

    public AppData.Type getType() {
        return type;
    }

    public Bitmap loadIcon(Context context) {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(getIconFilepath(), createDecodeOptions());
    }
}
