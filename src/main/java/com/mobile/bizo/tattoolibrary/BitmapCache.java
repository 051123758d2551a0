package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import d.e.f_2;

public class BitmapCache extends f_2<Object, Bitmap> {

	public BitmapCache(int maxSize) {
		super(maxSize);
	}

	/**
	 * Recycles the bitmap being dropped, unless the same instance is put back under its key.
	 */
	@Override
	protected void c(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
		synchronized (this) {
			if(newValue != oldValue) {
				oldValue.recycle();
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected int p(Object key, Bitmap value) {
		// From KitKat onward, getAllocationByteCount is used. It counts the whole allocation,
		// which can be larger than getByteCount.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return value.getAllocationByteCount();
		} else {
			return value.getByteCount();
		}
	}

}
