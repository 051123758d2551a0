/*
 * Stand-in for the discontinued Google+ +1 button (play-services-plus): a plain empty view that
 * accepts the app's settings and never reports a click.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {
	public static final int SIZE_SMALL = 0;
	public static final int SIZE_MEDIUM = 1;
	public static final int ANNOTATION_BUBBLE = 1;

	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent intent);
	}

	public PlusOneButton(Context context) {
		super(context);
	}

	public void setSize(int size) {
	}

	public void setAnnotation(int annotation) {
	}

	public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
	}

	public void initialize(String url, OnPlusOneClickListener listener) {
	}
}
