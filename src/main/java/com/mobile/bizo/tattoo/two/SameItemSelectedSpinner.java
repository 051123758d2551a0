package com.mobile.bizo.tattoo.two;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that notifies its listener on every setSelection call, also when the same item is selected again.
 */
public class SameItemSelectedSpinner extends Spinner {
	/**
	 * Holds the listener itself; Spinner's own copy is never set.
	 */
	protected OnItemSelectedListener itemSelectedListener;

	public SameItemSelectedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SameItemSelectedSpinner(Context context) {
		super(context);
	}

	/**
	 * Not passed to super, so the listener fires only from setSelection below, never from the base
	 * class.
	 */
	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// Checked after super has applied the position, so both a new and a repeated selection
		// notify.
		if (position == getSelectedItemPosition() && itemSelectedListener != null) {
			itemSelectedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
