/*
 * Base for items that load a bitmap, sharing one static cache and one pixel limit across all
 * instances. decodeBitmap does the work for asset, file and resource sources. It tries the cache,
 * reads only the image bounds, picks a power-of-two sample size so the result stays within
 * maxPixels, decodes for real and caches the result. The source object itself serves as the cache
 * key.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import androidx.collection.LruCache;

public abstract class TattooItem {
	protected static BitmapCache cache;
	/**
	 * 36 * 1024 = 36864 pixels, roughly 192 x 192.
	 */
	protected static int defaultMaxPixels = 36 * 1024;
	protected static int maxPixels = defaultMaxPixels;
	
	protected String key;
	
	public static void setCache(BitmapCache cache) {
		TattooItem.cache = cache;
	}
	
	public static void setMaxPixels(int maxPixels) {
		TattooItem.maxPixels = maxPixels;
	}
	
	public abstract boolean isFree();
	public abstract Bitmap loadBitmap(Context context);
	
	public String getKey() {
		return key;
	}
	
	protected int getMaxPixels() {
		return maxPixels;
	}
	
	public interface Decoder {
		Bitmap decode(Context context, Object source, BitmapFactory.Options options) throws IOException;
	}

	protected final Bitmap decodeBitmap(Context context, Object key, Decoder decoder) {
		Bitmap bitmap = getCached(key);
		// A recycled cached bitmap counts as a miss and is decoded again.
		if(bitmap == null || bitmap.isRecycled()) {
			bitmap = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				
				// With inJustDecodeBounds set, this pass fills only outWidth and outHeight for
				// computeSampleSize.
				decoder.decode(context, key, options);
				options.inJustDecodeBounds = false;
				
				computeSampleSize(options);
				
				bitmap = decoder.decode(context, key, options);
				
				// If no cache is set or the decode returns null, the cache is left untouched; an
				// IOException is logged and null is returned.
				if(cache != null && bitmap != null) {
					cache.put(key, bitmap);
				}
			} catch(IOException e) {
				Log.e("Thumbnail", "Error while decoding thumbnail", e);
			}
		}
		return bitmap;
	}

	protected final Bitmap decodeAsset(final Context context, String assetPath) {
		return decodeBitmap(context, assetPath, new Decoder() {
			@Override
			public Bitmap decode(Context context, Object key, Options options) throws IOException {
				InputStream in = context.getAssets().open((String) key);
				try {
					return BitmapFactory.decodeStream(in, null, options);
				} finally {
					// The stream is closed even when decoding throws.
					in.close();
				}
			}
		});
	}

	protected final Bitmap getCached(Object key) {
		LruCache<Object, Bitmap> cache = TattooItem.cache;
		return cache != null ? cache.get(key) : null;
	}

	protected final Bitmap decodeFile(final Context context, File file) {
		return decodeBitmap(context, file, new Decoder() {
			@Override
			public Bitmap decode(Context context, Object key, Options options) throws IOException {
				return BitmapFactory.decodeFile(((File) key).getAbsolutePath(), options);
			}
		});
	}

	protected final Bitmap decodeResource(final Context context, int resourceId) {
		return decodeBitmap(context, resourceId, new Decoder() {
			@Override
			public Bitmap decode(Context context, Object key, Options options) throws IOException {
				return BitmapFactory.decodeResource(context.getResources(), ((Integer) key), options);
			}
		});
	}

	protected double log2(double x) {
		return Math.log(x) / Math.log(2.0);
	}

	public void setKey(String key) {
		this.key = key;
	}

	protected void computeSampleSize(BitmapFactory.Options options) {
		// When neither dimension is positive, the options keep their defaults.
		if (options.outWidth > 0 || options.outHeight > 0) {
			int actualSize = 	options.outWidth * options.outHeight;
			int wantedSize = 	getMaxPixels();
			double ratio = 		((float) actualSize / wantedSize);
			// The sample size is 2^ceil(log2(sqrt(actual/wanted))). For example, 1000x1000 against
			// 36864 gives a ratio of 27.1, sqrt 5.21, ceiled 3 and size 8, decoding to 125x125.
			// Images under the limit give a value below 1, which is raised to 1.
			double ceiled = 	Math.ceil(log2(Math.sqrt(ratio)));
			double sizeRate = 	Math.pow(2, ceiled);
			int size = (int) sizeRate;
			// Turns off density scaling, so only inSampleSize shrinks the image.
			options.inScaled = false;
			options.inSampleSize = Math.max(1, size);
		}
	}

}
