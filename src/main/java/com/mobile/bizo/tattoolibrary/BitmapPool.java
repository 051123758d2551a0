/*
 * Pool of ARGB_8888 bitmaps, all of the width and height fixed at construction, allocated through
 * onAllocatePoolItem and optionally pre-filled.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

import com.mobile.bizo.common.AllRecyclableGenericPool;

public class BitmapPool extends AllRecyclableGenericPool<Bitmap> {
	
	protected int width, height;
	
	public BitmapPool(int width, int height) {
		this(width, height, 0);
	}
	
	public BitmapPool(int width, int height, int initialSize) {
		super(0);
		
		this.width = width;
		this.height = height;
		
		if(initialSize > 0) {
			batchAllocatePoolItems(initialSize);
		}
	}
	
	@Override
	protected Bitmap onAllocatePoolItem() {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Pixel memory of one pooled bitmap at 4 bytes per ARGB_8888 pixel; for example 100x50 gives
	 * 20000.
	 */
	public int getByteSize() {
		return width * height * 4;
	}
}
