/*
 * Shows a photo with an ordered list of tattoo layers over it and turns touches into edits of the
 * selected layer. Drawing goes from onDraw, which applies the photo-to-view matrix, to
 * drawComposition, which draws the photo and then each layer in its own offscreen layer with its
 * colour matrix and eraser path. renderResult reuses drawComposition at the photo's own pixel
 * size. Touch events are first mapped into photo coordinates. The moving, zooming, erasing and
 * changed flags carry state from ACTION_DOWN through to ACTION_UP or ACTION_CANCEL. The listener
 * and the layer undo calls depend on that state.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor canvas: the photo with the tattoo layers of EffectEditor over it. Each tattoo's
 * transform maps its (width/height scaled) bitmap into photo coordinates. Touches move, pinch-zoom
 * and rotate the current tattoo, or erase from it in ERASE mode.
 */
public class EffectView extends BaseEffectView {

	/**
	 * Called on ACTION_DOWN in MOVE mode when layer selection on first touch is enabled, with the
	 * tattoo under the finger (or null) and the current one. The view re-reads the current tattoo
	 * afterwards, so the callback may change the selection.
	 */
	public interface FirstMoveTouchCallback {
		void onFirstMoveTouch(EffectEditor clickedTattoo, EffectEditor currentTattoo);
	}

	/**
	 * onTouchPosition comes with every event, in photo coordinates. onTouchStart and onTouchEnd
	 * frame each gesture, with onMoveStart/onMoveEnd or onZoomStart/onZoomEnd inside it.
	 * onActionFinished follows onTouchEnd only when the gesture changed something.
	 */
	public interface ActionListener {
		void onTouchPosition(float x, float y);
		void onTouchStart();
		void onTouchEnd();
		void onMoveStart();
		void onMoveEnd();
		void onZoomStart();
		void onZoomChanged();
		void onZoomEnd();
		void onActionFinished();
	}

	/**
	 * These bounds are applied only by setCurrentZoom; the pinch gesture scales the transform
	 * without clamping.
	 */
	protected static final float MIN_ZOOM = 0.2f;
	protected static final float MAX_ZOOM = 4f;
	protected static final float ORG_ZOOM = 1f;
	/** A new tattoo takes this part of the photo's shorter side. */
	protected static final float INITIAL_TATTOO_SIZE = 0.5f;
	/**
	 * getEraserRadius divides this by the view's zoom, so the stroke keeps the same size on
	 * screen.
	 */
	protected static final float ERASER_RADIUS_DP = 16f;

	private final List<EffectEditor> tattoos = new ArrayList<EffectEditor>();
	/**
	 * -1 means no tattoo is selected; getCurrentTattoo also treats any out-of-range value as no
	 * selection.
	 */
	private int currentIndex = -1;
	/**
	 * Only the current tattoo is given this mode; setCurrentIndex puts a deselected tattoo back to
	 * MOVE.
	 */
	private EffectFragment.Mode mode = EffectFragment.Mode.MOVE;
	private EffectFilter filter = EffectFilter.NONE;
	private boolean firstMoveTouchLayerSelect;
	private FirstMoveTouchCallback firstMoveTouchCallback;
	private ActionListener actionListener;

	private final Paint tattooPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	/**
	 * DST_OUT clears the pixels the path covers, and drawTattoo limits this to the tattoo's own
	 * layer.
	 */
	private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// touch state
	private final float[] lastPoint = new float[2];
	private boolean moving;
	private boolean zooming;
	private boolean erasing;
	/**
	 * True once the gesture changed something. It keeps recordTransformAction to one call per
	 * gesture and decides whether onActionFinished fires.
	 */
	private boolean changed;
	/**
	 * startDistance, startAngle, startMid and startMatrix are captured when the second finger goes
	 * down. Every pinch move rebuilds the transform from them, so small errors do not build up.
	 */
	private float startDistance;
	private float startAngle;
	private final float[] startMid = new float[2];
	private final Matrix startMatrix = new Matrix();

	public EffectView(Context context) {
		super(context);
		init();
	}

