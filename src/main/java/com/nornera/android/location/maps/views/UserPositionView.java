/*
 * Draws the user's position on a map: a translucent circle sized from the location's precision,
 * plus a heading arrow bitmap when the location has an angle, or a pin bitmap otherwise.
 * setUserPosition stores the location and starts a RadiusAnimationThread that eases currentRadius
 * toward the new radius, posting invalidate messages each frame to a main-looper
 * InvalidateHandler. onDraw scales the canvas for the circle but maps the point through the scale
 * by hand for the bitmaps, so icons keep their pixel size at any zoom. The scale field starts at 0
 * until setScale is called, which collapses everything drawn onto the view's origin.
 */
package com.nornera.android.location.maps.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.resources.ui.interfaces.Centralizable;
import com.nornera.android.core.resources.ui.interfaces.InteractiveChildInterface;
import com.nornera.android.core.resources.ui.views.ScalableViewInterface;
import com.nornera.android.location.models.Location;
import com.nornera.android.location.private_.PinResourceProvider;

import java.lang.ref.WeakReference;

public class UserPositionView extends View implements Centralizable, InteractiveChildInterface, ScalableViewInterface {

    public static final String TAG = Logger.makeTag(UserPositionView.class);

    /**
     * Multiplier from precision to circle radius in map units, about 0.19245; a precision of 10
     * gives a radius of about 1.92 before the canvas scale is applied.
     */
    private static final double PRECISION_SCALE = (double) Math.sqrt(3)/9;

    /**
     * Ten density-independent pixels in real pixels, used only for the reported width and height,
     * not for drawing.
     */
    private final float baseRadius;
    /**
     * Volatile because the animation thread writes it while onDraw reads it on the UI thread.
     */
    private volatile float currentRadius;

    /**
     * At most one animation runs at a time; animateRadius interrupts the previous one before
     * starting another.
     */
    private Thread animationThread;
    private float scale;
    /**
     * Smoothed heading in radians carried from one draw to the next and kept near the range -π to
     * π after each draw.
     */
    private float rotationAngle;

    private Location userLocation;

    /**
     * Scratch matrix reused by toScreenPoint, which resets and rebuilds it on every call.
     */
    private final Matrix scaleMatrix = new Matrix();

    private Bitmap pinBitmap;
    private Bitmap arrowBitmap;

    private final InvalidateHandler invalidateHandler;
    private final Paint shadowPaint;
    private final Paint bitmapPaint;

