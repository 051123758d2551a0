package com.mobile.bizo.tattoolibrary;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows or hides the clear button of a ClearableAutoCompleteTextView as its text changes.
 */
public class ClearTextWatcher implements TextWatcher {
	private final ClearableAutoCompleteTextView textView;

	public ClearTextWatcher(ClearableAutoCompleteTextView textView) {
		this.textView = textView;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// This runs on every change, setText included, so the button also follows text set in
		// code.
		textView.updateClearButton();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
