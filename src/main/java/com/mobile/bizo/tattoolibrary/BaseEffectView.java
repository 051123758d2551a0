package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a base bitmap fitted into the view. Subclasses draw over it in the base bitmap's
 * coordinates through getBaseCurrentMatrix().
 */
public class BaseEffectView extends View {
	protected static final String SUPER_STATE_KEY = "superState";

	private Bitmap baseBitmap;
	private final Matrix baseMatrix = new Matrix();
	/**
	 * The filter flag smooths the bitmap when the matrix scales it.
	 */
	protected final Paint basePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public BaseEffectView(Context context) {
		super(context);
	}

	public BaseEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseEffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param recycleOld recycles the bitmap shown so far
	 * @param refresh lays the bitmap out again and redraws
	 */
	public void setBaseBitmap(Bitmap bitmap, boolean recycleOld, boolean refresh) {
		Bitmap old = baseBitmap;
		baseBitmap = bitmap;
		// The same bitmap set again is not recycled, and neither is one already recycled.
		if (recycleOld && old != null && old != bitmap && !old.isRecycled()) {
			old.recycle();
		}
		if (refresh) {
			// Without refresh the old matrix stays, which fits only a bitmap of the same size.
			updateLayout();
		} else {
			invalidate();
		}
	}

	public Bitmap getBaseBitmap() {
		return baseBitmap;
	}

	/** Maps base bitmap coordinates to view coordinates. */
	public Matrix getBaseCurrentMatrix() {
		return baseMatrix;
	}

	/** The area of the view the base bitmap is fitted into, centred, keeping its shape; by default the fitted area itself. */
	protected RectF getInitialArea(int width, int height, Bitmap orgBitmap) {
		// Example: a 1000x500 bitmap in a 400x400 view gives scale 0.4 and the area
		// (0,100)-(400,300).
		float scale = Math.min((float) width / orgBitmap.getWidth(), (float) height / orgBitmap.getHeight());
		float w = orgBitmap.getWidth() * scale;
		float h = orgBitmap.getHeight() * scale;
		return new RectF((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f);
	}

	protected void updateLayout() {
		baseMatrix.reset();
		// Before the first layout the size is 0, so the matrix stays identity until onSizeChanged.
		if (baseBitmap != null && getWidth() > 0 && getHeight() > 0) {
			RectF area = getInitialArea(getWidth(), getHeight(), baseBitmap);
			// CENTER keeps the aspect ratio, so an area of another shape still shows the whole
			// bitmap.
			baseMatrix.setRectToRect(new RectF(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight()), area, Matrix.ScaleToFit.CENTER);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A bitmap recycled by another owner is skipped, because drawing it would throw.
		if (baseBitmap != null && !baseBitmap.isRecycled()) {
			canvas.drawBitmap(baseBitmap, baseMatrix, basePaint);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The bitmap is not saved; its owner sets it again after a recreate.
		bundle.putParcelable(SUPER_STATE_KEY, super.onSaveInstanceState());
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Unwraps the bundle written above; any other state goes to View unchanged.
		if (state instanceof Bundle) {
			super.onRestoreInstanceState(((Bundle) state).getParcelable(SUPER_STATE_KEY));
		} else {
			super.onRestoreInstanceState(state);
		}
	}
}
