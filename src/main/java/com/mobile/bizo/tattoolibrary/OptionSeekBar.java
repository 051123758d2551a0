/*
 * A SeekBar subclass that adds no behaviour of its own; each of its three constructors only passes
 * its arguments to the matching SeekBar constructor.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The seek bar of the simple editor's details panel.
 */
public class OptionSeekBar extends SeekBar {
	public OptionSeekBar(Context context) {
		super(context);
	}

	public OptionSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptionSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
