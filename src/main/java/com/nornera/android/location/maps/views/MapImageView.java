/*
 * Renders one retail map floor as a scalable view: a base picture built from the map image, a
 * highlight picture for the selected store, and store name labels fitted into each store's text
 * rectangle. Colours for stores and hall are written into the image's elements as fill attributes
 * before the base picture is rebuilt. Because of that, colour setters called before setMapData
 * take effect once map data arrives. Taps go through onPointTapped, which selects a store by
 * matching the tapped element id against the Store list for the current map. The scale pushed in
 * by setScale decides when labels are drawn and when they may be shortened.
 */
package com.nornera.android.location.maps.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;
import android.view.View;

import com.nornera.android.core.resources.ui.interfaces.Centralizable;
import com.nornera.android.core.resources.ui.interfaces.InteractiveChildInterface;
import com.nornera.android.core.resources.ui.interfaces.MapDrawable;
import com.nornera.android.core.resources.ui.util.UIUtil;
import com.nornera.android.core.resources.ui.views.ScalableViewInterface;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.models.RetailMap;
import com.nornera.android.location.models.RetailMapImage;
import com.nornera.android.location.models.Store;
import com.nornera.android.location.private_.MapElement;

import java.util.List;

public class MapImageView extends View implements InteractiveChildInterface, Centralizable, ScalableViewInterface
{
	private RetailMapImage					mapDrawable;
	private PictureDrawable					basePicture;
	private PictureDrawable					selectedPicture;

	/**
	 * Fill strings for store and hall elements; each stays null until its setter runs, and
	 * setMapData applies only those already set.
	 */
	private String							storesColor;
	private String							hallColor;
	/**
	 * Default fill for the selected store's element; setHighlightColor replaces it with an RGB
	 * string.
	 */
	private String							highlightColor	= "#E59933";
	private Store							selectedStore;
	private RetailMap	mRetailMap;

	/**
	 * Absolute zoom set through setScale; it starts at 0, so no labels appear until a scale above
	 * 0.55 arrives.
	 */
	private float							scale;
	private final Matrix					absoluteScaleMatrix		= new Matrix();
	private List<Store>						mStores;
	/**
	 * Shared by every label; drawStoreLabel changes its text size per store, so each label sets
	 * the size before measuring.
	 */
	private final Paint		textPaint						= new Paint();

	public MapImageView(Context context)
	{
		super(context);

		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (basePicture != null)
		{
			canvas.drawPicture(basePicture.getPicture());
		}

		// The selection is drawn only when the selected store belongs to the map currently shown,
		// so a store picked on another floor leaves no highlight here.
		if (selectedPicture != null && selectedStore != null && selectedStore.getRetailMapId().equals(mRetailMap.getId()))
		{
			canvas.drawPicture(selectedPicture.getPicture());
		}

		if(scale > 0.55f)
		{
			drawStoreLabels(canvas);
		}
	}

	private void drawStoreLabels(Canvas canvas)
	{
		if(mStores == null || mRetailMap == null)
		{
			return;
		}

		// Parent limits are computed lazily, at most once per draw, and only after a named store
		// on this map is found.
		float[] limits = null;

		for (Store mStore : mStores)
		{
			if (Validator.isNullOrEmpty(mStore.getName()) || Validator.isNullOrEmpty(mStore.getRetailMapId()))
			{
				continue;
			}

			if (!mStore.getRetailMapId().equals(mRetailMap.getId()))
			{
				continue;
			}

			if (limits == null)
			{
				limits = getParentLimits();
			}

			// Labels whose anchor lies outside the parent's visible area plus margin are skipped.
			if (isStoreInLimits(mStore, limits[0], limits[1], limits[2], limits[3]))
			{
				drawStoreLabel(canvas, mStore);
			}
		}
	}