    public UserPositionView(Context context) {
        super(context);

        // For example, a density of 2 gives 20 px, so the reported size is 40 px.
        baseRadius = 10.0F * getResources().getDisplayMetrics().density;
        // Either bitmap may end up null if decoding yields nothing, which is why onDraw checks
        // both before drawing.
        pinBitmap = BitmapFactory.decodeResource(getResources(), PinResourceProvider.getPinResourceId(getContext()));
        arrowBitmap = BitmapFactory.decodeResource(getResources(), PinResourceProvider.getArrowPinResourceId(getContext()));
        invalidateHandler = new InvalidateHandler(this);

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.argb(0x4c, 0, 0x92, 0x45));
        shadowPaint.setAntiAlias(true);
        // Applied after setColor, so the final alpha is 40 rather than the 0x4c in the colour;
        // setUserShadowColor later replaces both.
        shadowPaint.setAlpha(40);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
    }

    private float precisionToRadius(double precision) {
        return (float) (PRECISION_SCALE * precision);
    }

    /**
     * The animation starts from the radius currently shown, so a new position arriving
     * mid-animation continues smoothly from there.
     */
    private void animateRadius(float initialRadius, float finalRadius, int durationMillis) {
        if ((animationThread != null) && animationThread.isAlive()) {
            animationThread.interrupt();
            animationThread = null;
        }

        // Durations shorter than one frame set the radius at once; no invalidate is posted here,
        // so the change shows on the next redraw.
        if (durationMillis < RadiusAnimationThread.FRAME_INTERVAL) {
            currentRadius = finalRadius;

        } else {
            animationThread = new RadiusAnimationThread(initialRadius, finalRadius, durationMillis);
            animationThread.start();
        }
    }

    /**
     * Turns map coordinates into view pixels by multiplying both by scale; at scale 2, the point
     * (10, 5) becomes (20, 10). A new array is returned on each call.
     */
    private float[] toScreenPoint(float x, float y) {
        scaleMatrix.reset();
        scaleMatrix.setScale(scale, scale);
        float[] pointf = new float[]{x, y};
        scaleMatrix.mapPoints(pointf);
        return pointf;
    }

    @Override
    public float getRealHeight() {
        // Size is a fixed 2 × baseRadius and does not follow the precision circle.
        return baseRadius * 2;
    }

    @Override
    public float getRealWidth() {
        return baseRadius * 2;
    }

    @Override
    public float getRealX() {
        // Reports 0 when no location has been set.
        return (userLocation == null) ? 0 : userLocation.getX();
    }

    @Override
    public float getRealY() {
        return (userLocation == null) ? 0 : userLocation.getY();
    }

    @Override
    public float getScale() {
        return scale;
    }

    public Location getUserPosition() {
        return userLocation;
    }

    /**
     * The offset and map-position getters all return 0; drawing places content from userLocation
     * and scale instead.
     */
    @Override
    public float getXOffset() {
        return 0;
    }

    @Override
    public float getXOnMap() {
        return 0;
    }

    @Override
    public float getYOffset() {
        return 0;
    }

    @Override
    public float getYOnMap() {
        return 0;
    }

    @Override
    public boolean isScalable() {
        return false;
    }

    @Override
    public boolean isToChangeScaleBoundaries() {
        return false;
    }

    @Override
    public boolean isToFitOnScreen() {
        return false;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // With no location, nothing is drawn.
        if (userLocation == null) {
            return;
        }

        float xReal = userLocation.getX();
        float yReal = userLocation.getY();

        // The circle is drawn on a scaled canvas, so its radius grows with the map zoom; restore
        // undoes the scale before the bitmaps are drawn.
        c.save();
        c.scale(scale, scale);
        c.drawCircle(xReal, yReal, currentRadius, shadowPaint);
        c.restore();

        float[] point = toScreenPoint(xReal, yReal);

        // The arrow needs both a bitmap and a heading; if the arrow bitmap is null, the pin is
        // used even when a heading exists.
        if (arrowBitmap != null && userLocation.getAngle() != null) {
            float rawAngle = userLocation.getAngle();
            // A NaN heading keeps the previous smoothed angle, so the arrow holds still.
            if (Float.isNaN(rawAngle)) {
                rawAngle = rotationAngle;
            }

            // Unwraps across the ±π seam. With rotationAngle 3.0 and raw −3.0, the gap of 6
            // exceeds π, so rotationAngle becomes about −3.283. The filter then gives about
            // −3.198, a small turn rather than a sweep through 0.
            if (Math.abs(rawAngle - rotationAngle) > Math.PI) {
                if (rotationAngle < 0) {
                    rotationAngle += Math.PI*2;
                } else {
                    rotationAngle -= Math.PI*2;
                }
            }

            // The filter is a simple exponential filter with a factor of 0.3.
            float newAngle = 0.7f*rotationAngle + 0.3f*rawAngle;
            // Canvas.rotate takes degrees; rotating about the point spins the arrow in place
            // around its centre.
            double degrees = (180*newAngle)/Math.PI;
            c.save();
            c.rotate((float) degrees, point[0], point[1]);
            c.drawBitmap(arrowBitmap, point[0] - arrowBitmap.getWidth()/2f,
                    point[1] - arrowBitmap.getHeight()/2f, bitmapPaint);
            c.restore();
            // One filter step runs per draw, so the arrow converges toward the heading only as
            // redraws happen; the remainder folds −3.198 back to about 3.085.
            rotationAngle = (float) Math.IEEEremainder(newAngle, Math.PI*2);

        } else if (pinBitmap != null) {
            // The pin is centred on the point the same way as the arrow.
            c.drawBitmap(pinBitmap, point[0] - pinBitmap.getWidth()/2f,
                    point[1] - pinBitmap.getHeight()/2f, bitmapPaint);
        }
    }

    @Override
    public boolean setScale(float scale) {
        if (this.scale != scale) {
            scaleMatrix.reset();
            scaleMatrix.setScale(this.scale, this.scale);
            this.scale = scale;
        }
        return true;
    }

    /**
     * Replaces the bitmap without triggering a redraw.
     */
    public void setUserNavigationArrowPin(int drawableResId) {
        arrowBitmap = BitmapFactory.decodeResource(getResources(), drawableResId);
    }

    public void setUserNavigationPin(int drawableResId) {
        pinBitmap = BitmapFactory.decodeResource(getResources(), drawableResId);
    }

    /**
     * A non-null location animates the circle over 1600 ms from its current radius. Null clears
     * the location, so onDraw draws nothing, but a running animation is left going.
     */
    public void setUserPosition(Location userLocation) {
        if (userLocation != null) {
            this.userLocation = userLocation;
            animateRadius(currentRadius, precisionToRadius(userLocation.getPrecision()),
                    RadiusAnimationThread.DEFAULT_DURATION);
        }
        this.userLocation = userLocation;
    }

    /**
     * Sets the full ARGB colour, replacing the alpha of 40 set in the constructor.
     */
    public void setUserShadowColor(int color) {
        shadowPaint.setColor(color);
    }

    /**
     * Bound to the main looper so invalidate runs on the UI thread; the weak reference keeps
     * pending messages from holding the view in memory.
     */
    static class InvalidateHandler extends Handler {

        private static final int INVALIDATE = 0;

        private final WeakReference<View> viewRef;

        InvalidateHandler(View view) {
            super(Looper.getMainLooper());
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INVALIDATE:
                    final View view = viewRef.get();
                    if (view != null) {
                        view.invalidate();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * An inner, non-static class, so it writes the enclosing view's currentRadius and posts
     * through its invalidateHandler.
     */
    class RadiusAnimationThread extends Thread {

        /**
         * Roughly 30 frames per second.
         */
        private static final int FRAME_INTERVAL = 33;
        private static final int DEFAULT_DURATION = 1600;

        private final float startRadius;
        private final float targetRadius;
        private final int durationMs;
        /**
         * Set by interrupt() and checked on each loop pass.
         */
        private boolean cancelled;

        RadiusAnimationThread(float startRadius, float targetRadius, int durationMs) {
            this.startRadius = startRadius;
            this.targetRadius = targetRadius;
            this.durationMs = durationMs;
            this.cancelled = false;
        }

        /**
         * With start 0, target 3.2 and duration 1600 ms, s = 3.2 and the initial velocity is 6.4 /
         * 1600 = 0.004 per ms.
         */
        private float computeInitialVelocity(float initialRadius, float finalRadius, int duration) {
            // The formula needed to compute the initial velocity is a derivation
            // from the kinematics formulas:
            //
            // a == acceleration
            // s == space
            // t == time
            //
            // Formulas:
            // v = v0 + a*t
            // v0 = v - a*t
            //
            // s = v0*t + 0.5*a*t^2
            // [final equation]
            // s = (v - a*t)*t + 0.5*a*t^2 = v*t - 0.5*a*t^2
            //
            // Some notes:
            // We want to calculate this initial velocity so that the gradient
            // of the animation is maximum in the beginning (highest velocity)
            // and minimum (zero) when the animation ends.
            // That means the initial velocity is double the average velocity
            // for a given time interval.

            float s = finalRadius - initialRadius;
            return (2 * s) / duration;
        }

        /**
         * Continuing the example, a = −0.004 / 1600 = −0.0000025 per ms², so at t = 1600 the
         * radius is 6.4 − 3.2 = 3.2.
         */
        private float computeAcceleration(float initialVelocity, int duration) {
            // So, with a final velocity of zero, the acceleration is given by:
            //
            // 0 = v0 + a*t
            // a = -v0/t

            return -initialVelocity / duration;
        }

        @Override
        public void interrupt() {
            super.interrupt();
            cancelled = true;
        }

        @Override
        public void run() {
            float initialVelocity = computeInitialVelocity(startRadius, targetRadius, durationMs);
            float acceleration = computeAcceleration(initialVelocity, durationMs);
            long elapsedTime = 0;

            // Time advances by whole frames, so a 1600 ms run computes 49 frames, from t = 0 to t
            // = 1584.
            while (!cancelled && elapsedTime < durationMs) {
                try {
                    currentRadius = startRadius
                            + initialVelocity * elapsedTime
                            + acceleration * elapsedTime * elapsedTime / 2;

                    // Each frame asks the UI thread to redraw with the new radius.
                    invalidateHandler.sendEmptyMessage(InvalidateHandler.INVALIDATE);
                    sleep(FRAME_INTERVAL);

                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop then checks cancelled to decide
                    // whether to stop.
                    Log.w("", e.getCause());
                }
                // Adds the nominal interval rather than measured time, so slow frames stretch the
                // animation past its duration.
                elapsedTime += FRAME_INTERVAL;
            }
        }
    }
}