	public EffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		eraserPaint.setStyle(Paint.Style.FILL);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(0x80FFFFFF);
		framePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
	}

	// ---- layers ----

	public List<EffectEditor> getTattoos() {
		// Returns the live list itself; changing it directly skips the currentIndex adjustment and
		// the redraw.
		return tattoos;
	}

	public EffectEditor getCurrentTattoo() {
		return currentIndex >= 0 && currentIndex < tattoos.size() ? tattoos.get(currentIndex) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Adds the tattoo on top and places it in the middle of the photo if it has no transform. */
	public void addTattoo(EffectEditor tattoo) {
		tattoos.add(tattoo);
		// Without a photo the transform stays null, and getTattooMatrix retries the placement when
		// the tattoo is drawn.
		ensureTransform(tattoo);
		invalidate();
	}

	/** Removes the tattoo from the view; the caller releases it. */
	public void removeTattoo(EffectEditor tattoo) {
		EffectEditor current = getCurrentTattoo();
		tattoos.remove(tattoo);
		// The index is looked up again because removal shifts later layers down. Example: with
		// [A,B,C] and C current at 2, removing A leaves C at index 1. Removing the current tattoo
		// clears the selection.
		currentIndex = current != null && current != tattoo ? tattoos.indexOf(current) : -1;
		invalidate();
	}

	/** -1 selects the photo. The mode follows the selection. */
	public void setCurrentIndex(int index) {
		EffectEditor old = getCurrentTattoo();
		currentIndex = index >= 0 && index < tattoos.size() ? index : -1;
		EffectEditor current = getCurrentTattoo();
		// The old tattoo goes back to MOVE because drawTattoo reads erase paths in photo
		// coordinates only in ERASE mode.
		if (old != current) {
			if (old != null && old.getMode() != EffectFragment.Mode.MOVE) {
				old.setMode(EffectFragment.Mode.MOVE);
			}
			if (current != null && current.getMode() != mode) {
				current.setMode(mode);
			}
		}
		invalidate();
	}

	public void setMode(EffectFragment.Mode mode) {
		this.mode = mode;
		EffectEditor current = getCurrentTattoo();
		if (current != null && current.getMode() != mode) {
			current.setMode(mode);
		}
		invalidate();
	}

	public EffectFragment.Mode getMode() {
		return mode;
	}

	public void setFilter(EffectFilter filter) {
		// A null filter becomes NONE, so drawComposition can call getColorMatrix unchecked.
		this.filter = filter != null ? filter : EffectFilter.NONE;
		invalidate();
	}

	public EffectFilter getFilter() {
		return filter;
	}

	// ---- callbacks ----

	public void setFirstMoveTouchLayerSelect(boolean select) {
		firstMoveTouchLayerSelect = select;
	}

	public void setFirstMoveTouchCallback(FirstMoveTouchCallback callback) {
		firstMoveTouchCallback = callback;
	}

	public ActionListener getActionListener() {
		return actionListener;
	}

	public void setActionListener(ActionListener listener) {
		actionListener = listener;
	}

	// ---- geometry ----

	protected float getFitScale(EffectEditor tattoo) {
		// Scales the tattoo's longer side to half the photo's shorter side. Example: photo
		// 1200x800 and tattoo 500x400 give 0.5*800/500 = 0.8, so the tattoo shows at 400x320.
		// Without both bitmaps the scale is 1.
		Bitmap base = getBaseBitmap();
		Bitmap source = tattoo.getSourceBitmap();
		if (base == null || source == null) {
			return 1f;
		}
		return INITIAL_TATTOO_SIZE * Math.min(base.getWidth(), base.getHeight()) / Math.max(source.getWidth(), source.getHeight());
	}

	protected void ensureTransform(EffectEditor tattoo) {
		Bitmap base = getBaseBitmap();
		Bitmap source = tattoo.getSourceBitmap();
		// Acts only while the transform is null. Continuing the example, the tattoo is moved by
		// ((1200-400)/2, (800-320)/2) = (400, 240), which centres it.
		if (tattoo.getTransform() == null && base != null && source != null) {
			float scale = getFitScale(tattoo);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((base.getWidth() - source.getWidth() * scale) / 2f, (base.getHeight() - source.getHeight() * scale) / 2f);
			tattoo.setTransform(matrix);
		}
	}

	/** Bitmap to photo coordinates: width/height scaling about the bitmap centre, then the transform. */
	protected Matrix getTattooMatrix(EffectEditor tattoo) {
		ensureTransform(tattoo);
		Bitmap source = tattoo.getSourceBitmap();
		Matrix matrix = new Matrix();
		// The width and height factors stretch the bitmap along its own axes about its centre
		// before the transform rotates and places it.
		matrix.setScale(tattoo.getWidth(), tattoo.getHeight(), source.getWidth() / 2f, source.getHeight() / 2f);
		if (tattoo.getTransform() != null) {
			matrix.postConcat(tattoo.getTransform());
		}
		return matrix;
	}

	protected ColorMatrix getTattooColorMatrix(EffectEditor tattoo) {
		// multiply and add colour first, then contrast around the middle grey and brightness
		float c = tattoo.getContrast();
		// Each channel becomes c*(x*mul/255 + add) + 128*(1-c) + 255*brightness, and alpha is
		// unchanged. Example: c=0.5, brightness 0, white mul and no add turn 255 into 127.5+64 =
		// 191.5 and 0 into 64.
		float offset = 128f * (1f - c) + 255f * tattoo.getBrightness();
		int mul = tattoo.getMulColor();
		int add = tattoo.getAddColor();
		return new ColorMatrix(new float[] {
				c * Color.red(mul) / 255f, 0, 0, 0, c * Color.red(add) + offset,
				0, c * Color.green(mul) / 255f, 0, 0, c * Color.green(add) + offset,
				0, 0, c * Color.blue(mul) / 255f, 0, c * Color.blue(add) + offset,
				0, 0, 0, 1, 0 });
	}

	private float[] toBase(float x, float y) {
		// If the view matrix cannot be inverted, invert leaves this matrix as the identity and the
		// point is returned unchanged.
		Matrix inverse = new Matrix();
		getBaseCurrentMatrix().invert(inverse);
		float[] point = { x, y };
		inverse.mapPoints(point);
		return point;
	}

	protected EffectEditor findTattooAt(float x, float y) {
		// Searches from the end of the list, which is the top layer drawn. The hit test checks
		// only the bitmap rectangle, so transparent or erased areas still count as hits.
		for (int i = tattoos.size() - 1; i >= 0; i--) {
			EffectEditor tattoo = tattoos.get(i);
			Bitmap source = tattoo.getSourceBitmap();
			if (source == null) {
				continue;
			}
			Matrix inverse = new Matrix();
			if (getTattooMatrix(tattoo).invert(inverse)) {
				float[] point = { x, y };
				inverse.mapPoints(point);
				if (point[0] >= 0 && point[1] >= 0 && point[0] < source.getWidth() && point[1] < source.getHeight()) {
					return tattoo;
				}
			}
		}
		return null;
	}

	// ---- drawing ----

	protected void drawTattoo(Canvas canvas, EffectEditor tattoo) {
		Bitmap source = tattoo.getSourceBitmap();
		if (source == null || source.isRecycled()) {
			return;
		}
		// The offscreen layer lets the DST_OUT eraser clear only this tattoo before it is
		// composited onto the photo.
		int save = canvas.saveLayer(null, null);
		// Transparency is clamped to 0..1 and used as alpha. Example: 0.3 gives round(76.5) = 77,
		// and 1 is fully opaque.
		tattooPaint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, tattoo.getTransparency()))));
		tattooPaint.setColorFilter(new ColorMatrixColorFilter(getTattooColorMatrix(tattoo)));
		canvas.drawBitmap(source, getTattooMatrix(tattoo), tattooPaint);
		// Only the last path is drawn: each stroke starts from a copy of the previous state.
		Path erased = tattoo.getCurrentPath();
		if (!erased.isEmpty()) {
			canvas.save();
			// In MOVE mode the paths follow the tattoo, in ERASE mode they are in photo coordinates
			if (tattoo.getMode() == EffectFragment.Mode.MOVE && tattoo.getTransform() != null) {
				canvas.concat(tattoo.getTransform());
			}
			canvas.drawPath(erased, eraserPaint);
			canvas.restore();
		}
		canvas.restoreToCount(save);
	}

	/** Draws the photo, the tattoos and the filter in photo coordinates. */
	protected void drawComposition(Canvas canvas) {
		Bitmap base = getBaseBitmap();
		if (base == null || base.isRecycled()) {
			return;
		}
		ColorMatrix filterMatrix = filter.getColorMatrix();
		int save;
		// With a filter, the photo and the tattoos are drawn into one layer whose paint applies
		// the colour matrix when the layer is restored. Otherwise a plain save keeps
		// restoreToCount balanced.
		if (filterMatrix != null) {
			Paint filterPaint = new Paint();
			filterPaint.setColorFilter(new ColorMatrixColorFilter(filterMatrix));
			save = canvas.saveLayer(null, filterPaint);
		} else {
			save = canvas.save();
		}
		canvas.drawBitmap(base, 0, 0, basePaint);
		for (EffectEditor tattoo : tattoos) {
			drawTattoo(canvas, tattoo);
		}
		canvas.restoreToCount(save);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// The composition is drawn in photo coordinates, and this matrix maps it onto the view.
		canvas.concat(getBaseCurrentMatrix());
		drawComposition(canvas);
		EffectEditor current = getCurrentTattoo();
		// The frame shows only in MOVE mode. mapRect gives the axis-aligned bounds of a rotated
		// tattoo, not its turned outline.
		if (current != null && current.getSourceBitmap() != null && mode == EffectFragment.Mode.MOVE) {
			RectF frame = new RectF(0, 0, current.getSourceBitmap().getWidth(), current.getSourceBitmap().getHeight());
			getTattooMatrix(current).mapRect(frame);
			canvas.drawRect(frame, framePaint);
		}
		canvas.restore();
	}

	/** The edited picture at the photo's size, as it is saved. */
	public Bitmap renderResult() {
		Bitmap base = getBaseBitmap();
		if (base == null) {
			return null;
		}
		// No view matrix and no frame are used here, so the result is drawn 1:1 in photo pixels.
		Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		drawComposition(new Canvas(result));
		return result;
	}

	// ---- zoom (of the current tattoo, 1 = the size it was added at) ----

	public float getMinZoom() {
		return MIN_ZOOM;
	}

	public float getMaxZoom() {
		return MAX_ZOOM;
	}

	public float getOrgZoom() {
		return ORG_ZOOM;
	}

	public float getCurrentZoom() {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo == null) {
			return ORG_ZOOM;
		}
		ensureTransform(tattoo);
		if (tattoo.getTransform() == null) {
			return ORG_ZOOM;
		}
		float[] values = new float[9];
		tattoo.getTransform().getValues(values);
		// hypot(scaleX, skewY) is the length of the transformed x axis, so rotation does not
		// affect it. Example: scale 1.2 turned 30° gives (1.039, 0.6), hypot 1.2, and with a fit
		// scale of 0.8 the zoom is 1.5. The width and height factors are not part of this value.
		float scale = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
		return scale / getFitScale(tattoo);
	}

	public void setCurrentZoom(float zoom) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo == null || tattoo.getTransform() == null) {
			return;
		}
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		// The factor is relative to the current zoom. Example: going from 1.5 to 3 scales by 2
		// about the tattoo's centre in photo coordinates, so the tattoo stays in place.
		float factor = zoom / getCurrentZoom();
		Bitmap source = tattoo.getSourceBitmap();
		float[] centre = { source.getWidth() / 2f, source.getHeight() / 2f };
		tattoo.getTransform().mapPoints(centre);
		Matrix matrix = new Matrix(tattoo.getTransform());
		matrix.postScale(factor, factor, centre[0], centre[1]);
		tattoo.setTransform(matrix);
		invalidate();
	}

	// ---- changes of the current tattoo (options and undo entries) ----

	public void applyPosition(PositionProperty property) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			// The stored matrix is copied so later edits do not change the property. A null matrix
			// falls back to the centred placement from ensureTransform.
			tattoo.setTransform(property.getMatrix() != null ? new Matrix(property.getMatrix()) : null);
			ensureTransform(tattoo);
			invalidate();
		}
	}

	public void setTattooTransparency(float transparency) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			tattoo.setTransparency(transparency);
			invalidate();
		}
	}

	public void setTattooWidth(float width) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			tattoo.setWidth(width);
			invalidate();
		}
	}

	public void setTattooHeight(float height) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			tattoo.setHeight(height);
			invalidate();
		}
	}

	public void setTattooContrast(float contrast) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			tattoo.setContrast(contrast);
			invalidate();
		}
	}

	public void setTattooBrightness(float brightness) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			tattoo.setBrightness(brightness);
			invalidate();
		}
	}

	public void setTattooBlur(float radius) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			tattoo.setBlurRadius(radius);
			invalidate();
		}
	}

	public void setColors(int mulColor, int addColor) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			tattoo.setColors(mulColor, addColor);
			invalidate();
		}
	}

	public void flipHorizontal() {
		flip(-1f, 1f);
	}

	public void flipVertical() {
		flip(1f, -1f);
	}

	private void flip(float sx, float sy) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null && tattoo.getSourceBitmap() != null) {
			ensureTransform(tattoo);
			Matrix matrix = new Matrix(tattoo.getTransform());
			// preScale mirrors the bitmap about its own centre before the transform. The tattoo
			// flips along its own axis even when rotated, and stays where it is.
			matrix.preScale(sx, sy, tattoo.getSourceBitmap().getWidth() / 2f, tattoo.getSourceBitmap().getHeight() / 2f);
			tattoo.setTransform(matrix);
			invalidate();
		}
	}

	/** Undo of an AddAction: the tattoo leaves the picture. */
	public void undoAdd() {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			// Removes whichever tattoo is current. It is taken out of the list before release, so
			// it is no longer drawn.
			removeTattoo(tattoo);
			tattoo.release();
		}
	}

	/** Undo of an erase stroke. */
	public void applyErase() {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			// Each stroke starts from a copy of the previous path, so dropping the last path
			// restores the state before that stroke.
			tattoo.removeLastPath();
			invalidate();
		}
	}

	/** Brings back everything erased (one undo step). */
	public void resetEraser() {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			tattoo.startNewPath();
			invalidate();
		}
	}

	/** Turns the photo by 90 degrees; the tattoos keep their place on it. */
	public void rotatePhoto(boolean clockwise) {
		Bitmap base = getBaseBitmap();
		if (base == null) {
			return;
		}
		Matrix rotation = new Matrix();
		rotation.setRotate(clockwise ? 90 : -90);
		Bitmap rotated = Bitmap.createBitmap(base, 0, 0, base.getWidth(), base.getHeight(), rotation, true);
		// Maps old photo coordinates into the turned bitmap. Clockwise, (x,y) goes to (h-y, x): in
		// a 1200x800 photo, (0,0) goes to (800,0). Counter-clockwise, it goes to (y, w-x).
		Matrix photoMatrix = new Matrix();
		if (clockwise) {
			photoMatrix.setRotate(90);
			photoMatrix.postTranslate(base.getHeight(), 0);
		} else {
			photoMatrix.setRotate(-90);
			photoMatrix.postTranslate(0, base.getWidth());
		}
		for (EffectEditor tattoo : tattoos) {
			// Placement runs before the photo changes, so a new tattoo is centred for the old size
			// and then carried along by postConcat.
			ensureTransform(tattoo);
			if (tattoo.getTransform() != null) {
				Matrix matrix = new Matrix(tattoo.getTransform());
				matrix.postConcat(photoMatrix);
				tattoo.setTransform(matrix);
			}
		}
		setBaseBitmap(rotated, false, true);
	}

	// ---- touch ----

	protected float getEraserRadius() {
		float[] values = new float[9];
		getBaseCurrentMatrix().getValues(values);
		// Only the x scale is read, and a non-positive value counts as 1. Example: at density 2
		// the radius is 32 px, and with the photo shown at 0.5 it becomes 64 photo pixels.
		float scale = values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ERASER_RADIUS_DP, getResources().getDisplayMetrics()) / scale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getBaseBitmap() == null) {
			// Without a photo, touches go to the superclass.
			return super.onTouchEvent(event);
		}
		float[] point = toBase(event.getX(), event.getY());
		if (actionListener != null) {
			actionListener.onTouchPosition(point[0], point[1]);
		}
		EffectEditor current = getCurrentTattoo();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				changed = false;
				moving = zooming = erasing = false;
				if (actionListener != null) {
					actionListener.onTouchStart();
				}
				if (mode == EffectFragment.Mode.MOVE && firstMoveTouchLayerSelect && firstMoveTouchCallback != null) {
					firstMoveTouchCallback.onFirstMoveTouch(findTattooAt(point[0], point[1]), current);
					// The callback may have changed the selection, so the current tattoo is read
					// again.
					current = getCurrentTattoo();
				}
				if (current != null && mode == EffectFragment.Mode.ERASE) {
					// each stroke starts from a copy of the erased state, so undo drops one stroke
					current.commitPath();
					current.addCircle(point[0], point[1], getEraserRadius());
					erasing = changed = true;
				}
				lastPoint[0] = point[0];
				lastPoint[1] = point[1];
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger starts a pinch; a third one does not restart it.
				if (current != null && mode == EffectFragment.Mode.MOVE && event.getPointerCount() == 2) {
					// An ongoing drag ends here and its undo entry already exists. Otherwise the
					// entry is recorded now, before the pinch changes the transform.
					if (moving) {
						moving = false;
						if (actionListener != null) {
							actionListener.onMoveEnd();
						}
					} else if (!changed) {
						current.recordTransformAction();
					}
					zooming = changed = true;
					startMatrix.set(current.getTransform());
					float[] p0 = toBase(event.getX(0), event.getY(0));
					float[] p1 = toBase(event.getX(1), event.getY(1));
					startDistance = (float) Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
					startAngle = (float) Math.toDegrees(Math.atan2(p1[1] - p0[1], p1[0] - p0[0]));
					startMid[0] = (p0[0] + p1[0]) / 2f;
					startMid[1] = (p0[1] + p1[1]) / 2f;
					if (actionListener != null) {
						actionListener.onZoomStart();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (erasing && current != null) {
					current.addCircle(point[0], point[1], getEraserRadius());
					invalidate();
				} else if (zooming && current != null && event.getPointerCount() >= 2) {
					float[] p0 = toBase(event.getX(0), event.getY(0));
					float[] p1 = toBase(event.getX(1), event.getY(1));
					float distance = (float) Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
					float angle = (float) Math.toDegrees(Math.atan2(p1[1] - p0[1], p1[0] - p0[0]));
					Matrix matrix = new Matrix(startMatrix);
					// A distance of 0 means both fingers started on the same point; the scale is
					// skipped to avoid dividing by zero.
					if (startDistance > 0) {
						matrix.postScale(distance / startDistance, distance / startDistance, startMid[0], startMid[1]);
					}
					matrix.postRotate(angle - startAngle, startMid[0], startMid[1]);
					// Example: fingers 100 apart moving to 150 scale by 1.5, and turning from 0°
					// to 30° rotates by 30°. Both happen about the starting midpoint, and the
					// result is then moved with the midpoint.
					matrix.postTranslate((p0[0] + p1[0]) / 2f - startMid[0], (p0[1] + p1[1]) / 2f - startMid[1]);
					current.setTransform(matrix);
					if (actionListener != null) {
						actionListener.onZoomChanged();
					}
					invalidate();
				} else if (!zooming && current != null && mode == EffectFragment.Mode.MOVE) {
					float dx = point[0] - lastPoint[0];
					float dy = point[1] - lastPoint[1];
					// A drag starts only on real movement, so a tap records no undo entry and
					// fires no onMoveStart. After a pinch the remaining finger starts a new drag.
					if (!moving && (dx != 0 || dy != 0)) {
						moving = true;
						if (!changed) {
							current.recordTransformAction();
						}
						changed = true;
						if (actionListener != null) {
							actionListener.onMoveStart();
						}
					}
					if (moving) {
						Matrix matrix = new Matrix(current.getTransform());
						matrix.postTranslate(dx, dy);
						current.setTransform(matrix);
						invalidate();
					}
				}
				// Updated on every move, even when nothing is applied, so the next delta covers
				// only one step.
				lastPoint[0] = point[0];
				lastPoint[1] = point[1];
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (zooming) {
					zooming = false;
					if (actionListener != null) {
						actionListener.onZoomEnd();
					}
					// keep moving with the finger that stays
					int stays = event.getActionIndex() == 0 ? 1 : 0;
					float[] p = toBase(event.getX(stays), event.getY(stays));
					lastPoint[0] = p[0];
					lastPoint[1] = p[1];
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (moving) {
					moving = false;
					if (actionListener != null) {
						actionListener.onMoveEnd();
					}
				}
				if (zooming) {
					zooming = false;
					if (actionListener != null) {
						actionListener.onZoomEnd();
					}
				}
				erasing = false;
				if (actionListener != null) {
					actionListener.onTouchEnd();
					// Example: a MOVE tap that only selected a layer leaves changed false, so
					// onActionFinished is not sent.
					if (changed) {
						actionListener.onActionFinished();
					}
				}
				changed = false;
				invalidate();
				break;
		}
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}
}
