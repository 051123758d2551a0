package com.nornera.android.core.resources.ui.util;

import android.os.SystemClock;

import com.nornera.android.core.resources.ui.interfaces.Scalable;

/**
 * A simple class that animates double-touch zoom gestures. Functionally similar
 * to a {@link android.widget.Scroller}.
 */
public class Zoomer
{

	/**
	 * The total animation duration for a zoom.
	 */
	private int duration = 80;

	/**
	 * Whether or not the current zoom has finished.
	 */
	private boolean finished;

	/**
	 * The current zoom value; computed by {@link #computeZoomOffset()}.
	 */
	private float currentScale;

	/**
	 * The X value of the center point of the zoom.
	 */
	private float focusX;

	/**
	 * The Y value of the center point of the zoom.
	 */
	private float focusY;

	/**
	 * The scale change applied over the whole animation.
	 */
	private float startScale;

	private final Scalable target;

	private long endTime;

	/**
	 * The time of the last zoom step, computed using
	 * {@link android.os.SystemClock#elapsedRealtime()}.
	 */
	private long startTime;

	/**
	 * Construct a new Zoomer with default duration
	 */
	public Zoomer(Scalable target)
	{
		this.target = target;
		finished = true;
	}

	/**
	 * Callers read the value back through getCurrentScaleFactor.
	 */
	private void setCurrentScale(float currentScale)
	{
		this.currentScale = currentScale;
	}

	/**
	 * Start a zoom by supplying the zoom center, the scale change and the
	 * duration of the animation. A duration of -1 uses the default duration.
	 * 
	 * @param startScale
	 *            the scale change to apply over the animation
	 * @param currentX
	 *            the X value of the zoom center
	 * @param currentY
	 *            the Y value of the zoom center
	 * @param duration
	 *            the duration, in milliseconds
	 */
	private void start(float startScale, float currentX, float currentY, int duration)
	{
		// -1 selects the 80 ms default; any other value, including 0, is used as given.
		if (duration == -1)
			duration = 80;
		startTime = SystemClock.elapsedRealtime();
		endTime = startTime + duration;
		finished = false;
		this.duration = duration;
		this.startScale = startScale;
		focusX = currentX;
		focusY = currentY;
	}

	/**
	 * Computes the current zoom level, returning true if the zoom is still
	 * active and false if the zoom has finished.
	 * 
	 * @return whether the zoom is still active
	 */
	public boolean computeZoomOffset()
	{

		boolean result = false;

		long currentTime = SystemClock.elapsedRealtime();

		// Time since the previous step, capped at the remaining span so the last step adds no more
		// than what is left.
		long timeDelta = currentTime - startTime;
		long totalDelta = endTime - startTime;
		timeDelta = timeDelta <= totalDelta ? timeDelta : totalDelta;

		if (!this.finished)
		{
			// The step after the end time is still applied and reported as active, so the caller
			// gets one final frame.
			if (currentTime > this.endTime)
				this.finished = true;

			// Adds a slice proportional to elapsed time: with a change of 0.5 over 80 ms, a 16 ms
			// step adds 0.1 to the target's scale.
			float newScale = this.target.getTotalScaled() + timeDelta * (startScale / duration);
			setCurrentScale(newScale);

			// Moving the start forward makes the next delta cover only time since this step.
			startTime = currentTime;

			result = true;
		}
		return result;
	}

	/**
	 * Sets whether the Zoomer's zoom operation is finished.
	 * 
	 * @param finished
	 *            whether the zoom is finished
	 */
	public void forceFinished(boolean finished)
	{
		this.finished = finished;
	}

	/**
	 * Returns the X value of the center of the current zoom.
	 * 
	 * @return the center point
	 */
	public float getCurrentFocusX()
	{
		return focusX;
	}

	/**
	 * Returns the Y value of the center of the current zoom.
	 * 
	 * @return the center point
	 */
	public float getCurrentFocusY()
	{
		return focusY;
	}

	/**
	 * Returns the zoom factor computed by {@link #computeZoomOffset()}.
	 * 
	 * @return the current zoom factor
	 */
	public float getCurrentScaleFactor()
	{
		return currentScale;
	}

	/**
	 * Returns the duration of this zoom operation.
	 * 
	 * @return the duration
	 */
	public int getDuration()
	{
		return duration;
	}

	/**
	 * Start a zoom by supplying the zoom center and the scale change, using
	 * the default duration.
	 * 
	 * @param startScale
	 *            the scale change to apply over the animation
	 * @param currentX
	 *            the X value of the zoom center
	 * @param currentY
	 *            the Y value of the zoom center
	 */
	public void startZoom(float startScale, float currentX, float currentY)
	{
		start(startScale, currentX, currentY, -1);
	}

}
