package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class UsersContentThumbImageView extends ImageView {

	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	private Bitmap defaultBitmap;

	public UsersContentThumbImageView(Context context) {
		super(context);
	}

	public UsersContentThumbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UsersContentThumbImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A drawable that is not a BitmapDrawable, or one whose bitmap is null, makes the view
		// draw the default bitmap instead.
		Bitmap bitmap = defaultBitmap;
		Drawable drawable = getDrawable();
		
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
			if(bitmap == null) {
				bitmap = defaultBitmap;
			}
		}

		try {
			int dW = getWidth();
			int dH = getHeight();
			// Nothing is drawn before layout or when no bitmap exists. super.onDraw is never
			// called, so ImageView's own scaling is bypassed.
			if (bitmap != null && dW > 0 && dH > 0) {
				int bitmapW = bitmap.getWidth();
				int bitmapH = bitmap.getHeight();
				// Takes the largest centered region of the bitmap that has the view's aspect
				// ratio. For example, a 400x400 bitmap in a 200x100 view gives scale 2, a 400x200
				// source at (0,100), drawn into 200x100.
				float scaleF = Math.min((float) bitmapW / (float) dW, (float) bitmapH / (float) dH);
				int srcDW = (int) (dW * scaleF);
				int srcDH = (int) (dH * scaleF);
				
				int srcX = (bitmapW - srcDW) / 2;
				int srcY = (bitmapH - srcDH) / 2;
				
				srcRect.set(srcX, srcY, srcX + srcDW, srcY + srcDH);
				dstRect.set(0, 0, dW, dH);
				
				canvas.drawBitmap(bitmap, srcRect, dstRect, null);
			}
		} catch (Exception e) {
			Log.e("UsersContentThumbImageView", "Exception while drawing view: "
					+ e.getMessage());
		}
	}
	
	public void setDefaultThumbBitmap(Bitmap bitmap) {
		defaultBitmap = bitmap;
	}
	
}
