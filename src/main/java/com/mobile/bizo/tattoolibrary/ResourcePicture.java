/*
 * A Tattoo whose image comes from an Android resource id, decoded into a Bitmap or opened as a raw
 * stream.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.InputStream;

public class ResourcePicture extends Tattoo {
	private int resourceId;
	
	public ResourcePicture(int resourceId, String name, boolean empty, int category, boolean enabled, boolean locked) {
		super(name, empty, category, enabled, locked);
		this.resourceId = resourceId;
	}
	
	public int getResourceId() {
		return resourceId;
	}
	
	@Override
	public Bitmap loadBitmap(Context context) {
		return decodeResource(context, resourceId);
	}
	
	@Override
	public InputStream openStream(Context context) {
		// Returns null instead of throwing when the resource id is not found, after logging the
		// error. Callers must check for null and close the stream.
		InputStream stream = null;
		try {
			stream = context.getResources().openRawResource(resourceId);
		} catch (Resources.NotFoundException e) {
			Log.e("ResourcePicture", "Error while opening resource", e);
		}
		return stream;
	}

}
