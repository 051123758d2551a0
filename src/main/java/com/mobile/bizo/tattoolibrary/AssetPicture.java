/*
 * A picture whose image lives in the app's assets, either decoded through the shared cached path
 * or opened as a raw stream.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetPicture extends Tattoo {

	private AssetManager assets;
	private String assetPath;

	public AssetPicture(AssetManager assets, String assetPath, String name, boolean animated, int animators,
			boolean lowMemoryMode, boolean lowMemoryMotion) {
		super(name, animated, animators, lowMemoryMode, lowMemoryMotion);
		this.assets = assets;
		this.assetPath = assetPath;
		// The asset path doubles as the key, matching the cache key that decodeAsset stores the
		// bitmap under.
		setKey(assetPath);
	}

	public String getAssetPath() {
		return assetPath;
	}

	@Override
	public Bitmap loadBitmap(Context context) {
		return decodeAsset(context, assetPath);
	}

	@Override
	public InputStream openStream(Context context) {
		InputStream is = null;
		// On IOException the error is logged and null is returned; a non-null stream is not closed
		// here, so the caller must close it.
		try {
			is = assets.open(assetPath);
		} catch (IOException e) {
			Log.e("AssetPicture", "Error while opening asset", e);
		}
		return is;
	}
}
