/*
 * A text view that refits its text through TextFitHelper2 on every size or text change, allowing
 * up to 100 lines by default. setSizeLocked freezes the fit, and setFitOnlyHeight makes it check
 * only the height. Neither setter refits by itself, so each takes effect from the next size or
 * text change.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextFitTextView extends TextView implements TextFitHelper2.TextFitView {

	protected float maxSize = TextFitHelper.DEFAULT_MAX_SIZE;
	protected int maxLines = 100;
	protected TextFitHelper2.OnTextSizeChangedListener textSizeListener;
	protected boolean sizeLocked;
	protected boolean fitOnlyHeight = false;

	public interface TextSizeListener {
		public void onTextSizeChanged(float textSize);
	}

	public TextFitTextView(Context context) {
		super(context);
	}

	public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The fit runs before super and uses the new width and height, which getWidth and
		// getHeight already report here.
		updateTextSize();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		updateTextSize();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public void setMaxLines(int maxlines) {
		// Stores the limit for fitting only; TextView's own line limit is left as it is.
		this.maxLines = maxlines;
	}

	@Override
	public void setOnTextSizeChangedListener(TextFitHelper2.OnTextSizeChangedListener listener) {
		this.textSizeListener = listener;
	}
	
	protected void updateTextSize() {
		if(isSizeLocked()) {
			return;
		}
		
		TextFitHelper2.fitWithFlags(this, maxSize, maxLines, fitOnlyHeight, textSizeListener);
	}
	
	public boolean isSizeLocked() {
		return sizeLocked;
	}

	public void setSizeLocked(boolean sizeLocked) {
		this.sizeLocked = sizeLocked;
	}

	public boolean isFitOnlyHeight() {
		return fitOnlyHeight;
	}

	public void setFitOnlyHeight(boolean fitOnlyHeight) {
		this.fitOnlyHeight = fitOnlyHeight;
	}
}