	private void drawStoreLabel(Canvas canvas, Store store)
	{
		String storeName = store.getName();

		Rect textRect = new Rect();
		// Starts at the rectangle height, capped at 48. Example: a 200×40 rectangle gives size 40
		// and paddings of 40 and 4, so the text must measure at most 160 wide and 36 high.
		textPaint.setTextSize(Math.min(store.getTextRectHeight(), 48f));
		textPaint.getTextBounds(storeName, 0, storeName.length(), textRect);

		float xPadding = 0.2f * store.getTextRectWidth();
		float yPadding = 0.1f * store.getTextRectHeight();

		if(!fitsWithin(textRect, store.getTextRectWidth(), store.getTextRectHeight(), xPadding, yPadding))
		{
			float width = textRect.right - textRect.left;
			float height = textRect.bottom - textRect.top;

			// Scales the size so the text fills the padded rectangle along the tighter axis.
			// Example: size 40 measuring 250×30 in a 200×40 rectangle gives sx = 40·160/250 = 25.6
			// and sy = 40·36/30 = 48, so 25.6 is used.
			float sx = textPaint.getTextSize() * (store.getTextRectWidth() - xPadding) / width;
			float sy = textPaint.getTextSize() * (store.getTextRectHeight() - yPadding) / height;

			float newTextSize = Math.min(sx, sy);
			// Below 16 the label is dropped while scale is under 1.1; at higher zoom it is drawn
			// at size 16 and shortened instead.
			if (newTextSize < 16)
			{
				if (scale < 1.1f)
				{
					return;
				}
				else
				{
					textPaint.setTextSize(16f);
					textPaint.getTextBounds(storeName, 0, storeName.length(), textRect);

					width = textRect.right - textRect.left;
					height = textRect.bottom - textRect.top;

					// Estimates how many characters fit by scaling the name length by the
					// rectangle-to-text ratio on each axis. Example: a 20-character name measuring
					// 100×12 at size 16 in a 200×40 rectangle gives min(40, 66) = 40, clamped to
					// 20, so the first 18 characters plus an ellipsis are drawn. The floor of 2
					// keeps substring from getting a negative end.
					int numSkip = Math.min(
							(int) (storeName.length() * store.getTextRectWidth() / width),
							(int) (storeName.length() * store.getTextRectHeight() / height)
					);

					numSkip = Math.max(Math.min(storeName.length(), numSkip), 2);
					storeName = storeName.substring(0, numSkip - 2) + "\u2026";
				}
			}
			else
			{
				textPaint.setTextSize(newTextSize);
			}
		}

		canvas.save();
		// Measures again because the size or text may have changed above; h centres the text
		// vertically on the anchor.
		textPaint.getTextBounds(storeName, 0, storeName.length(), textRect);
		float h = (textRect.bottom - textRect.top);

		// The angle is in radians, converted to degrees and applied around the anchor; save and
		// restore keep the rotation from carrying into later labels.
		canvas.rotate((float) (store.getTextRectAngle() * 180 / Math.PI), store.getTextRectX(), store.getTextRectY());
		canvas.drawText(storeName, store.getTextRectX(), store.getTextRectY() + h / 2f, textPaint);

		canvas.restore();
	}

	private void refreshBasePicture(boolean highlight)
	{
		if (mapDrawable == null)
		{
			return;
		}

		// The highlight flag is passed through to createPicture; setMapData passes true only when
		// both colours are set.
		basePicture = mapDrawable.createPicture(highlight);
		invalidate();
	}

	private boolean fitsWithin(Rect textRect, float width, float height, float xPadding, float yPadding)
	{
		return (textRect.right - textRect.left) + xPadding <= width && (textRect.bottom - textRect.top) + yPadding <= height;
	}

	private boolean isStoreInLimits(Store store, float xMin, float yMin, float xMax, float yMax)
	{
		final float xOnMap = store.getTextRectX();
		final float yOnMap = store.getTextRectY();

		// Comparisons are strict, so an anchor exactly on a limit counts as outside.
		return xOnMap > xMin && xOnMap < xMax && yOnMap > yMin && yOnMap < yMax;
	}

	private void applyStoresColor()
	{
		if (mapDrawable == null)
		{
			return;
		}

		List<MapElement> stores = mapDrawable.getStoreElements();
		for (MapElement store : stores)
		{
			store.setAttribute("fill", storesColor);
		}
	}

	public void clearSelection()
	{
		resetSelection();
	}

	public void onPointTapped(PointF point)
	{
		selectStoreAt(point);
	}

	private void selectStoreAt(PointF point)
	{
		final MapElement store = mapDrawable.findElementAt(point);

		// A tap on no element, or one made before stores or map data are set, clears the
		// selection.
		if (store == null || this.mStores == null || mRetailMap == null)
		{
			resetSelection();
			invalidate();
			return;
		}

		final String storeId = store.getId();
		// Tapping the store that is already selected changes nothing.
		if (selectedStore != null && selectedStore.getRetailMapId().equals(mRetailMap.getId()) &&
				selectedStore.getSvgId().equals(storeId))
		{
			return;
		}

		Store foundStore = null;
		for (Store s : this.mStores)
		{
			if (s.getSvgId().equals(storeId) && s.getRetailMapId().equals(mRetailMap.getId()))
			{
				foundStore = s;
				break;
			}
		}

		// The old selection is cleared before the lookup result is checked, so a tap on an element
		// with no matching Store leaves nothing selected.
		clearSelection();

		if (foundStore == null)
		{
			return;
		}

		selectedStore = foundStore;
		// The fill is set on the element before the element picture is built from the drawable.
		store.setAttribute("fill", highlightColor);
		selectedPicture = mapDrawable.createElementPicture(store.getId());

		invalidate();
	}

	private void applyHallColor()
	{
		if (mapDrawable == null)
		{
			return;
		}

		MapElement hall = mapDrawable.getHallElement();
		hall.applyAttribute("fill", hallColor);
	}

