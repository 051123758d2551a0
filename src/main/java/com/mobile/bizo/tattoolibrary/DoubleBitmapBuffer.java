/*
 * Keeps two ARGB_8888 bitmaps as a BitmapOverlay's original and scaled slots and reuses them as
 * alternating work buffers, resizing them in place with reconfigure instead of allocating new
 * ones. recycle does nothing, so both bitmaps live as long as this object.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.graphics.Bitmap;

public class DoubleBitmapBuffer extends BitmapOverlay {
	public DoubleBitmapBuffer(int width, int height) {
		super(createArgbBitmap(width, height));
	}
	
	protected static Bitmap createArgbBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	@Override
	protected Bitmap createScaled(Bitmap original, int width, int height) {
		return createArgbBitmap(width, height);
	}
	
	@Override
	public void recycle() {
		// intentionally left empty
	}
	
	@TargetApi(19)
	@Override
	public Bitmap findOther(int width, int height, Bitmap bitmap) {
		Bitmap result = getScaled();
		if(bitmap == result) {
			result = getOriginal();
		}
		
		if(result.getWidth() != width || result.getHeight() != height) {
			// reconfigure only change the allocated memory, image data become undefined (random)
			result.reconfigure(width, height, result.getConfig());
		}
		
		return result;
	}
	
	@TargetApi(19)
	public void swapBuffers() {
		// Gives the scaled bitmap the original's size with width and height exchanged, so 400x300
		// becomes 300x400, and the new size must fit the existing allocation.
		getScaled().reconfigure(getOriginal().getHeight(), getOriginal().getWidth(), getOriginal().getConfig());
	}
}
