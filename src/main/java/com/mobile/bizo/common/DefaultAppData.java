package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * A built-in app entry whose banner is a drawable resource instead of a downloaded file.
 */
public class DefaultAppData extends AppData {
	protected final int bannerDrawableResId;

	public DefaultAppData(int id, String bannerUrl, Type type, String link, int bannerDrawableResId) {
		super(id, bannerUrl, type, link);
		this.bannerDrawableResId = bannerDrawableResId;
	}

	/**
	 * bannerUrl is passed up, but the drawable always comes from the resource id.
	 */
	@Override
	public Drawable getBannerDrawable(Context context) {
		return ContextCompat.getDrawable(context, bannerDrawableResId);
	}
}
