/*
 * Holds an original bitmap plus a second working bitmap, which starts as a mutable same-size copy,
 * and hands out whichever of the two matches a requested size.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

public class BitmapOverlay {

	private Bitmap original;
	private Bitmap scaled;
	
	public BitmapOverlay(Bitmap bitmap) {
		this.original = bitmap;
		this.scaled = createScaled(bitmap, bitmap.getWidth(), bitmap.getHeight());
	}
	
	protected Bitmap createScaled(Bitmap bitmap, int width, int height) {
		if(width == bitmap.getWidth() && height == bitmap.getHeight()) {
			// A null config falls back to ARGB_8888 so the copy always gets a format; any other
			// size is scaled without filtering.
			Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
			return bitmap.copy(config, true);
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, false);
	}
	
	public Bitmap getOriginal() {
		return original;
	}

	public Bitmap getScaled() {
		return scaled;
	}
	
	public Bitmap findOther(int width, int height, Bitmap bitmap) {
		// The original is tried first, and the passed bitmap is excluded, so passing one of the
		// pair yields the other if its size matches. Call only before recycle, which clears both
		// fields.
		if(width == original.getWidth() && height == original.getHeight() && original != bitmap) {
			return original;
		} else if(width == scaled.getWidth() && height == scaled.getHeight() && scaled != bitmap) {
			return scaled;
		} else {
			return null;
		}
	}
	
	public void recycle() {
		if(original != null) {
			original.recycle();
			original = null;
		}
		if(scaled != null) {
			scaled.recycle();
			scaled = null;
		}
	}
}
