package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail of a saved photo in the gallery grid. Without a thumbnail it shows a placeholder.
 */
public class GalleryImageView extends ImageView {

	public GalleryImageView(Context context) {
		super(context);
	}

	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The placeholder replaces any previous image, so a reused view never keeps the last photo
	 * when its new thumbnail is missing.
	 */
	public void setThumbBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			setImageBitmap(bitmap);
		} else {
			setImageResource(R.drawable.gallery_thumb_placeholder);
		}
	}
}
