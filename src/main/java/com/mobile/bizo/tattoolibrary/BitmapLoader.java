/*
 * Decodes images from content URIs, files, caller streams and app assets into Bitmaps, each in two
 * passes. A bounds-only decode reads the image size, sampleSizeProvider turns that size into a
 * subsampling factor, and a second decode produces the reduced bitmap. The public load methods
 * queue that work on one background thread, so requests run one at a time in submission order and
 * report back through LoadListener from that thread. Results go into a cache shared by all loads,
 * which is checked before any decoding, so an already cached key skips both passes.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads Bitmaps from URIs, files, streams and assets asynchronously. Loaded bitmaps are cached.
 */
public class BitmapLoader {

	/**
	 * Callbacks for one queued load; every method is called on the loader's worker thread, with
	 * the URI, file, asset path or stream id as the key.
	 */
	public interface LoadListener {
		void onLoaded(final Object key, final Bitmap loadedBitmap);

		void onError(final Object key, final Exception error);
		
		/**
		 * Checked when the task starts rather than when it is queued, so returning false lets a
		 * listener drop work that became stale while waiting; then neither onLoaded nor onError is
		 * called.
		 */
		boolean shouldLoad(final Object key);
	}

	/**
	 * Ignores the image size and always returns the same factor; setSampleSize installs it.
	 */
	private static class FixedSampleSize implements SampleSizeProvider {

		public final int sampleSize;

		public FixedSampleSize(int sampleSize) {
			this.sampleSize = sampleSize;
		}

		@Override
		public int getSampleSize(int imageWidth, int imageHeight) {
			return sampleSize;
		}
	}

	protected Context context;
	protected BitmapCache cache;
	/**
	 * Single worker thread, so queued decodes run one after another and a slow image delays every
	 * later request.
	 */
	protected ExecutorService executor;
	/**
	 * Must be non-null before any decode; the constructor installs a fixed factor of 1, which
	 * decodes at full resolution.
	 */
	protected SampleSizeProvider sampleSizeProvider;

	public BitmapLoader(Context context, int cacheSize) {
		this.context = context;
		this.cache = new BitmapCache(cacheSize);
		this.executor = Executors.newSingleThreadExecutor();
		setSampleSize(1);
	}

	/**
	 * Only drops cached bitmaps; tasks already queued still run and may refill the cache.
	 */
	public void clear() {
		cache.evictAll();
	}

	/**
	 * Looked up and cached under the URI itself; the key argument is not consulted.
	 */
	protected Bitmap decodeUri(final Uri uri, final Object key) throws IOException {
		Bitmap bmp = getFromCache(uri);
		if (bmp == null) {

			InputStream is;

			BitmapFactory.Options o = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decode returns no bitmap and only fills outWidth
			// and outHeight, which the sample size is computed from.
			o.inJustDecodeBounds = true;
			is = null;
			try {
				is = context.getContentResolver().openInputStream(uri);
				BitmapFactory.decodeStream(is, null, o);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
			// A sample size of 2 decodes a 4000x3000 image as 2000x1500, a quarter of the pixels.
			o.inSampleSize = sampleSizeProvider.getSampleSize(o.outWidth, o.outHeight);
			o.inJustDecodeBounds = false;
			try {
				is = context.getContentResolver().openInputStream(uri);
				bmp = BitmapFactory.decodeStream(is, null, o);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}

			// A null result from a failed decode is not cached (putInCache skips it).
			putInCache(uri, bmp);
		}

		return bmp;
	}

	protected Bitmap decodeFile(final File file, final Object key) throws IOException {
		// Cached under the File object, not the key argument.
		Bitmap bmp = getFromCache(file);
		if (bmp == null) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(file.getAbsolutePath(), o);
			o.inSampleSize = sampleSizeProvider.getSampleSize(o.outWidth, o.outHeight);
			o.inJustDecodeBounds = false;
			// BitmapFactory returns null rather than throwing when the file is missing or not an
			// image, and loadFileWithKey turns that into onError.
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), o);

