/*
 * Category model for tattoo items, built either from an image path and a map of localized names or
 * from title and icon resource ids. Its title and picture are resolved on request with fallbacks:
 * loadBitmap tries the file, then the icon resource, then a fallback resource, and
 * getLocalizedTitle tries the current language, the empty-string key, then the title resource.
 * Items, lock state, subtitle and display order are plain mutable state.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TattooCategory {
	private int order;
	private String id;
	private Integer titleResId;
	private Map<String, String> localizedNames = new HashMap<>();
	private String subtitle;
	private String imagePath;
	private Integer iconResId;
	private int fallbackImageResId;
	private List<TattooItem> items;
	private boolean locked;

	/**
	 * Appends in argument order to the list created in the constructor; getItems returns that same
	 * list.
	 */
	public void addItems(TattooItem ...items) {
		for(TattooItem item : items) {
			this.items.add(item);
		}
	}

	public Bitmap loadBitmap(Context context) {
		Bitmap result = BitmapFactory.decodeFile(this.imagePath);
		// Each step runs only if the one before produced no bitmap, so a readable file wins over
		// both resources.
		if(result == null && iconResId != null) {
			result = BitmapFactory.decodeResource(context.getResources(), iconResId);
		}

		if(result == null) {
			// fallbackImageResId is 0 until setFallbackImageResId is called.
			result = BitmapFactory.decodeResource(context.getResources(), fallbackImageResId);
		}

		return result;
	}

	public TattooCategory(String id, String imagePath, Map<String, String> localizedNames) {
		this(id, null, null, imagePath, localizedNames);
	}
	public TattooCategory(String id, int titleResId, int iconResId) {
		this(id, titleResId, iconResId, null, new HashMap<String, String>());
	}

	private TattooCategory(String id, Integer titleResId, Integer iconResId, String imagePath,
						   Map<String, String> localizedNames) {
		super();
		this.id = id;
		this.titleResId = titleResId;
		this.iconResId = iconResId;
		this.imagePath = imagePath;
		this.localizedNames = localizedNames;
		this.items = new ArrayList<>();
		this.locked = false;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Unboxes the Integer, so for categories built from an image path, where it is null, this
	 * throws NullPointerException; getIconResId behaves the same.
	 */
	public int getTitleResId() {
		return titleResId;
	}

	public Map<String, String> getLocalizedNames() {
		return localizedNames;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getLocalizedTitle(Context context) {
		String result = null;

		if(localizedNames != null) {
			result = localizedNames.get(LocaleHelper.getCurrentLanguage());

			if (result == null) {
				// Falls back to the entry under the empty-string key; the result stays null when
				// neither key nor titleResId gives a name.
				result = localizedNames.get("");
			}
		}

		if(result == null && titleResId != null) {
			result = context.getString(titleResId);
		}
		return result;
	}

	public String getId() {
		return id;
	}

	public int getOrder() {
		return order;
	}

	public int getIconResId() {
		return iconResId;
	}

	public List<TattooItem> getItems() {
		return items;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setFallbackImageResId(int fallbackImageResId) {
		this.fallbackImageResId = fallbackImageResId;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setLocalizedNames(Map<String, String> localizedNames) {
		this.localizedNames = localizedNames;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
