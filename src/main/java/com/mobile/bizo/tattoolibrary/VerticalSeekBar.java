/*
 * Turns a horizontal SeekBar on its side. It swaps width and height when measuring and sizing,
 * rotates the canvas before the stock drawing, and maps the touch Y position to progress itself.
 * It keeps its own copy of the listener because the touch handling calls the listener directly.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar drawn and dragged bottom to top (the right drawer of the advanced editor).
 */
public class VerticalSeekBar extends SeekBar {
	private Drawable thumbDrawable;
	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setThumb(Drawable thumb) {
		thumbDrawable = thumb;
		super.setThumb(thumb);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	public Drawable getThumbDrawable() {
		return thumbDrawable;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passes the sizes swapped, so the base bar lays out its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base class measured with swapped specs, so its results are swapped back here.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotating 90° counter-clockwise and then shifting by the height puts the start of the
		// track at the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (listener != null) {
					listener.onStartTrackingTouch(this);
				}
			// There is no break after ACTION_DOWN, so a press also sets the progress from the
			// touch point.
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// The top of the view maps to max and the bottom to 0. With max 100 and height
				// 400, y = 100 gives 100 - 25 = 75. max(1, …) avoids dividing by zero before
				// layout.
				int progress = getMax() - (int) (getMax() * event.getY() / Math.max(1, getHeight()));
				progress = Math.max(0, Math.min(getMax(), progress));
				// setProgress tells the listener fromUser == false, so the drag is told as the user's
				// change here; the thumb is placed along the height, unanimated
				if (progress != getProgress()) {
					setProgress(progress);
					onSizeChanged(getWidth(), getHeight(), 0, 0);
					if (listener != null) {
						listener.onProgressChanged(this, progress, true);
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
		}
		return true;
	}
}
