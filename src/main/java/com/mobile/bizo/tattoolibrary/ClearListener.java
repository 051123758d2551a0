package com.mobile.bizo.tattoolibrary;

/**
 * Told when the clear button of a ClearableAutoCompleteTextView empties the text.
 */
public interface ClearListener {
	void onClear();
}
