package com.mobile.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridPictureImageView extends ImageView {

	private LockSizeObtainer lockSizeObtainer;
	/**
	 * Reused on every draw to avoid allocating in onDraw.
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
	public void setLockSizeObtainer(LockSizeObtainer lockSizeObtainer) {
		this.lockSizeObtainer = lockSizeObtainer;
	}

	/**
	 * Sets bitmaps of image to be displayed and image which should be drawn over the first image.
	 */
	public void setBitmaps(Bitmap imageBitmap, Bitmap overlayBitmap) {
		this.imageBitmap = imageBitmap;
		this.overlayBitmap = overlayBitmap;
		super.setImageBitmap(imageBitmap);
	}

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
    	// Drawing a recycled bitmap throws, so nothing at all is drawn once the image has been
    	// recycled; a null image still lets the base view draw.
    	if(imageBitmap == null || !imageBitmap.isRecycled()) {
	        super.onDraw(canvas);
	        if(overlayBitmap != null && !overlayBitmap.isRecycled()) {
		        drawRect.set(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
		        // Maps the bitmap bounds through the current image matrix so the overlay covers
		        // exactly the on-screen area of the scaled image.
		        getImageMatrix().mapRect(drawRect);
		        RectF overlayRect = drawRect;
		        if(lockSizeObtainer != null) {
		        	// The obtainer may replace the rect, given the canvas size.
		        	overlayRect = lockSizeObtainer.lockSize(drawRect, canvas.getWidth(), canvas.getHeight());
		        }
		        // A null source rect stretches the whole overlay into the target rect.
		        canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
	        }
    	}
    }
}
