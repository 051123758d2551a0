/*
 * Pans and zooms this layout's children through a single Matrix that maps content coordinates to
 * screen coordinates. Touch events feed a ScaleGestureDetector and a GestureDetector, whose
 * listeners change the matrix directly. Animated moves are advanced inside dispatchDraw: Zoomer
 * drives zooms, and Scroller drives snap-backs and flings. FrameTicker keeps posting invalidations
 * so those animations keep stepping. Children are not drawn through a canvas transform; on each
 * draw their translation and scale are set from the matrix. When a gesture ends, keepInBounds and
 * returnToZoomBoundaries pull the center view back into place. Subclasses receive taps and long
 * presses in content coordinates.
 */
package com.nornera.android.core.resources.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.nornera.android.core.resources.ui.interfaces.Centralizable;
import com.nornera.android.core.resources.ui.interfaces.InteractiveChildInterface;
import com.nornera.android.core.resources.ui.interfaces.Scalable;
import com.nornera.android.core.resources.ui.util.Zoomer;
import com.nornera.android.core.util.TimeUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * View that allows scroll and zoom effects.
 * 
 */
public abstract class InteractiveView extends FrameLayout implements Scalable
{
	private boolean boundsEnabled;
	/**
	 * Set by each drag step and cleared on ACTION_UP, so only a release that follows dragging
	 * triggers a snap-back.
	 */
	private boolean scrolled;

	private View centerView;
	private GestureDetector gestureDetector;
	/**
	 * Content-to-screen transform; every pan, zoom, centering and animation step edits this one
	 * matrix.
	 */
	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	private Zoomer zoomer;
	private Scroller scroller;
	private float minScale;
	/**
	 * Pinch gestures are refused below this scale; minScale, which lies 0.2 higher, is where
	 * returnToZoomBoundaries pulls the scale back to.
	 */
	private float scaleThreshold;

	/**
	 * Last pinch focus, reused as the zoom center when returnToZoomBoundaries animates back into
	 * range.
	 */
	private float focusX;
	private float focusY;
	private boolean scaleEnabled;
	private long lastInvalidateTime;

	private FrameTicker frameTicker;

	private boolean flingEnabled;
    /**
     * True from onFling until FrameTicker's final tick or the next onDown; it stops ACTION_UP from
     * snapping back in the middle of a fling.
     */
    private boolean flinging;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	public InteractiveView(Context context)
	{
		super(context);
		init2(context);
	}

