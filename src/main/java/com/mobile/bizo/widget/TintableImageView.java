/*
 * An image view tinted from a color state list, supplied by the XML tintColor attribute or by
 * setColorFilter(ColorStateList). Each drawable state change picks the color again for the current
 * state.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mobile.bizo.applibrary.R;

/**
 * Class for showing ImageView with specific color ColorFilter based on color state list.
 */
public class TintableImageView extends ImageView {
	protected ColorStateList tintColor;

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context) {
		super(context);
	}
	
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
		tintColor = typedArray.getColorStateList(R.styleable.TintableImageView_tintColor);
		typedArray.recycle();
	}

	private void applyTint() {
		// States that are not listed fall back to transparent, which with ImageView's default
		// source-atop mode leaves the image unchanged.
		setColorFilter((tintColor.getColorForState(getDrawableState(), Color.TRANSPARENT)));
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only a stateful list can change color between states, so other lists are not re-applied.
		if (tintColor != null && tintColor.isStateful()) {
			applyTint();
		}
	}

	public void setColorFilter(ColorStateList tintColor) {
		this.tintColor = tintColor;
		// The tint applies at once for the current state; later state changes re-apply it only if
		// the list is stateful.
		super.setColorFilter(tintColor.getColorForState(getDrawableState(), Color.TRANSPARENT));
	  }
}
