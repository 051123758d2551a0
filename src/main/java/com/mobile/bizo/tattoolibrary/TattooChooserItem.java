package com.mobile.bizo.tattoolibrary;

import android.graphics.drawable.Drawable;

/**
 * A row of TattooChooserAdapter: an icon and a name.
 */
public interface TattooChooserItem {
	Drawable getDrawable();

	CharSequence getName();
}
