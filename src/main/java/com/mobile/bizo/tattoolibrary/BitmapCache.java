package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

public class BitmapCache extends LruCache<Object, Bitmap> {

	public BitmapCache(int maxSize) {
		super(maxSize);
	}

	/**
	 * The bitmap being dropped is not recycled: grid cells may still draw it, so it is left to the
	 * garbage collector.
	 */
	@Override
	protected void entryRemoved(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
	}
	
	@SuppressLint("NewApi")
	@Override
	protected int sizeOf(Object key, Bitmap value) {
		// From KitKat onward, getAllocationByteCount is used. It counts the whole allocation,
		// which can be larger than getByteCount.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return value.getAllocationByteCount();
		} else {
			return value.getByteCount();
		}
	}

}
