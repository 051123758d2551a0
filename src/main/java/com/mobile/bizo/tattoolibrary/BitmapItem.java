/*
 * Holds a named bitmap in final fields; the two-argument constructor marks it as not from a
 * resource with id 0, the three-argument one marks fromResource true with the given id.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

public class BitmapItem {
	public final String name;
	public final Bitmap bitmap;
	public final boolean fromResource;
	public final int resourceId;

	public BitmapItem(String name, Bitmap bitmap) {
		this(name, bitmap, false, 0);
	}

	public BitmapItem(String name, Bitmap bitmap, int resourceId) {
		this(name, bitmap, true, resourceId);
	}

	private BitmapItem(String name, Bitmap bitmap, boolean fromResource, int resourceId) {
		this.name = name;
		this.bitmap = bitmap;
		this.fromResource = fromResource;
		this.resourceId = resourceId;
	}
}
