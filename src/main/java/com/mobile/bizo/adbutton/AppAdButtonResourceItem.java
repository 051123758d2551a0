/*
 * An ad button whose icon and text come from Android resources rather than from downloaded data.
 * It passes null for the icon, the file path, the text and the texts to the parent. It overrides
 * loadIcon and getText, so the parent's lookups of those null fields are not used.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AppData;

public class AppAdButtonResourceItem extends AppAdButtonItem {
    private int resourceIconId;
    private Integer textResId;

    public AppAdButtonResourceItem(int index, AppData.Type type, String link,
                                   int resourceIconId, int textResId, String packageName) {
        super(index, null, type, link, null, packageName, null, null);
        this.resourceIconId = resourceIconId;
        // The int is autoboxed to Integer here and unboxed again by context.getString.
        this.textResId = textResId;
    }

    @Override
    public Bitmap loadIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(),
                resourceIconId, createDecodeOptions());
    }

    @Override
    public String getText(Context context) {
        return context.getString(textResId);
    }
}