	public InteractiveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init2(context);
	}

	public InteractiveView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init2(context);
	}

	/**
	 * Maps the center view's rectangle (0,0,w,h) to the screen and, if it has drifted, scrolls it
	 * back so each axis is either centered or pinned at the margin. Example: in a view 1080 wide
	 * with minX 10 and maxX 1070, content at left 200 and right 600 has a half-width of 200. The
	 * right edge is 600, which is less than both 1070 and 540+200=740, so dx = 740-600 = 140, and
	 * the content moves to the centered span 340 to 740.
	 */
	private void keepInBounds()
	{
		if (centerView != null && boundsEnabled)
		{
			float[] result = new float[] { 0, 0, centerView.getMeasuredWidth(),
					centerView.getMeasuredHeight() };
			matrix.mapPoints(result);

			// width and height here are half extents, because they are compared against the view's
			// center.
			float width = (result[2] - result[0]) / 2f;
			float height = (result[3] - result[1]) / 2f;

			float centerX = getWidth() / 2f;
			float centerY = getHeight() / 2f;

			float dx = 0f;
			float dy = 0f;

			if (result[0] > minX && (result[0] > centerX - width))
			{
				dx = Math.max(minX, (centerX - width)) - result[0];

			}
			else if (result[2] < maxX && (result[2] < centerX + width))
			{
				dx = Math.min(maxX, (centerX + width)) - result[2];
			}

			if (result[1] > minY && (result[1] > centerY - height))
			{
				dy = Math.max(minY, (centerY - height)) - result[1];
			}
			else if (result[3] < maxY && (result[3] < centerY + height))
			{
				dy = Math.min(maxY, (centerY + height)) - result[3];
			}

			if (dx != 0f || dy != 0f)
			{
				// The scroll starts from the content origin's screen position, which matches
				// translateTo in dispatchDraw, because the rectangle began at content point (0,0).
				scroller.startScroll((int) result[0], (int) result[1], Math.round(dx), Math.round(dy));
				frameTicker.scheduleFrame(scroller.getDuration());
			}

		}
	}

	private void init2(Context context)
	{
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		gestureDetector = new GestureDetector(context, new GestureListener());
		matrix = new Matrix();
		matrix.reset();
		zoomer = new Zoomer(this);
		scroller = new Scroller(getContext());
		frameTicker = new FrameTicker();
		boundsEnabled = true;
		setClipChildren(false);
		flingEnabled = true;
		scaleEnabled = true;
	}

	// ==========================================================================
	// Private methods
	// ==========================================================================
	private void updateScaleBoundaries(View view)
	{
		// The view is cast unconditionally, so any view passed to setCenterView must implement
		// Centralizable.
		if (((Centralizable) view).isToChangeScaleBoundaries())
		{
			float fitScale = computeFitScale(view);

			// Example: a fit scale of 0.5 gives minScale 0.45 and scaleThreshold 0.25. postScale
			// multiplies the current scale, so a scale of 0.2 becomes 0.2*0.45 = 0.09 rather than
			// being set to 0.45.
			minScale = fitScale - 0.05f;
			scaleThreshold = fitScale - 0.25f;
			if (getTotalScaled() < scaleThreshold)
				matrix.postScale(minScale, minScale);
		}
	}

	/**
	 * Converts screen points in place to content coordinates with the inverted matrix. Example: at
	 * scale 2 with translation (100,50), the touch (300,250) maps to (100,100).
	 */
	private void mapToContent(float[] result)
	{
		Matrix mat = new Matrix();
		matrix.invert(mat);
		mat.mapPoints(result);
	}

	private boolean isScaleInRange(final float scale)
	{
		// The lower bound is strict and starts at 0 until a center view sets scaleThreshold; the
		// large upper literal is the same cap used by returnToZoomBoundaries and zoomFadeIn.
		return scale > scaleThreshold && 2147483647f > scale;
	}

	/**
	 * Fills result with width, height, x and y, in that order. Non-Centralizable views get their
	 * measured size, a position of 0,0 and false.
	 */
	private boolean measureView(View view, float[] result)
	{
		boolean isToFitOnScreen = false;
		float x = 0f;
		float y = 0f;

		view.requestLayout();
		float width;
		float height;
		if (view instanceof Centralizable)
		{
			width = ((Centralizable) view).getRealWidth();
			height = ((Centralizable) view).getRealHeight();
			x = ((Centralizable) view).getRealX();
			y = ((Centralizable) view).getRealY();
			isToFitOnScreen = ((Centralizable) view).isToFitOnScreen();
		}
		else
		{
			width = view.getMeasuredWidth();
			height = view.getMeasuredHeight();
		}

		result[0] = width;
		result[1] = height;
		result[2] = x;
		result[3] = y;

		return isToFitOnScreen;
	}

	private float computeFitScale(View view)
	{
		view.requestLayout();
		float width;
		float height;
		if (view instanceof Centralizable)
		{
			width = ((Centralizable) view).getRealWidth();
			height = ((Centralizable) view).getRealHeight();
		}
		else
		{
			width = view.getMeasuredWidth();
			height = view.getMeasuredHeight();
		}

		// This is the largest uniform scale at which the view fits inside this layout. Example:
		// 2000x1000 content in a 1080x1920 layout gives min(0.54, 1.92) = 0.54.
		return Math.min(getMeasuredWidth() / width, getMeasuredHeight() / height);
	}

	private void updateScrollLimits()
	{
		// Recomputed on every layout, these keep a 10-pixel margin inside the measured size;
		// keepInBounds and onFling use them as limits.
		minX = 10;
		minY = 10;
		maxX = getMeasuredWidth() - 10;
		maxY = getMeasuredHeight() - 10;
	}

	private void invalidateThrottled()
	{
		long currentTime = SystemClock.elapsedRealtime();
		// Redraws at most once per 17 ms. Matrix changes made between redraws are kept and appear
		// on the next draw.
		if (TimeUtils.hasElapsedEnoughTime(lastInvalidateTime, 17L))
		{
			invalidate();
			lastInvalidateTime = currentTime;
		}
	}

	// ==========================================================================
	// Public methods
	// ==========================================================================
	public void centralize(View view, boolean changeScale)
	{
		if (view != null)
		{
			// Read before reset, so that the current zoom is kept when fitting is not requested.
			final float scale = getTotalScaled();
			matrix.reset();

			float width;
			float height;
			float x;
			float y;

			boolean fit;
			float[] result = new float[4];
			fit = measureView(view, result);
			width = result[0];
			height = result[1];
			x = result[2];
			y = result[3];

			if (fit && changeScale)
			{
				float computedScale = Math.min(getMeasuredWidth() / width,
						getMeasuredHeight() / height);
				matrix.postScale(computedScale, computedScale);
			}
			else
			{
				matrix.postScale(scale, scale);
			}

			float realWidth = 0f;
			float realHeight = 0f;
			// A non-scalable InteractiveChildInterface keeps a size of 0, so its point (x,y)
			// itself is centered rather than its middle.
			if (!(view instanceof InteractiveChildInterface))
			{
				realWidth = matrix.mapRadius(width);
				realHeight = matrix.mapRadius(height);
			}
			else if (((InteractiveChildInterface) view).isScalable())
			{
				realWidth = matrix.mapRadius(width);
				realHeight = matrix.mapRadius(height);
			}

			final float realX = matrix.mapRadius(x);
			final float realY = matrix.mapRadius(y);

			float nWidth = (float) getWidth();
			float nHeight = (float) getHeight();

			// Together these three translations move the mapped region's center to the view's
			// center: -realX - realWidth/2 + width/2 on each axis.
			matrix.postTranslate(-realX, -realY);
			matrix.postTranslate(-realWidth / 2f, -realHeight / 2f);
			matrix.postTranslate(nWidth / 2f, nHeight / 2f);

			invalidate();
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void dispatchDraw(Canvas canvas)
	{
		// Animations advance one step per draw. The zoom step is applied only while it stays in
		// range, and the scroll step then moves the content origin to the scroller position.
		if (zoomer.computeZoomOffset() && isScaleInRange(zoomer.getCurrentScaleFactor()))
			scaleTo(zoomer.getCurrentScaleFactor(), zoomer.getCurrentFocusX(),
					zoomer.getCurrentFocusY());

		if (scroller.computeScrollOffset())
			translateTo(scroller.getCurrX(), scroller.getCurrY());

		final float zoomValue = getTotalScaled();

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			// With a zero pivot, scaling grows from the child's top-left corner, so its on-screen
			// anchor is fixed by the translation alone.
			child.setPivotX(0f);
			child.setPivotY(0f);

			// map the child position on the main canvas
			if (child instanceof InteractiveChildInterface)
			{
				InteractiveChildInterface interactiveChild = (InteractiveChildInterface) child;
				float[] point = new float[] { interactiveChild.getXOnMap(),
						interactiveChild.getYOnMap() };
				matrix.mapPoints(point);
				child.setTranslationX(point[0] - interactiveChild.getXOffset());
				child.setTranslationY(point[1] - interactiveChild.getYOffset());
			}

			// scale the child
			if (child instanceof ScalableViewInterface)
			{
				// A false return means the child did not handle the scale itself, so the view
				// scale is used instead.
				if (!((ScalableViewInterface) child).setScale(zoomValue))
				{
					child.setScaleX(zoomValue);
					child.setScaleY(zoomValue);
				}
			}
			else if ((child instanceof InteractiveChildInterface)
					&& ((InteractiveChildInterface) child).isScalable())
			{
				child.setScaleX(zoomValue);
				child.setScaleY(zoomValue);
			}

			if (child.getVisibility() == View.VISIBLE)
				drawChild(canvas, child, 0);
		}
	}

	@Override
	public float getTotalScaled()
	{
		// For a uniform scale s, 1000 maps to 1000*s, so this returns s; translation does not
		// change the result.
		return matrix.mapRadius(1000f) / 1000f;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Never steals events from children; this view handles only the events its children leave
		// unconsumed.
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		updateScrollLimits();
	}

	public abstract void onLongPress(PointF mapPosition);

	public abstract void onPointClick(PointF mapPosition);

	public abstract void onScroll(float distanceX, float distanceY);

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		// Scroll, fling and tap detection is skipped while a pinch is in progress, so the two
		// detectors do not both move the matrix.
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// A fling is excluded here because FrameTicker snaps it back when its frames run out.
			if (!scaleDetector.isInProgress() && !flinging && scrolled)
				keepInBounds();
			scrolled = false;
		}
		// Returns true to consume the whole event stream, so the detectors also receive the
		// follow-up move and up events.
		return true;
	}

	public boolean postScale(float sx, float sy, float px, float py)
	{
		boolean result = matrix.postScale(sx, sy, px, py);
		// Every programmatic scale, including each animated zoom step via scaleTo, is followed by
		// a bounds check.
		keepInBounds();
		return result;
	}

	public void returnToZoomBoundaries()
	{
		if (boundsEnabled)
		{
			float currentScale = getTotalScaled();
			if (currentScale > 2147483647f)
			{
				// The zoomer adds its delta gradually over its duration. Example: a scale of 0.3
				// with minScale 0.45 starts a +0.15 zoom around the last pinch focus.
				zoomer.startZoom(2147483647f - currentScale, focusX, focusY);
				frameTicker.scheduleFrame(zoomer.getDuration());
			}
			else if (currentScale < minScale)
			{
				zoomer.startZoom(minScale - currentScale, focusX, focusY);
				frameTicker.scheduleFrame(zoomer.getDuration());
			}
		}
	}

	@Override
	public void scaleTo(float scale, float focusX, float focusY)
	{
		// Converts the absolute target into a relative factor. Example: going from 2 to 2.5 posts
		// a factor of 1.25 around the focus.
		float diffScale = scale / getTotalScaled();
		postScale(diffScale, diffScale, focusX, focusY);
	}

	public void setCenterView(View centerView)
	{
		this.centerView = centerView;
		if (centerView != null)
			updateScaleBoundaries(centerView);
	}

	/**
	 * Moves the matrix so that content point (0,0) lands at screen point (x,y), keeping the
	 * current scale.
	 */
	public void translateTo(float x, float y)
	{
		float[] pt = new float[] { 0f, 0f };
		matrix.mapPoints(pt);
		final float transX = x - pt[0];
		final float transY = y - pt[1];
		matrix.postTranslate(transX, transY);
	}

	public void zoomFadeIn(float focusX, float focusY)
	{
		float currentScale = getTotalScaled();

		// Each call adds 0.5 to the current scale, capped at the upper limit.
		if (currentScale + 0.5f < 2147483647f)
			zoomer.startZoom(0.5f, focusX, focusY);
		else
			zoomer.startZoom(2147483647f - currentScale, focusX, focusY);

		frameTicker.scheduleFrame(zoomer.getDuration());
	}

	// ==========================================================================
	// Classes
	// ==========================================================================
	class FrameTicker implements Runnable
	{
		private final AtomicLong remaining = new AtomicLong();

		/**
		 * Starts the posting loop only when idle; otherwise it just extends the remaining time.
		 * Example: scheduling 80 ms runs with 80, 63, 46, 29 and 12 remaining, then once more at
		 * 1, for six redraws over about 85 ms.
		 */
		void scheduleFrame(long time)
		{
			if (remaining.compareAndSet(0, time))
			{
				post(this);
			}
			else
			{
				synchronized (this)
				{
					remaining.set(Math.max(time, remaining.get()));
				}
			}
		}

		@Override
		public void run()
		{
			if (remaining.get() > 1L)
			{
				// Each tick takes 17 ms off the budget and posts itself again 17 ms later, giving
				// one redraw per frame until the budget is spent.
				remaining.set(Math.max(remaining.get() - 17L, 1L));
				scheduleFrame(Math.max(remaining.get() - 17L, 0L));
				invalidate();
				InteractiveView.this.postDelayed(this, 17L);
			}
			else
			{
				// Final tick: it resets the idle state so the next scheduleFrame posts again, and
				// it ends a fling with a snap-back.
				remaining.set(0L);
				invalidate();
				if (flinging)
				{
					flinging = false;
					keepInBounds();
				}
			}
		}
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTapEvent(MotionEvent paramMotionEvent)
		{
			zoomFadeIn(paramMotionEvent.getX(), paramMotionEvent.getY());
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			// A new touch stops any running zoom or scroll animation, so the finger takes over
			// from the current position.
			zoomer.forceFinished(true);
			scroller.forceFinished(true);
			flinging = false;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (!flingEnabled || centerView == null)
				return true;

			float width;
			float height;
			float[] result = new float[] { 0, 0, centerView.getMeasuredWidth(),
					centerView.getMeasuredHeight() };
			matrix.mapPoints(result);
			width = result[2] - result[0];
			height = result[3] - result[1];

			float centerX = getWidth() / 2f;
			float centerY = getHeight() / 2f;

			// Example: 2000-pixel-wide content in a 1080 view with margins of 10 lets the left
			// edge fling between min(1070-2000, 540-1000) = -930 and max(10, -460) = 10.
			int min = (int) Math.min(maxX - width, centerX - width / 2);
			int max = (int) Math.max(minX, centerX - width / 2);
			int minY = (int) Math.min(maxY - height, centerY - height / 2);
			// The local minY shadows the field, so the field is named explicitly; on the line
			// above, maxY still refers to the field because the local is declared after it.
			int maxY = (int) Math.max(InteractiveView.this.minY, centerY - height / 2);
			scroller.fling((int) result[0], (int) result[1], (int) velocityX, (int) velocityY, min,
					max, minY, maxY);

			frameTicker.scheduleFrame(scroller.getDuration());
			flinging = true;

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			super.onLongPress(e);
			float[] result = { e.getX(), e.getY() };
			mapToContent(result);
			InteractiveView.this.onLongPress(new PointF(result[0], result[1]));
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// GestureDetector distances are the previous position minus the current one, so the
			// content moves by their negation to follow the finger.
			matrix.postTranslate(-distanceX, -distanceY);
			invalidateThrottled();
			InteractiveView.this.onScroll(distanceX, distanceY);
			scrolled = true;
			return true;
		}

		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			float[] result = { e.getX(), e.getY() };
			mapToContent(result);
			InteractiveView.this.onPointClick(new PointF(result[0], result[1]));

			return true;
		}
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			if (InteractiveView.this.scaleEnabled)
			{
				float scale = InteractiveView.this.getTotalScaled() * detector.getScaleFactor();
				// The scale is checked after this step's factor is applied, so a step that would
				// go below scaleThreshold is dropped entirely.
				if (isScaleInRange(scale))
				{
					focusX = detector.getFocusX();
					focusY = detector.getFocusY();
					matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
							detector.getFocusX(), detector.getFocusY());
					invalidateThrottled();
				}
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			super.onScaleEnd(detector);
			// Zoom is restored first; keepInBounds then checks position against the matrix as it
			// is now, while the zoom animation is still running.
			returnToZoomBoundaries();
			keepInBounds();
		}
	}

}
