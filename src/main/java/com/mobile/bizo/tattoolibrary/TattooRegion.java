/*
 * Immutable text box with a bounds rectangle and a font size plus optional minimum and maximum.
 * The shorter constructors fill missing limits with -1 or copy the minimum.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.RectF;

/**
 * Stores a text together with its bounding rectangle and font sizes.
 */
public class TattooRegion {
	public final RectF bounds;
	public final String text;

	public final int fontSize;

	public final int minFontSize;

	public final int maxFontSize;

    public TattooRegion(String text, RectF bounds, int fontSize) {
	    // With no limits given, the minimum and maximum are both -1.
	    this(text, bounds, fontSize, -1);
    }

	public TattooRegion(String text, RectF bounds, int fontSize, int minFontSize) {
		// The maximum is set equal to the minimum, so both limits hold the same size.
		this(text, bounds, fontSize, minFontSize, minFontSize);
	}

	public TattooRegion(String text, RectF bounds, int fontSize, int minFontSize, int maxFontSize) {
		this.text = text;
		this.bounds = bounds;
		this.fontSize = fontSize;
		this.minFontSize = minFontSize;
		this.maxFontSize = maxFontSize;
	}

    public boolean hasTextAndBounds() {
        // True when both text and bounds are non-null, including empty text.
        return text != null && bounds != null;
    }
}
