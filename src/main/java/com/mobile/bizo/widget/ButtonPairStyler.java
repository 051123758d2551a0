package com.mobile.bizo.widget;

/**
 * Styles a pair of buttons alike: both keep one text size, the largest that fits each of them.
 */
public class ButtonPairStyler {

	public void apply(TextFitTextView first, TextFitTextView second) {
		// Each call builds its own helper, which links only these two views.
		new TextFitHelper().addAll(first, second);
	}
}
