/*
 * An ImageView that paints up to three extras on top of its picture: an overlay bitmap fitted to
 * where the image lands on screen, a second bitmap over the whole view, and a centred black text
 * label near the bottom. setBitmaps stores all four values and hands the image to the base class,
 * and onDraw reads those fields each frame. Each SizeObtainer, when set, replaces the target rect
 * of its bitmap; otherwise the bitmap is stretched over the default rect.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridPictureImageView extends ImageView {

	/**
	 * Gives the rect an overlay is drawn into, from the on-screen image rect and the canvas size.
	 */
	public interface SizeObtainer {
		RectF getSize(RectF imageRect, int canvasWidth, int canvasHeight);
	}

	private SizeObtainer lockSizeObtainer;
	private SizeObtainer newLabelSizeObtainer;
	private Bitmap newLabelBitmap;
	private String label;
	private Paint labelPaint;
	/**
	 * Shared by both bitmap steps in onDraw and reset before each use; the rect passed to a
	 * SizeObtainer is this same object.
	 */
	private RectF drawRect = new RectF();
	private Bitmap overlayBitmap;
	private Bitmap imageBitmap;
	
	public GridPictureImageView(Context context) {
		super(context);
	}
	
	public GridPictureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GridPictureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Sets optional object which obtains image size. 
	 */
	public void setLockSizeObtainer(SizeObtainer lockSizeObtainer) {
		this.lockSizeObtainer = lockSizeObtainer;
	}

	public void setNewLabelSizeObtainer(SizeObtainer newLabelSizeObtainer) {
		this.newLabelSizeObtainer = newLabelSizeObtainer;
	}

	public Bitmap getBitmap() {
		return imageBitmap;
	}

	public Bitmap getLockBitmap() {
		return overlayBitmap;
	}

	/**
	 * Sets bitmaps of image to be displayed and image which should be drawn over the first image.
	 */
	public void setBitmaps(Bitmap imageBitmap, Bitmap overlayBitmap, Bitmap newLabelBitmap, String label) {
		this.imageBitmap = imageBitmap;
		this.overlayBitmap = overlayBitmap;
		this.newLabelBitmap = newLabelBitmap;
		this.label = label;
		invalidate();
		super.setImageBitmap(imageBitmap);
	}

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
    	// Skips all drawing, the base image included, once the image bitmap is recycled, since a
    	// canvas throws when asked to draw a recycled bitmap.
    	if(imageBitmap == null || !imageBitmap.isRecycled()) {
	        super.onDraw(canvas);
	        if(imageBitmap != null && overlayBitmap != null && !overlayBitmap.isRecycled()) {
		        drawRect.set(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
		        // Maps bitmap bounds to screen coordinates, e.g. a 100x50 bitmap scaled by 2 and
		        // shifted by (10,10) gives (10,10)-(210,110).
		        getImageMatrix().mapRect(drawRect);
		        RectF overlayRect = drawRect;
		        if(lockSizeObtainer != null) {
		        	overlayRect = lockSizeObtainer.getSize(drawRect, canvas.getWidth(), canvas.getHeight());
		        }
		        canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
	        }
	        if(newLabelBitmap != null && !newLabelBitmap.isRecycled()) {
		        // This bitmap is placed against the view bounds, not the image bounds.
		        drawRect.set(0, 0, getWidth(), getHeight());
		        RectF labelRect = newLabelSizeObtainer != null ? newLabelSizeObtainer.getSize(drawRect, canvas.getWidth(), canvas.getHeight()) : drawRect;
		        canvas.drawBitmap(newLabelBitmap, null, labelRect, null);
	        }
	        if(label != null) {
		        drawLabel(canvas);
	        }
    	}
    }

	private void drawLabel(Canvas canvas) {
		// Created once and kept.
		if(labelPaint == null) {
			labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			labelPaint.setColor(Color.BLACK);
			labelPaint.setTextAlign(Paint.Align.CENTER);
		}
		// For a 200px-tall view the text is 20px with its baseline at y=190.
		labelPaint.setTextSize(getHeight() * 0.1f);
		canvas.drawText(label, getWidth() / 2f, getHeight() * 0.95f, labelPaint);
	}
}
