/*
 * Decodes images into bitmaps supplied by the caller instead of allocating new ones. Each decode
 * passes the caller's reuse object and the preload bitmap held since construction to
 * BitmapHelper.loadBitmap. URI and asset sources are each wrapped as a stream obtainer, and files
 * are routed through their file URI. Raw input streams are rejected with a RuntimeException, and
 * results are not cached.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.NotAvailableException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapPoolAsyncLoader extends BitmapLoader {
	protected Bitmap bitmap;
	
	public BitmapPoolAsyncLoader(Context context, Bitmap preload) {
		super(context, 1);
		bitmap = preload;
	}

	@Override
	protected Bitmap decodeUri(final Uri uri, Object bitmap) throws IOException {
		return loadBitmap(new BitmapHelper.BitmapStreamObtainer() {
			@Override
			public InputStream openBitmapInputStream() throws NotAvailableException, IOException {
				return context.getContentResolver().openInputStream(uri);
			}
		}, bitmap);
	}

	@Override
	protected Bitmap decodeFile(File file, Object bitmap) throws IOException {
		return decodeUri(Uri.fromFile(file), bitmap);
	}

	@Override
	protected Bitmap decodeStream(InputStream input, Object reuse, Object context) throws IOException {
		throw new RuntimeException("BitmapPoolAsyncLoader does not support getBitmap from InputStream");
	}

	@Override
	protected Bitmap decodeAsset(final String assetPath, Object bitmap) throws IOException {
		return loadBitmap(new BitmapHelper.BitmapStreamObtainer() {
			@Override
			public InputStream openBitmapInputStream() throws NotAvailableException, IOException {
				return context.getAssets().open(assetPath);
			}
		}, bitmap);
	}

	protected Bitmap loadBitmap(BitmapHelper.BitmapStreamObtainer bitmapStreamObtainer, Object bitmap) throws IOException {
		// The reuse object must be a Bitmap; any other type throws ClassCastException before the
		// try block. On success that same bitmap is returned, filled in place.
		Bitmap asyncBitmap = (Bitmap) bitmap;
		try {
			BitmapHelper.loadBitmap(bitmapStreamObtainer, asyncBitmap, this.bitmap);
			return asyncBitmap;
		} catch (Exception e) {
			// Every failure, including runtime exceptions from BitmapHelper, is rethrown as
			// IOException with the cause attached.
			throw new IOException("BitmapPoolAsyncLoader.getBitmap has failed", e);
		}
	}

	@Override
	protected void putInCache(Object key, Bitmap bitmap) {
	}
}
