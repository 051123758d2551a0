/*
 * Shows a base bitmap, optionally masked, and lets the user drag a rectangular selection over it,
 * then reports that selection as fractions of the bitmap's size. updateLayout sets the allowed
 * limit area, the minimum selection size and a default selection from the view size. onTouchEvent
 * picks an edge handle or the whole rectangle on touch down, and applyDrag moves it on each move
 * event, clamped to those bounds. onDraw clips to the limit area, draws the base through the
 * superclass, cuts it with the mask and then draws four edge handles. getSelectedOrgArea inverts
 * the base matrix to map the on-screen rectangle back onto the bitmap.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CreateTattooView extends BaseEffectView {
	
	protected static final String SCREEN_SELECTED_AREA_KEY = "screenSelectedArea";
	
	/**
	 * Fraction of the view trimmed off each axis, half per side, for the limit area and the
	 * initial area; it also sizes each handle's arrow box. For a 1000x800 view the margins are 50
	 * and 40 pixels.
	 */
	protected static final PointF EDGE_RATIO = new PointF(0.1f, 0.1f);
	
	private static final int RED_COLOR = 0xFFFF0000;
	private static final int MAGENTA_COLOR = 0xFFFF00FF;
	
	/**
	 * Multiplying by black zeroes every colour channel and then adds the given colour, so the
	 * arrow bitmap is painted solid red or magenta while its alpha keeps the arrow's shape.
	 */
	private static final ColorFilter RED_LIGHTING_FILTER = new LightingColorFilter(Color.BLACK, RED_COLOR);
	private static final ColorFilter MAGENTA_LIGHTING_FILTER = new LightingColorFilter(Color.BLACK, MAGENTA_COLOR);

	/**
	 * This order sets the handle draw order, which drawHandles reverses except for the grabbed
	 * handle.
	 */
	private static final SelectMode[] EDGE_MODES = new SelectMode[] { SelectMode.LEFT, SelectMode.TOP, SelectMode.RIGHT, SelectMode.BOTTOM };
	
	/**
	 * Which part of the selection a touch grabs: one edge, the whole rectangle (MOVE) or nothing.
	 */
	enum SelectMode {
		NONE,
		LEFT,
		TOP,
		RIGHT,
		BOTTOM,
		MOVE
	}
	
	/**
	 * Drawn with the base matrix and DST_IN, so base pixels survive only where this bitmap has
	 * alpha; null skips masking.
	 */
	protected Bitmap maskBitmap;

	protected Paint maskPaint;
	
	/**
	 * Selection in view pixels; it stays null until updateLayout runs with a non-zero size or a
	 * saved state restores it, and touch handling assumes it is set.
	 */
	protected Rect screenSelectedArea;
	/**
	 * Inner bounds that the selection is clamped to and that onDraw clips to; rebuilt on every
	 * layout.
	 */
	protected Rect limitArea;
	protected Point minSelectionSize;

	protected boolean initialized; 
	/**
	 * Touch position from the previous event; applyDrag works from the difference to it.
	 */
	protected Point lastTouch = new Point();
	protected boolean dragging;
	/**
	 * Part grabbed by the current gesture; drawHandle also reads it to colour the active handle.
	 */
	protected SelectMode selectMode = SelectMode.NONE;
	
	protected Paint strokePaint;
	protected float handleStrokeWidth;
	/**
	 * Reused line endpoints and arrow rectangles, overwritten for each handle on every draw.
	 */
	protected PointF handleStart = new PointF();
	protected PointF handleEnd = new PointF();
	
	protected int selectedIndex;
	
	protected Matrix arrowMatrix = new Matrix();
	protected Bitmap arrowBitmap;
	protected RectF arrowSrcRect = new RectF();
	protected RectF arrowDstRect = new RectF();
	protected Paint arrowPaint = new Paint();
	
	protected List<SelectMode> drawOrder = new ArrayList<CreateTattooView.SelectMode>();
	
	public CreateTattooView(Context context) {
		super(context);
		initialize(context);
	}

	public CreateTattooView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public CreateTattooView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Edges get a grab band of at most 30% of the selection's size and at most 15% of the limit
	 * area's, so opposite edges never both match. Example: a selection 300..700 wide in a 900-wide
	 * limit gives a band of min(120, 135) = 120, so a touch at x = 320 halfway down grabs LEFT. A
	 * touch inside but away from every edge gives MOVE, one outside gives NONE.
	 */
	private SelectMode getSelectModeAt(int x, int y) {
		float handlePad = Math.min(screenSelectedArea.width() * 0.30f, limitArea.width() * 0.15f);
		float handleVPad = Math.min(screenSelectedArea.height() * 0.30f, limitArea.height() * 0.15f);

		float minHorizontalDist = Float.MAX_VALUE;
		
		SelectMode result = SelectMode.NONE;
		
		// Side edges count only when the touch lies within the selection's vertical span.
		if (Math.abs(y - screenSelectedArea.centerY()) <= screenSelectedArea.height() / 2) {

			float leftDist = Math.abs(x - screenSelectedArea.left);
			float rightDist = Math.abs(x - screenSelectedArea.right);
			
			if (leftDist <= handlePad && leftDist < minHorizontalDist) {
				result = SelectMode.LEFT;
				minHorizontalDist = leftDist;
			} else if (rightDist <= handlePad && rightDist < minHorizontalDist) {
				result = SelectMode.RIGHT;
				minHorizontalDist = rightDist;
			}
			
		}
		
		// Top and bottom compare against minHorizontalDist, so near a corner the closer edge wins
		// and a tie keeps the side edge.
		if (Math.abs(x - screenSelectedArea.centerX()) <= screenSelectedArea.width() / 2) {
			
			float topDist = Math.abs(y - screenSelectedArea.top);
			float bottomDist = Math.abs(y - screenSelectedArea.bottom);
			
			if (topDist <= handleVPad && topDist < minHorizontalDist) {
				result = SelectMode.TOP;
			} else if (bottomDist <= handleVPad && bottomDist < minHorizontalDist) {
				result = SelectMode.BOTTOM;
			}
			
		}
		

		if (result == SelectMode.NONE) {
			if (screenSelectedArea.contains(x, y)) {
				return SelectMode.MOVE;
			} else {
				return SelectMode.NONE;
			}
		} else {
			return result;	
		}
	}
	
	/**
	 * dx and dy are last minus current, so subtracting them adds the finger's movement. Each edge
	 * is clamped to the limit area and kept at least minSelectionSize from the opposite edge.
	 * Example: left 300, right 700, minimum width 225, finger moving from 320 to 600 gives 300 +
	 * 280 = 580, capped at 700 - 225 = 475.
	 */
	private void applyDrag(int x, int y, Point lastPosition) {
		int dx = lastPosition.x - x;
		int dy = lastPosition.y - y;
		
		switch (selectMode) {
			case LEFT:
				screenSelectedArea.left = Math.min(screenSelectedArea.right - minSelectionSize.x, Math.max(limitArea.left, screenSelectedArea.left - dx));
				break;
			case RIGHT:
				screenSelectedArea.right = Math.max(screenSelectedArea.left + minSelectionSize.x, Math.min(limitArea.right, screenSelectedArea.right - dx));
				break;
			case TOP:
				screenSelectedArea.top = Math.min(screenSelectedArea.bottom - minSelectionSize.y, Math.max(limitArea.top, screenSelectedArea.top - dy));
				break;
			case BOTTOM:
				screenSelectedArea.bottom = Math.max(screenSelectedArea.top + minSelectionSize.y, Math.min(limitArea.bottom, screenSelectedArea.bottom - dy));
				break;
			case MOVE:
				// For MOVE the shift is clamped so neither side leaves the limit area and the size
				// is unchanged; with 20 pixels free on the left, a 50-pixel leftward drag moves
				// only 20.
				dx = Math.min(limitArea.right - screenSelectedArea.right, Math.max(limitArea.left - screenSelectedArea.left, -dx));
				dy = Math.min(limitArea.bottom - screenSelectedArea.bottom, Math.max(limitArea.top - screenSelectedArea.top, -dy));
				screenSelectedArea.offset(dx, dy);
		}
	}
	
	protected void initialize(Context context) {
		// The flag makes any later call do nothing.
		if (!initialized) {
			// A hardware layer gives the view its own offscreen buffer, so the DST_IN mask cuts
			// only this view's pixels rather than what lies beneath it.
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			
			// 4 dp converted to pixels for the current screen density.
			handleStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
			strokePaint.setStrokeWidth(handleStrokeWidth);
			
			arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.create_tattoo_arrow);
			arrowSrcRect.set(0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight());

			initialized = true;
		}
	}
	
	/**
	 * Draws one edge line plus an arrow box centred on that edge's midpoint and sized 10% of the
	 * view each way; the line runs half a stroke past both corners so neighbouring lines join
	 * without a notch. Modes other than the four edges draw nothing.
	 */
	private void drawHandle(Canvas canvas, Rect screenRect, SelectMode handleMode) {
		boolean enabled = false;
		boolean vertical = false;
		
		float handleWidth = EDGE_RATIO.x * getWidth();
		float handleHeight = EDGE_RATIO.y * getHeight();
		
		switch (handleMode) {
			case LEFT:
				vertical = false;
				enabled = true;
				handleStart.set(screenRect.left, screenRect.top - handleStrokeWidth/2);
				handleEnd.set(screenRect.left, screenRect.bottom + handleStrokeWidth/2);
				arrowDstRect.set(screenRect.left - handleWidth/2, screenRect.centerY() - handleHeight/2, screenRect.left + handleWidth/2, screenRect.centerY() + handleHeight/2);
				
				break;
			case RIGHT:
				vertical = false;
				enabled = true;
				handleStart.set(screenRect.right, screenRect.top - handleStrokeWidth/2);
				handleEnd.set(screenRect.right, screenRect.bottom + handleStrokeWidth/2);
				arrowDstRect.set(screenRect.right - handleWidth/2, screenRect.centerY() - handleHeight/2, screenRect.right + handleWidth/2, screenRect.centerY() + handleHeight/2);
				
				break;
			case TOP:
				vertical = true;
				enabled = true;
				handleStart.set(screenRect.left - handleStrokeWidth/2, screenRect.top);
				handleEnd.set(screenRect.right + handleStrokeWidth/2, screenRect.top);
				arrowDstRect.set(screenRect.centerX() - handleWidth/2, screenRect.top - handleHeight/2, screenRect.centerX() + handleWidth/2, screenRect.top + handleHeight/2);
				
				break;
			case BOTTOM:
				vertical = true;
				enabled = true;
				handleStart.set(screenRect.left - handleStrokeWidth/2, screenRect.bottom);
				handleEnd.set(screenRect.right + handleStrokeWidth/2, screenRect.bottom);
				arrowDstRect.set(screenRect.centerX() - handleWidth/2, screenRect.bottom - handleHeight/2, screenRect.centerX() + handleWidth/2, screenRect.bottom + handleHeight/2);
				
				break;
			default:
				break;
		}
		
		if (enabled) {
			// Every handle turns magenta while the whole rectangle is being moved; otherwise only
			// the grabbed one does.
			strokePaint.setColor(selectMode == SelectMode.MOVE || selectMode == handleMode ? MAGENTA_COLOR : RED_COLOR);
			canvas.drawLine(handleStart.x, handleStart.y, handleEnd.x, handleEnd.y, strokePaint);

			// CENTER scales the arrow uniformly to fit the box and centres it; preRotate prepends
			// the turn, so it happens about the bitmap's own centre before scaling.
			arrowMatrix.setRectToRect(arrowSrcRect, arrowDstRect, Matrix.ScaleToFit.CENTER);
			// the arrow bitmap is turned by 90 degrees for the top and bottom handles
			if (vertical) {
				arrowMatrix.preRotate(90, arrowBitmap.getWidth() /2, arrowBitmap.getHeight()/2);
			}
			
			arrowPaint.setColorFilter( selectMode == SelectMode.MOVE || selectMode == handleMode ? MAGENTA_LIGHTING_FILTER : RED_LIGHTING_FILTER);
			
			canvas.drawBitmap(arrowBitmap, arrowMatrix, arrowPaint);				
		}
	}
	
	protected void drawHandles(Canvas canvas) {
		// the currently selected handle goes last so it is drawn on top
		drawOrder.clear();
		// Other handles are inserted at the front, so with TOP grabbed the list becomes BOTTOM,
		// RIGHT, LEFT, TOP.
		for (SelectMode handleMode: EDGE_MODES) {
			if (handleMode == selectMode) {
				drawOrder.add(handleMode);				
			} else {
				drawOrder.add(0, handleMode);
			}
		}

		for (SelectMode handleMode : drawOrder) {
			drawHandle(canvas, screenSelectedArea, handleMode);
		}
		
	}
	
	public boolean isSelectionValid() {
		return isAreaValid(getSelectedOrgArea());
	}
	
	/**
	 * Valid means positive width and height and some overlap with the unit square that
	 * getSelectedOrgArea normalises into; the all-zero rect returned without a base bitmap fails.
	 */
	protected boolean isAreaValid(RectF area) {
		RectF baseOrigArea = new RectF(0, 0, 1.0f, 1.0f);
		return RectF.intersects(area, baseOrigArea) && area.width() > 0 && area.height() > 0;
	}
	
	/**
	 * Keeps the mask for onDraw and hands the original to the superclass as the base bitmap.
	 */
	public void setBitmaps(Bitmap originalBitmap, Bitmap maskBitmap) {
		this.maskBitmap = maskBitmap;
		
		setBaseBitmap(originalBitmap, false, true);
	}

	/**
	 * Ignores its arguments and uses the same 5%-per-side inset of the view as limitArea,
	 * truncated to whole pixels; for 1000x800 that is (50, 40, 950, 760).
	 */
	@Override
	protected RectF getInitialArea(int width, int height, Bitmap orgBitmap) {
		return new RectF((int)(EDGE_RATIO.x / 2 * getWidth()), (int)(EDGE_RATIO.y / 2 * getHeight()), (int)((1 - EDGE_RATIO.x / 2)  * getWidth()), (int)((1 - EDGE_RATIO.y / 2) * getHeight()));
	}
	
	// selected area mapped back onto the base bitmap, as fractions of its size
	public RectF getSelectedOrgArea() {
		// The inverse of the base matrix takes screen pixels to bitmap pixels; if the matrix
		// cannot be inverted, screenToOriginal stays identity.
		Matrix screenToOriginal = new Matrix();
		getBaseCurrentMatrix().invert(screenToOriginal);
		
		RectF result = new RectF(screenSelectedArea);
		
		screenToOriginal.mapRect(result);
		
		RectF normalized = new RectF();
		
		Bitmap bitmap = getBaseBitmap();
		if (bitmap != null) {
			// Edges are clamped to the bitmap, right and bottom to its last pixel, then divided by
			// its size: for a 1000-wide bitmap, x from -20 to 1200 becomes 0 to 0.999. A selection
			// lying wholly past one edge ends with left above right, which isAreaValid rejects.
			normalized.left = Math.max(0, result.left) / bitmap.getWidth();
			normalized.top = Math.max(0, result.top) / bitmap.getHeight();
			normalized.right = Math.min(bitmap.getWidth() - 1, result.right) / bitmap.getWidth();
			normalized.bottom = Math.min(bitmap.getHeight() - 1, result.bottom) / bitmap.getHeight();			
		}

		return normalized;
	}
	
	/**
	 * Returns null in place of a selection that isAreaValid rejects.
	 */
	public RectF getSelectedOrgAreaIfValid() {
		RectF selectedOrgArea = getSelectedOrgArea();
		return selectedOrgArea != null && isAreaValid(selectedOrgArea) ? selectedOrgArea : null;
	}

	@SuppressLint("WrongCall")
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		// The clip keeps the base bitmap and the mask inside the limit area.
		if (limitArea != null) {
			canvas.clipRect(limitArea);
		}
		
		super.onDraw(canvas);
		
		// Uses the base matrix so the mask lines up with the base bitmap as drawn.
		if (maskBitmap != null) {
			canvas.drawBitmap(maskBitmap, getBaseCurrentMatrix(), maskPaint);				
		}
		
		// Restored before the handles so they are neither clipped nor cut by the mask, since
		// arrows reach half their box past the selection's edge.
		canvas.restore();
		
		if (getBaseBitmap() != null && screenSelectedArea != null) {
			drawHandles(canvas);	
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state is read as a Bundle, matching what onSaveInstanceState returns. The selection,
		// still in screen pixels, is set before the superclass restore, and updateLayout only
		// builds a default when it is null, so the restored rectangle is kept.
		screenSelectedArea = ((Bundle) state).getParcelable(SCREEN_SELECTED_AREA_KEY);
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle parcelable = (Bundle) super.onSaveInstanceState();
		parcelable.putParcelable(SCREEN_SELECTED_AREA_KEY, screenSelectedArea);
		return parcelable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a base bitmap no selection is edited and events go to the superclass.
		if (getBaseBitmap() == null) {
			return super.onTouchEvent(event);
		}
		
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		// ACTION_MASK drops the pointer index bits; only the four listed actions change the drag
		// state.
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A touch outside the selection yields NONE, so no drag starts and the event falls
				// through to the superclass.
				selectMode = getSelectModeAt(x, y);
				lastTouch.set(x, y);
				dragging = selectMode != SelectMode.NONE;
				break;
			case MotionEvent.ACTION_MOVE:					
				if (dragging) {
					applyDrag((int)event.getX(), (int)event.getY(), lastTouch);
					// Updating after each move makes the next delta incremental, even when a clamp
					// held the edge still.
					lastTouch.set(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
				selectMode = SelectMode.NONE;
				dragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				selectMode = SelectMode.NONE;
				dragging = false;
				break;
		}
		
		// Events are consumed and the view redrawn only while a drag is active.
		if (dragging) {
			invalidate();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
		
	}

	@Override
	protected void updateLayout() {
		super.updateLayout();
		
		// Skipped until the view has a size, leaving the selection and bounds unset.
		if (getWidth() > 0 && getHeight() > 0) {
			if (screenSelectedArea == null) {
				// The default selection is the middle 40% of the view: for 1000x800, (300, 240,
				// 700, 560).
				screenSelectedArea = new Rect((int)(getWidth() * 0.30f), (int)(getHeight() * 0.30f), (int)(getWidth() * 0.70f), (int)(getHeight() * 0.70f));				
			}
			
			limitArea = new Rect((int)(EDGE_RATIO.x / 2 * getWidth()), (int)(EDGE_RATIO.y / 2 * getHeight()), (int)((1 - EDGE_RATIO.x / 2)  * getWidth()), (int)((1 - EDGE_RATIO.y / 2) * getHeight()));			
			// The minimum selection is a quarter of the limit area each way, e.g. 225x180 for a
			// 900x720 limit.
			minSelectionSize = new Point((int)(limitArea.width() * 0.25f), (int)(limitArea.height() * 0.25f));
		}
		invalidate();
	}
}
