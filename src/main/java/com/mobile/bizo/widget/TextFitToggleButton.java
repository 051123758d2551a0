/*
 * A toggle button that refits its label through TextFitHelper2, to one line by default, after
 * turning XML relative padding into pixel padding on each size change. ToggleButton sets its on or
 * off label as text when the checked state changes, so each switch also triggers a refit through
 * onTextChanged.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.mobile.bizo.widget.TextFitHelper2.OnTextSizeChangedListener;
import com.mobile.bizo.widget.TextFitHelper2.RelPadding;
import com.mobile.bizo.widget.TextFitHelper2.TextFitView;

public class TextFitToggleButton extends ToggleButton implements TextFitView
{
	private float maxSize = TextFitHelper.DEFAULT_MAX_SIZE;
	private int maxLines = 1;
	private RelPadding relPadding;
	private OnTextSizeChangedListener textSizeListener; 

	public TextFitToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readRelPadding(context, attrs);
	}

	public TextFitToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readRelPadding(context, attrs);
	}

	public TextFitToggleButton(Context context) {
		// Without attributes relPadding stays null, so size changes keep the existing padding.
		super(context);
	}

	private void updateTextSize() {
		TextFitHelper2.fit(this, maxSize, maxLines, textSizeListener);
	}

	private void readRelPadding(Context context, AttributeSet attrs) {
		relPadding = RelPadding.parse(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Padding comes first because the fit measures the space inside it.
		TextFitHelper2.applyRelPadding(this, w, h, relPadding);
		updateTextSize();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		updateTextSize();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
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

}
