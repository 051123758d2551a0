/*
 * An image view that, once it has a drawable, takes its height from the available width and the
 * drawable's aspect ratio, stretched by a factor of 1.2.
 */
package com.mobile.bizo.moreapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

class StrechableImageView extends ImageView {

	private Drawable drawable;

	public StrechableImageView(Context context) {
		super(context);
	}

	public StrechableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StrechableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (this.drawable != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Ignores the height spec: a width of 500 and a 200x100 drawable give 1.2 times 500
			// times 100/200, which is 300.
			int height = (int) (1.2f * (float) width
					* (float) this.drawable.getIntrinsicHeight() / (float) this.drawable
					.getIntrinsicWidth());

			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Kept so onMeasure can read the intrinsic size; null brings back the default measuring.
		this.drawable = drawable;
		super.setImageDrawable(drawable);
	}
}
