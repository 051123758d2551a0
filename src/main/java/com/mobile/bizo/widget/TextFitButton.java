/*
 * A button whose label size is refitted through TextFitHelper2 whenever its size or text changes,
 * and which can draw a bitmap into a region given as fractional insets. Relative padding, read
 * from XML or set later, is turned into pixel padding before each fit, since the fit measures the
 * space inside the padding. TextFitHelper can group these buttons through the TextFitView setters
 * for the maximum size and the listener.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.mobile.bizo.widget.TextFitHelper2.OnTextSizeChangedListener;
import com.mobile.bizo.widget.TextFitHelper2.RelPadding;
import com.mobile.bizo.widget.TextFitHelper2.TextFitView;

/**
 * Auto-fit text size and can place bitmap icon beside label.
 * You can obtain icon with Resources.getDrawable(id) and then use ((BitmapDrawable)drawable).getBitmap()
 * to obtain bitmap.
 */
public class TextFitButton extends Button implements TextFitView
{
	private float maxSize = TextFitHelper.DEFAULT_MAX_SIZE;
	private int maxLines = 1;
	private RelPadding relPadding;
	private Bitmap icon; 
	private Matrix matrix = new Matrix();
    private RectF textRect;
    private RectF bitmapRect = new RectF();
    private RectF targetRect = new RectF();
    private ScaleToFit scaleType;
    private Paint paint = new Paint();
    private OnTextSizeChangedListener textSizeListener; 

    public TextFitButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readRelPadding(context, attrs);
	}

	public TextFitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readRelPadding(context, attrs);
	}

	public TextFitButton(Context context) {
		super(context);
	}

	private void updateTextSize() {
		TextFitHelper2.fit(this, maxSize, maxLines, textSizeListener);
	}

	private void readRelPadding(Context context, AttributeSet attrs) {
		relPadding = RelPadding.parse(context, attrs);
	}
    
    public void clearIcon(boolean clearMemory) {
    	Bitmap bitmap = icon;
    	if(bitmap != null) {
    		setIcon(null, null, null);
    		if(clearMemory) {
        		// The icon is detached before recycling so that no later draw uses the recycled
        		// bitmap.
        		bitmap.recycle();
    		}
    	}
    }
    
    /**
     * textRect holds fractional insets from each edge, not a rectangle. The icon is drawn only
     * while the bitmap, the insets and the scale type are all non-null.
     */
    public void setIcon(Bitmap bitmap, RectF textRect, ScaleToFit scaleType) {
    	this.icon = bitmap;
    	this.textRect = textRect;
    	this.scaleType = scaleType;
    	invalidate();
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = icon;
		if(bitmap != null && textRect != null && scaleType != null) {
			bitmapRect.set(0,0, bitmap.getWidth(), bitmap.getHeight());
			// With insets (0.025, 0.1, 0.775, 0.1) on a 200x40 button, the target is left 5, top
			// 4, right 45, bottom 36, and the matrix fits the bitmap into it by scaleType. The
			// icon is drawn after super.onDraw, so it lies over the background and the text.
			targetRect.set(
					(int)(getWidth()*textRect.left),
					(int)(getHeight()*textRect.top), 
					(int)(getWidth()*(1f-textRect.right)),
					(int)(getHeight()*(1f-textRect.bottom)));
			matrix.setRectToRect(bitmapRect, targetRect, scaleType);
			paint.setAntiAlias(true);
			canvas.drawBitmap(icon, matrix, paint);
		}
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Padding must be set before fitting because the fit subtracts it from the new width and
		// height.
		TextFitHelper2.applyRelPadding(this, w, h, relPadding);
		updateTextSize();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		updateTextSize();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	public void setIconColorFilter(ColorMatrix colorMatrix) {
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		invalidate();
	}

	@Override
	public void setMaxLines(int maxlines) {
		this.maxLines = maxlines;
	}

	@Override
	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener) {
		this.textSizeListener = listener;
	}

	public void setRelPadding(RelPadding relPadding) {
		this.relPadding = relPadding;
		int width = getWidth();
		int height = getHeight();
		// Before the first layout the size is 0, so the padding is only stored and onSizeChanged
		// applies it later.
		if (width > 0 && height > 0) {
			TextFitHelper2.applyRelPadding(this, width, height, relPadding);
			updateTextSize();
		}
	}
}