	private void resetSelection()
	{
		selectedStore = null;
		selectedPicture = null;
	}

	// Visible area of the parent, extended by a margin, in this view's coordinates
	@SuppressLint("NewApi")
	private float[] getParentLimits()
	{
		// Inverting a copy leaves the matrix from getMatrix unchanged; the inverse maps parent
		// pixels into this view's coordinates.
		Matrix m = new Matrix(getMatrix());
		m.invert(m);
		View p = (View) getParent();

		// A 100-pixel margin beyond each parent edge lets labels whose anchor sits just off-screen
		// still be drawn.
		float[] minPoint = new float[] { -100, -100 };
		float[] maxPoint = new float[] { p.getWidth() + 100, p.getHeight() + 100 };

		m.mapPoints(minPoint);
		m.mapPoints(maxPoint);

		return new float[] { minPoint[0], minPoint[1], maxPoint[0], maxPoint[1] };
	}

	public void setMapData(RetailMap mapData, RetailMapImage drawable)
	{
		mRetailMap = mapData;
		mapDrawable = drawable;

		if (storesColor != null)
		{
			applyStoresColor();
		}
		if (hallColor != null)
		{
			applyHallColor();
		}

		// Colours are written into the elements first so the rebuilt picture uses them;
		// requestLayout follows because onMeasure takes its size from the new drawable.
		refreshBasePicture(hallColor != null && storesColor != null);
		requestLayout();
	}

	public Store findStoreAt(PointF point)
	{
		if (mapDrawable == null || mStores == null)
		{
			return null;
		}

		// Unlike selectStoreAt, this leaves the selection alone and returns the first Store on the
		// current map with the tapped element's SVG id.
		String storeId = mapDrawable.findElementIdAt(point);
		if (storeId == null)
		{
			return null;
		}

		for (Store store : mStores)
		{
			if (store.getRetailMapId().equals(mRetailMap.getId()) && storeId.equals(store.getSvgId()))
			{
				return store;
			}
		}
		return null;
	}

	public void clearDrawable()
	{
		mapDrawable = null;
	}

	public MapDrawable getMapDrawable()
	{
		return mapDrawable;
	}

	@Override
	public float getRealX()
	{
		// Real bounds come from the drawable's floor geometry, or 0 when there is no drawable.
		return mapDrawable != null ? mapDrawable.getFloorX() : 0f;
	}

	@Override
	public float getRealY()
	{
		return mapDrawable != null ? mapDrawable.getFloorY() : 0f;
	}

	@Override
	public float getXOnMap()
	{
		return 0;
	}

	@Override
	public float getYOnMap()
	{
		return 0;
	}

	@Override
	public float getRealWidth()
	{
		return mapDrawable != null ? mapDrawable.getFloorWidth() : 0f;
	}

	@Override
	public float getRealHeight()
	{
		return mapDrawable != null ? mapDrawable.getFloorHeight() : 0f;
	}

	@Override
	public float getXOffset()
	{
		return 0;
	}

	@Override
	public float getYOffset()
	{
		return 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mapDrawable != null)
		{
			// The view takes the drawable's size, truncated to int, whatever the parent's measure
			// specs ask.
			setMeasuredDimension((int) mapDrawable.getWidth(), (int) mapDrawable.getHeight());
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}


	public void setHallColor(int color)
	{
		final String colorString = UIUtil.colorToStringRGB(color);

		// An unchanged colour returns early, which skips rebuilding the base picture.
		if(colorString.equals(hallColor))
		{
			return;
		}

		hallColor = colorString;
		applyHallColor();
		// Rebuilds with highlight true even when the stores colour is not set yet.
		refreshBasePicture(true);
	}

	public void setHighlightColor(int color)
	{
		highlightColor = UIUtil.colorToStringRGB(color);
	}

	public void setStores(List<Store> stores)
	{
		// The list is kept by reference; labels and lookups filter it by the current map's id.
		this.mStores = stores;
	}

	public void setStoresColor(int color)
	{
		final String colorString = UIUtil.colorToStringRGB(color);

		if(colorString.equals(storesColor))
		{
			return;
		}

		storesColor = colorString;
		applyStoresColor();
		refreshBasePicture(true);
	}

	public void setTextColor(int color)
	{
		textPaint.setColor(color);
	}

	@Override
	public float getScale()
	{
		return scale;
	}

	@Override
	public boolean setScale(float absoluteScale)
	{
		// absoluteScaleMatrix is kept in step with scale; the return value is always false.
		if (scale != absoluteScale)
		{
			scale = absoluteScale;
			absoluteScaleMatrix.reset();
			absoluteScaleMatrix.setScale(scale, scale);
		}

		return false;
	}

	@Override
	public boolean isScalable()
	{
		return true;
	}

	@Override
	public boolean isToChangeScaleBoundaries()
	{
		return true;
	}

	@Override
	public boolean isToFitOnScreen()
	{
		return true;
	}
}
