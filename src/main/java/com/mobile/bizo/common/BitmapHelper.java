/*
 * Decodes images into caller-supplied mutable bitmaps, reusing their memory rather than allocating
 * new bitmaps. Pixel budgets come from each bitmap's allocation bytes divided by 4, and
 * power-of-two sample sizes are derived from those budgets. The three-argument loader reads the
 * bounds first. Oversized images are decoded tile by tile into the scratch bitmap and drawn scaled
 * onto the target; if that is not needed or fails, the whole image is decoded into whichever
 * bitmap allows finer sampling. The stream obtainer is opened once per decoding pass, so each call
 * must return a fresh stream positioned at the image start.
 */
package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {
	
	/**
	 * Both reconfigure and inBitmap reuse need a mutable bitmap, so immutable input is rejected up
	 * front with IllegalArgumentException.
	 */
	protected static void checkBitmapMutable(Bitmap bitmap) {
		if(!bitmap.isMutable()) {
			throw new IllegalArgumentException("bitmap should be mutable");
		}
	}

	/**
	 * Returns bytes per pixel for the four listed configs; any other config, including a null one,
	 * yields -1.
	 */
	protected static int getBitmapPixelSize(Bitmap bitmap) {
		if(bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
			return 4;
		} else if(bitmap.getConfig() == Bitmap.Config.ARGB_4444) {
			return 2;
		} else if(bitmap.getConfig() == Bitmap.Config.RGB_565) {
			return 2;
		} else if(bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
			return 1;
		} else {
			return -1;
		}
	}
	
	public static int getMaxSizeSampleSize(int width, int height, long maxPixels) {
		return MaxSizeDownsampler.getMaxSizeSampleSize(width, height, maxPixels);
	}
	
	public static int getMinSizeSampleSize(int width, int height, long minPixels) {
		return MinSizeDownsampler.getMinSizeSampleSize(width, height, minPixels);
	}
	
	/**
	 * Maps source dimensions to a decode sample size, letting callers choose the sampling policy
	 * per image.
	 */
	public static interface Downsampler {
		public int getSampleSize(int width, int height);
	}
	
	/**
	 * Ignores the dimensions and always returns the size given at construction.
	 */
	public static class ConstantDownsampler implements Downsampler {
		public final int sampleSize;
		
		public ConstantDownsampler(int size) {
			sampleSize = size;
		}
		
		@Override
		public int getSampleSize(int width, int height) {
			return sampleSize;
		}
	}
	
	public static class MaxSizeDownsampler implements Downsampler {
		private long maxPixels;
		
		public MaxSizeDownsampler(long maxPixels) {
			this.maxPixels = maxPixels;
		}
		
		/**
		 * Util.log2 of the side ratio is rounded up and raised as a power of two, so the sampled
		 * image fits within maxPixels. Example: 4000x3000 with 1,000,000 gives ratio 12 and side
		 * ratio about 3.46; log2 rounded up is 2, so the sample is 4 and the result is 1000x750.
		 */
		public static int getMaxSizeSampleSize(int width, int height, long maxPixels) {
			double sqrtRatio = Math.sqrt((double)(1L * width * height) / maxPixels);
			double log2sqrtRatio = Util.log2(sqrtRatio);
			// Math.max keeps the sample at least 1 when the image is already under budget, where
			// the power would be fractional and truncate to 0.
			return Math.max(1, (int)Math.pow(2, Math.ceil(log2sqrtRatio)));
		}
		
		@Override
		public int getSampleSize(int width, int height) {
			return getMaxSizeSampleSize(width, height, maxPixels);
		}
	}
	
	public static class MinSizeDownsampler implements Downsampler {
		private long minPixels;
		
		public MinSizeDownsampler(long minPixels) {
			this.minPixels = minPixels;
		}
		
		/**
		 * Same as the max variant but rounds down, giving the coarsest power of two that keeps the
		 * sampled image at or above minPixels. For 4000x3000 and 1,000,000 the exponent is 1, so
		 * the sample is 2 and the result is 2000x1500.
		 */
		public static int getMinSizeSampleSize(int width, int height, long minPixels) {
			double sqrtRatio = Math.sqrt((double)(1L * width * height) / minPixels);
			double log2sqrtRatio = Util.log2(sqrtRatio);
			return Math.max(1, (int)Math.pow(2, Math.floor(log2sqrtRatio)));
		}
		
		@Override
		public int getSampleSize(int width, int height) {
			return getMinSizeSampleSize(width, height, minPixels);
		}
	}
	
	/**
	 * Called repeatedly by loadBitmap, once for bounds and once per later decode pass.
	 */
	public static interface BitmapStreamObtainer {
		public InputStream openBitmapInputStream() throws NotAvailableException, IOException;
	}
	
	/**
	 * Loads the image from imageUri into inBitmapToLoad, scaled down to fit its allocation.
	 * inBitmapIfLoadedBitmapTooBig is used as an intermediate decoding buffer.
	 * @param context
	 * @param imageUri
	 * @param inBitmapToLoad
	 * @param inBitmapIfLoadedBitmapTooBig
	 * @throws IOException
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void loadBitmap(final Context context, final Uri imageUri, Bitmap inBitmapToLoad, Bitmap inBitmapIfLoadedBitmapTooBig) throws IOException, IllegalArgumentException, RuntimeException {
		loadBitmap(new BitmapStreamObtainer() {
			
			@Override
			public InputStream openBitmapInputStream() throws FileNotFoundException {
				return context.getContentResolver().openInputStream(imageUri);
			}
		}, inBitmapToLoad, inBitmapIfLoadedBitmapTooBig);
		
	}
		
	/**
	 * Loads the image into inBitmapToLoad, scaled down to fit its allocation.
	 * inBitmapIfLoadedBitmapTooBig is used as an intermediate decoding buffer.
	 * @param streamObtainer
	 * @param inBitmapToLoad
	 * @param inBitmapIfLoadedBitmapTooBig
	 * @throws IOException
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void loadBitmap(BitmapStreamObtainer streamObtainer, Bitmap inBitmapToLoad, Bitmap inBitmapIfLoadedBitmapTooBig) throws IOException, IllegalArgumentException, RuntimeException {
		// getAllocationByteCount, reconfigure and inBitmap reuse with differing sizes all need API
		// 19.
		if(Build.VERSION.SDK_INT < 19) {
			throw new RuntimeException("Android 4.4+ required");
		}
		
		checkBitmapMutable(inBitmapToLoad);
		checkBitmapMutable(inBitmapIfLoadedBitmapTooBig);
		
		// Dividing by 4 counts how many ARGB_8888 pixels each allocation can hold, whatever the
		// bitmap's current config.
		int loadMaxPixels = inBitmapToLoad.getAllocationByteCount() / 4;
		int reloadMaxPixels = inBitmapIfLoadedBitmapTooBig.getAllocationByteCount() / 4;
		
		Options optionsOnlyFetchSize = new BitmapFactory.Options();
		optionsOnlyFetchSize.inSampleSize = 1;
	    optionsOnlyFetchSize.inJustDecodeBounds = true;
    	
    	// The bounds-only pass fills outWidth/outHeight without allocating pixels; BitmapFactory
    	// leaves them at -1 when the header cannot be decoded.
    	BitmapFactory.decodeStream(streamObtainer.openBitmapInputStream(), null, optionsOnlyFetchSize);
    	
    	if(optionsOnlyFetchSize.outHeight < 0 || optionsOnlyFetchSize.outWidth < 0) {
			throw new IOException("Could not decode bitmap bounds");
		}

		// The same Options object is switched to a real decode and reused by every later pass.
		optionsOnlyFetchSize.inJustDecodeBounds = false;
		optionsOnlyFetchSize.inMutable = true;

		Point loadedSizeNoSampling = new Point(optionsOnlyFetchSize.outWidth, optionsOnlyFetchSize.outHeight);

		if(loadedSizeNoSampling.x * loadedSizeNoSampling.y > loadMaxPixels) {
			// Too big to decode at once: decode region by region into inBitmapIfLoadedBitmapTooBig
			// and draw each region scaled into inBitmapToLoad
			int regionSampleSize = getMinSizeSampleSize(loadedSizeNoSampling.x, loadedSizeNoSampling.y, loadMaxPixels);
			optionsOnlyFetchSize.inSampleSize = regionSampleSize;
			// Example: 8000x6000 with loadMaxPixels 4,000,000 and reloadMaxPixels 1,000,000 gives
			// regionSampleSize 2 (4000x3000) and regionsPerSide 4. Each tile is 2000x1500 source
			// pixels, decoded to 1000x750, which fits the scratch bitmap.
			int regionsPerSide = getMaxSizeSampleSize(loadedSizeNoSampling.x / regionSampleSize, loadedSizeNoSampling.y / regionSampleSize, reloadMaxPixels);
			// Ceiling division makes the tiles cover the whole image; the Math.min clamps below
			// trim the last row and column.
			Point regionSize = new Point((loadedSizeNoSampling.x + regionsPerSide - 1) / regionsPerSide,
					(loadedSizeNoSampling.y + regionsPerSide - 1) / regionsPerSide);
			optionsOnlyFetchSize.inBitmap = inBitmapIfLoadedBitmapTooBig;

			// Scales area to exactly loadMaxPixels: for the 8000x6000 example the scale is about
			// 0.289, the target becomes 2309x1732, and the target tiles are 578x433.
			double scale = Math.sqrt(loadMaxPixels * 1.0f / (loadedSizeNoSampling.x * loadedSizeNoSampling.y));
			inBitmapToLoad.reconfigure((int)(loadedSizeNoSampling.x * scale), (int)(loadedSizeNoSampling.y * scale), Config.ARGB_8888);
			Point targetRegionSize = new Point((inBitmapToLoad.getWidth() + regionsPerSide - 1) / regionsPerSide,
					(inBitmapToLoad.getHeight() + regionsPerSide - 1) / regionsPerSide);

			Canvas canvas = new Canvas(inBitmapToLoad);
			// SRC mode clears reused pixels to transparent, including alpha, so stale content
			// cannot show where tiles leave gaps.
			canvas.drawColor(0, Mode.SRC);
			try {
				// Opens a second stream; the region decoder reads the image independently of the
				// bounds pass.
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(streamObtainer.openBitmapInputStream(), true);
				for(int i = 0; i < regionsPerSide; i++) {
					for(int j = 0; j < regionsPerSide; j++) {
						Rect region = new Rect(regionSize.x * i, regionSize.y * j,
								Math.min(loadedSizeNoSampling.x, regionSize.x * (i + 1)),
								Math.min(loadedSizeNoSampling.y, regionSize.y * (j + 1)));
						// Sizing the scratch bitmap to the sampled tile lets decodeRegion write
						// into it in place instead of allocating.
						inBitmapIfLoadedBitmapTooBig.reconfigure(region.width() / optionsOnlyFetchSize.inSampleSize,
								region.height() / optionsOnlyFetchSize.inSampleSize, inBitmapIfLoadedBitmapTooBig.getConfig());
						Bitmap decodedRegion = decoder.decodeRegion(region, optionsOnlyFetchSize);
						if(decodedRegion == null) {
							throw new IOException("Could not decode region");
						}
						// If the decoder allocated a new bitmap, inBitmap reuse failed, and
						// continuing would draw the wrong pixels; the throw sends control to the
						// whole-image fallback.
						if(decodedRegion != inBitmapIfLoadedBitmapTooBig) {
							throw new IOException("Region in-place decoding failed");
						}
						Rect target = new Rect(targetRegionSize.x * i, j * targetRegionSize.y,
								Math.min(inBitmapToLoad.getWidth(), targetRegionSize.x * (i + 1)),
								Math.min(inBitmapToLoad.getHeight(), targetRegionSize.y * (j + 1)));
						canvas.drawBitmap(inBitmapIfLoadedBitmapTooBig, null, target, null);
					}
				}
				return;
			} catch (Exception e) {
				// Any tiling failure falls through to whole-image decoding, which redraws or
				// overwrites inBitmapToLoad.
				Log.e("BitmapHelper", "Failed to decode by regions, decoding normally");
			} finally {
				// Detaches the canvas on success and failure so it no longer references
				// inBitmapToLoad.
				canvas.setBitmap(null);
			}
		}

		boolean useReloadBitmap = false;
		// A smaller sample from the scratch budget means more source detail. Decoding there and
		// downscaling beats decoding straight into the target with a coarser power-of-two sample.
		int normalSampleSize = getMaxSizeSampleSize(optionsOnlyFetchSize.outWidth, optionsOnlyFetchSize.outHeight, loadMaxPixels);
		int reloadSampleSize = getMaxSizeSampleSize(optionsOnlyFetchSize.outWidth, optionsOnlyFetchSize.outHeight, reloadMaxPixels);
		useReloadBitmap = reloadSampleSize < normalSampleSize;
		if(useReloadBitmap) {
			optionsOnlyFetchSize.inSampleSize = reloadSampleSize;
			optionsOnlyFetchSize.inBitmap = inBitmapIfLoadedBitmapTooBig;
		} else {
			optionsOnlyFetchSize.inSampleSize = normalSampleSize;
			optionsOnlyFetchSize.inBitmap = inBitmapToLoad;
		}
		
		IOException exception = null;
		
		try
    	{
			Bitmap loadedBitmap = BitmapFactory.decodeStream(streamObtainer.openBitmapInputStream(), null, optionsOnlyFetchSize);
			// A null result is recorded and skips the draw below, which uses loadedBitmap.
			if(loadedBitmap == null) {
				exception = new IOException("decodeStream returned null with inBitmap set");
			}
			
			if(useReloadBitmap && loadedBitmap != null) {
				// resize & move bitmap from inBitmapIfLoadedBitmapTooBig to inBitmapToLoad
				double scale = Math.min(Math.sqrt(loadMaxPixels * 1.0f / (optionsOnlyFetchSize.outWidth*optionsOnlyFetchSize.outHeight)), 1);
				
				// The scale is capped at 1, so a source under the target budget is copied at its
				// own size, never enlarged.
				int newWidth = (int)(optionsOnlyFetchSize.outWidth * scale);
				int newHeight = (int)(optionsOnlyFetchSize.outHeight * scale);
				
				inBitmapToLoad.reconfigure(newWidth, newHeight, Config.ARGB_8888);
				
				Canvas canvas = new Canvas(inBitmapToLoad);
				// Clears leftover pixels before the scaled copy fills the reconfigured target.
				canvas.drawColor(0, Mode.SRC);
				canvas.drawBitmap(loadedBitmap,null,new Rect(0, 0, inBitmapToLoad.getWidth(), inBitmapToLoad.getHeight()),null);
				canvas.setBitmap(null);
			}
    	} catch (IllegalArgumentException e) {
    		// A decode that cannot fit the inBitmap throws IllegalArgumentException; it is wrapped
    		// so callers see a single IOException type.
    		Log.e("test", "Could not decode to allocated bitmap", e);
    		exception = new IOException(e);
    	}
		
		// The failure is thrown only after the decode and draw steps have finished.
		if(exception != null) {
			throw exception;
		}
	}
	
	/**
	 * Single-bitmap variant: no scratch buffer or tiling, just one sampled decode straight into
	 * inBitmapToLoad.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void loadBitmap(BitmapStreamObtainer streamObtainer, Bitmap inBitmapToLoad) throws IOException, IllegalArgumentException, RuntimeException {
		if(Build.VERSION.SDK_INT < 19) {
			throw new RuntimeException("Android 4.4+ required");
		}
		
		// First we must confirm inBitmapToLoad is mutable
		checkBitmapMutable(inBitmapToLoad);
		
		// Then we must take allocation byte count
		int loadMaxPixels = inBitmapToLoad.getAllocationByteCount() / 4;
		
		Options optionsOnlyFetchSize = new BitmapFactory.Options();
		optionsOnlyFetchSize.inSampleSize = 1;
		optionsOnlyFetchSize.inJustDecodeBounds = true;
		
		BitmapFactory.decodeStream(streamObtainer.openBitmapInputStream(), null, optionsOnlyFetchSize);
		
		if(optionsOnlyFetchSize.outHeight < 0 || optionsOnlyFetchSize.outWidth < 0) {
			throw new IOException("Could not decode bitmap bounds");
		}

		optionsOnlyFetchSize.inJustDecodeBounds = false;
		optionsOnlyFetchSize.inMutable = true;
		
		Point loadedSizeNoSampling = new Point(optionsOnlyFetchSize.outWidth, optionsOnlyFetchSize.outHeight);
		
		// Example: 4000x3000 into a 4,000,000-byte allocation gives a 1,000,000-pixel budget,
		// sample 4, and a 1000x750 target.
		int minSampleSize = getMaxSizeSampleSize(loadedSizeNoSampling.x, loadedSizeNoSampling.y, loadMaxPixels);
		optionsOnlyFetchSize.inSampleSize = minSampleSize;
		
		// Reconfiguring to the sampled size before decoding matches the target to the decoder's
		// output dimensions.
		inBitmapToLoad.reconfigure(loadedSizeNoSampling.x / minSampleSize, loadedSizeNoSampling.y / minSampleSize, Config.ARGB_8888);
		
		optionsOnlyFetchSize.inBitmap = inBitmapToLoad;
		
		IOException exception = null;

		try
		{
			Bitmap loaded = BitmapFactory.decodeStream(streamObtainer.openBitmapInputStream(), null, optionsOnlyFetchSize);
			// A null result means reuse of inBitmap failed, so the contents of inBitmapToLoad
			// cannot be relied on.
			if(loaded == null) {
				exception = new IOException("decodeStream returned null with inBitmap set");
			}
		} catch (IllegalArgumentException e) {
			Log.e("test", "Could not decode to allocated bitmap", e);
			exception = new IOException(e);
		}

		if(exception != null) {
			throw exception;
		}
	}
	
}
