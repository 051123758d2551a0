/*
 * Auto-complete text field that shows a clear icon at its right edge while it has focus and holds
 * text; releasing a touch over that icon empties the text and calls the ClearListener. The view
 * registers itself as its own touch and focus listener. It stores any listeners set from outside
 * in fields and forwards each event to them after its own handling. updateClearButton recomputes
 * the icon's visibility and size.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class ClearableAutoCompleteTextView extends AutoCompleteTextView implements View.OnFocusChangeListener, View.OnTouchListener
{
	private ClearListener clearListener;
	
	private BitmapDrawable clearDrawable;
	private boolean showClearButton;

	private OnFocusChangeListener focusListener;
	private OnTouchListener touchListener;
	
	private boolean initialized;

	public ClearableAutoCompleteTextView(Context context)
	{
		super(context);
		init();
	}

	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	final void updateClearButton()
	{
		showClearButton = clearDrawable != null && hasFocus() && getText() != null && getText().length() > 0;
		
		if(clearDrawable != null)
		{
			// The icon is half the view height, with its width scaled to keep the bitmap's aspect
			// ratio. For example, an 80 px tall view and a 48x32 bitmap give a 40 px tall, 60 px
			// wide icon. Before layout the height is 0, so the bounds are empty.
			int height = (int)(getHeight() * 0.5f);
			int width = (int)((float)clearDrawable.getIntrinsicWidth() / clearDrawable.getIntrinsicHeight() * height);
			clearDrawable.setBounds(0, 0, width, height);
		}
		
		Drawable[] drawables = this.getCompoundDrawables();
		// Only the right slot (index 2) changes; the left, top and bottom drawables are passed
		// back unchanged.
		setCompoundDrawables(drawables[0], drawables[1], showClearButton ? clearDrawable : null, drawables[3]);
		invalidate();
	}

	private void init()
	{
		if(!initialized)
		{
			// These are super calls because the overrides below only store an outside listener and
			// never register it.
			super.setOnTouchListener(this);
			super.setOnFocusChangeListener(this);

			addTextChangedListener(new ClearTextWatcher(this));
			updateClearButton();
			
			initialized = true;
		}
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		updateClearButton();
		if(focusListener != null)
		{
			focusListener.onFocusChange(view, hasFocus);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		if(showClearButton && getCompoundDrawables()[2] != null)
		{
			if(motionEvent.getAction() == MotionEvent.ACTION_UP)
			{
				// A release counts as a hit when x lies past the width minus the right compound
				// padding, which covers the icon area.
				if(motionEvent.getX() > getWidth() - getCompoundPaddingRight())
				{
					setText("");
					if(clearListener != null)
						clearListener.onClear();
				}
			}
		}
		
		// With no outside listener this returns false, so the normal text handling still processes
		// the touch.
		return touchListener != null ? touchListener.onTouch(view, motionEvent) : false;
	}

	public void setClearBitmap(Bitmap bitmap)
	{
		clearDrawable = bitmap != null ? new BitmapDrawable(bitmap) : null;
		updateClearButton();
	}
	
	public void setListener(ClearListener listener)
	{
		clearListener = listener;
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener focusListener)
	{
		this.focusListener = focusListener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener touchListener)
	{
		this.touchListener = touchListener;
	}
}