			putInCache(file, bmp);
		}

		return bmp;
	}
	
	protected Bitmap decodeStream(final InputStream stream, final Object key, Object srcId) throws IOException {
		// Unlike the other decoders, the cache is keyed by the second argument; loadStreamWithKey
		// passes srcId there.
		Bitmap bmp = getFromCache(key);
		if (bmp == null) {
			
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			// Both passes read the same stream, so it is marked before the bounds pass and reset
			// before the pixel pass.
			InputStream in = new BufferedInputStream(stream);
			// The read limit lets the buffer grow to hold everything the bounds pass reads, so
			// reset still works for large images.
			in.mark(Integer.MAX_VALUE);
			BitmapFactory.decodeStream(in, null, o);
			o.inSampleSize = sampleSizeProvider.getSampleSize(o.outWidth, o.outHeight);
			o.inJustDecodeBounds = false;
			in.reset();
			bmp = BitmapFactory.decodeStream(in, null, o);

			putInCache(key, bmp);
		}
		return bmp;
	}
	
	protected Bitmap decodeAsset(final String assetPath, final Object key) throws IOException {
		Bitmap bmp = getFromCache(assetPath);
		if (bmp == null) {
			// Throws IOException when no asset exists at that path, which the load task reports
			// through onError.
			InputStream is = context.getAssets().open(assetPath);
			
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(is, null, o);
			o.inSampleSize = sampleSizeProvider.getSampleSize(o.outWidth, o.outHeight);
			o.inJustDecodeBounds = false;
			// The bounds pass has consumed the stream, so the asset is opened again.
			is.close();
			is = context.getAssets().open(assetPath);
			bmp = BitmapFactory.decodeStream(is, null, o);
			is.close();

			putInCache(assetPath, bmp);
		}
		return bmp;
	}
	
	public Bitmap getFromCache(final Object key) {
		return cache.get(key);
	}

	public void loadUri(final Uri uri, final LoadListener listener) {
		loadUriWithKey(uri, null, listener);
	}

	public void loadUriWithKey(final Uri uri, final Object key, final LoadListener listener) {
		// Only IOException is routed to onError; a decode that returns null still reaches onLoaded
		// with a null bitmap.
		executor.submit(new Runnable() {

			@Override
			public void run() {
				if (listener.shouldLoad(uri)) {
					try {
						Bitmap bmp = decodeUri(uri, key);
						listener.onLoaded(uri, bmp);
					} catch (IOException e) {
						listener.onError(uri, e);
					}
				}
			}

		});
	}

	public void loadFile(final File file, final LoadListener listener) {
		loadFileWithKey(file, null, listener);
	}

	public void loadFileWithKey(final File file, final Object key, final LoadListener listener) {
		executor.submit(new Runnable() {

			@Override
			public void run() {
				if (listener.shouldLoad(file)) {
					// Both stay null when decodeFile fails without throwing, so onError can
					// receive a null exception.
					Bitmap bmp = null;
					IOException exception = null;
					try {
						bmp = decodeFile(file, key);
					} catch (IOException e) {
						exception = e;
					}
					// Unlike the other loaders, a null bitmap is treated as a failure and sent to
					// onError.
					if (bmp != null) {
						listener.onLoaded(file, bmp);
					} else {
						listener.onError(file, exception);
					}
				}
			}

		});
	}
	
	/**
	 * srcId is the key passed to the listener and also the cache key.
	 */
	public void loadStream(final InputStream stream, final String srcId, final LoadListener listener) {
		loadStreamWithKey(stream, srcId, null, listener);
	}
	
	public void loadStreamWithKey(final InputStream stream, final String srcId, final Object key, final LoadListener listener) {
		executor.submit(new Runnable() {

			@Override
			public void run() {
				if (listener.shouldLoad(srcId)) {
					try {
						// srcId lands in decodeStream's key parameter and key in its srcId
						// parameter, so caching follows srcId.
						Bitmap bmp = decodeStream(stream, srcId, key);
						listener.onLoaded(srcId, bmp);
					} catch (IOException e) {
						listener.onError(srcId, e);
					}
				}
			}

		});
	}
	
	public void loadAsset(final String assetPath, final LoadListener listener) {
		loadAssetWithKey(assetPath, null, listener);
	}
	
	/**
	 * The key argument is handed on to decodeAsset, whose cache lookup uses assetPath.
	 */
	public void loadAssetWithKey(final String assetPath, final Object key, final LoadListener listener) {
		executor.submit(new Runnable() {

			@Override
			public void run() {
				if (listener.shouldLoad(assetPath)) {
					try {
						Bitmap bmp = decodeAsset(assetPath, key);
						listener.onLoaded(assetPath, bmp);
					} catch (IOException e) {
						listener.onError(assetPath, e);
					}
				}
			}

		});
	}

	protected void putInCache(final Object key, final Bitmap bitmap) {
		// LruCache refuses null values, so a failed decode is not cached.
		if (bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	public void setSampleSizeProvider(SampleSizeProvider sampleSizeProvider) {
		this.sampleSizeProvider = sampleSizeProvider;
	}

	/**
	 * Replaces any custom provider with a constant factor.
	 */
	public void setSampleSize(int sampleSize) {
		setSampleSizeProvider(new FixedSampleSize(sampleSize));
	}
	
	public void onBitmapLoaded(final Bitmap bitmap) {}

	/**
	 * Maps the full image size to a BitmapFactory inSampleSize; the platform treats values below 1
	 * as 1.
	 */
	public interface SampleSizeProvider {
		int getSampleSize(int imageWidth, int imageHeight);
	}

}
