/*
 * Shrinks a TextView's text until it fits its content area, and turns fractional padding into
 * pixels. The fit entry points fill in missing arguments in turn, from fit to fitWithFlags to
 * fitWithSize to fitText, which runs the search and reports the chosen size. RelPadding carries
 * per-side or shared fractions, either parsed from the TextFitButton XML attributes or built in
 * code, and applyRelPadding applies them against a view's size.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;

public class TextFitHelper2 {
	public interface OnTextSizeChangedListener
	{
		public void onTextSizeChanged(float textSize);
	}
	
	public interface TextFitView
	{
		public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener);
		public void setTextSize(float size);
		public void setMaxSize(float maxSize);
	}

	public static class RelPadding {
		/**
		 * Each of the five attributes that is absent stays null, so applyRelPadding can fall back
		 * from a side to the shared value.
		 */
		public static RelPadding parse(Context context, AttributeSet attrs) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextFitButton);
			RelPadding rp = new RelPadding(
					readFloat(ta, R.styleable.TextFitButton_textRelPadding),
					readFloat(ta, R.styleable.TextFitButton_textRelPaddingLeft),
					readFloat(ta, R.styleable.TextFitButton_textRelPaddingTop),
					readFloat(ta, R.styleable.TextFitButton_textRelPaddingRight),
					readFloat(ta, R.styleable.TextFitButton_textRelPaddingBottom));
			ta.recycle();
			return rp;
		}

		private static Float readFloat(TypedArray ta, int index) {
			return ta.hasValue(index) ? ta.getFloat(index, 0f) : null;
		}

		public final Float relAll;

		public final Float relLeft;

		public final Float relTop;

		public final Float relRight;

		public final Float relBottom;

		/**
		 * Leaves every side null, so all four sides use relAll.
		 */
		public RelPadding(float relAll) {
			this(Float.valueOf(relAll), null, null, null, null);
		}

		public RelPadding(float relLeft, float relTop, float relRight, float relBottom) {
			this(null, Float.valueOf(relLeft), Float.valueOf(relTop), Float.valueOf(relRight), Float.valueOf(relBottom));
		}

		public RelPadding(Float relAll, Float relLeft, Float relTop, Float relRight, Float relBottom) {
			this.relAll = relAll;
			this.relLeft = relLeft;
			this.relTop = relTop;
			this.relRight = relRight;
			this.relBottom = relBottom;
		}
	}
	
	public static void fit(TextView tv, float maxSize, int maxLines, OnTextSizeChangedListener listener)
	{
		fitWithFlags(tv, maxSize, maxLines, false, listener);
	}

	public static void fitWithFlags(TextView tv, float maxSize, int maxLines, boolean fitOnlyHeight, OnTextSizeChangedListener listener)
	{
		fitWithSize(tv, null, null, maxSize, maxLines, fitOnlyHeight, listener);
	}

	public static void fitWithSize(TextView tv, Integer fitHeight, Integer fitWidth, float maxSize, int maxLines, boolean fitOnlyHeight, OnTextSizeChangedListener listener)
	{
		fitText(tv, tv.getText().toString(), fitHeight, fitWidth, maxSize, maxLines, fitOnlyHeight, listener);
	}

	public static void fitText(TextView tv, String text, Integer fitHeight, Integer fitWidth, float maxSize, int maxLines, boolean fitOnlyHeight, OnTextSizeChangedListener listener)
    {
		float textSize = maxSize;
		// A null size defaults to the view's content area, with the width cut to 95%: a 200-pixel
		// view with 10 pixels of padding per side fits to 171 pixels.
		if(fitHeight == null) {
			fitHeight = tv.getHeight() - tv.getPaddingTop() - tv.getPaddingBottom();
		}
		if(fitWidth == null) {
			fitWidth = (int)((tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight()) * 0.95f);
		}
		if(fitHeight > 0 && fitWidth > 0) {
			TextPaint textPaint = new TextPaint();
			textPaint.setTypeface(tv.getTypeface());

            // The size is decremented before measuring, so the first size tried is maxSize itself,
            // in whole sp steps converted to pixels for the paint. With maxSize 50 and text that
            // first fits at 38, sizes 50 down to 38 are laid out and 38 is set.
            textSize = maxSize + 1;
            StaticLayout layout;
            // With fitOnlyHeight the text may wrap to more than maxLines lines, as long as the
            // first maxLines of them fit the height.
            do {
            	textSize--;
            	textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, tv.getResources().getDisplayMetrics()));
            	layout = new StaticLayout(text, textPaint, fitWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
            }
            // getLineTop(n) is the height of the first n lines. min keeps the index no larger than
            // the line count. It stops at 1 sp, so text that fits at no size does not loop forever.
            while(textSize > 1 && (layout.getLineTop(Math.min(layout.getLineCount(), maxLines)) > fitHeight
            		|| (!fitOnlyHeight && layout.getLineCount() > maxLines)));

            tv.setTextSize(textSize);
		}
		// The listener hears only a size other than maxSize, so text that fits at full size, or a
		// view not yet laid out, reports nothing.
		if(listener != null && maxSize != textSize) {
			listener.onTextSizeChanged(textSize);
		}
	}
	
	public static void applyRelPadding(View view, int width, int height, RelPadding relPadding) {
		// Each side takes its own fraction, else relAll, else 0, and a null relPadding re-applies
		// the current padding. Horizontal fractions scale the width and vertical ones the height:
		// (0.25, 0.1, 0.05, 0.1) on 200x40 gives left 50, top 4, right 10, bottom 4.
		float relAll = relPadding != null && relPadding.relAll != null ? relPadding.relAll.floatValue() :
			0f;
		int left = relPadding == null ? view.getPaddingLeft() :
			relPadding.relLeft != null ? (int)(relPadding.relLeft.floatValue() * width) :
				(int)(relAll * width);
		int top = relPadding == null ? view.getPaddingTop() :
			relPadding.relTop != null ? (int)(relPadding.relTop.floatValue() * height) :
				(int)(relAll * height);
		int right = relPadding == null ? view.getPaddingRight() :
			relPadding.relRight != null ? (int)(relPadding.relRight.floatValue() * width) :
				(int)(relAll * width);
		int bottom = relPadding == null ? view.getPaddingBottom() :
			relPadding.relBottom != null ? (int)(relPadding.relBottom.floatValue() * height) :
				(int)(relAll * height);
		Rect rc = new Rect(left, top, right, bottom);
		view.setPadding(rc.left, rc.top, rc.right, rc.bottom);
	}
}
