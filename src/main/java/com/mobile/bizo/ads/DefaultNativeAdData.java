/*
 * Native ad whose text, icon, optional image and optional description come from app resources
 * instead of downloaded files. Each getter resolves its resource id on every call and bypasses the
 * file and per-language lookups of NativeAdData.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Class representing data for default native ad.
 */
public class DefaultNativeAdData extends NativeAdData {
    private int textId;
    private int iconResId;
    private Integer imageResId;
    private Integer descriptionId;
    
    public DefaultNativeAdData(int uid, int textId, int iconResId, String packageName) {
        this(uid, textId, iconResId, packageName, null, null);
    }

    public DefaultNativeAdData(int uid, int textId, int iconResId, String packageName, Integer imageResId, Integer descriptionId) {
        // The empty strings make text and icon URL non-null, so isValidApp depends only on
        // packageName being non-null, and getLink builds the store link from it.
        super(uid, "", "", packageName, "");
        
        this.textId = textId;
        this.iconResId = iconResId;
        
        setImageResId(imageResId);
        setDescriptionId(descriptionId);
    }

    @Override
    public String getDescription(Context context) {
        // Without a description id the description is null.
        return descriptionId != null ? context.getString(descriptionId) : null;
    }

    @Override
    public Drawable getIconDrawable(Context context) {
        return context.getResources().getDrawable(iconResId);
    }

    @Override
    public Drawable getImageDrawable(Context context) {
        return imageResId != null ? context.getResources().getDrawable(imageResId) : null;
    }

    @Override
    public String getText(Context context) {
        return context.getString(textId);
    }

    public void setDescriptionId(Integer descriptionId) {
        this.descriptionId = descriptionId;
    }

    public void setImageResId(Integer imageResId) {
        this.imageResId = imageResId;
    }
}
