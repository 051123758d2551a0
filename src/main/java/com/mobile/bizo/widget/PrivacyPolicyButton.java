/*
 * Sets up a fitted one-line button that shows a privacy-policy label with an icon on its left, and
 * opens the application's privacy-policy page when clicked. Only the content color comes from XML,
 * and it tints both the label and the icon.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.widget.TextFitHelper2.RelPadding;

/**
 * Xml configurable bitmap icon using TextFitButton
 */
public class PrivacyPolicyButton extends TextFitButton {

	protected boolean initialized = false;
	protected Bitmap privacyPolicyIcon;

	public PrivacyPolicyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public PrivacyPolicyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public PrivacyPolicyButton(Context context) {
		super(context);
		init(null);
	}

	protected void init(AttributeSet attrs) {
		if (!initialized) {
			setBackgroundColor(Color.argb(0, 0, 0, 0));
			// This replaces any relative padding the superclass constructor parsed from XML. The
			// wide 25% left inset leaves room for the icon drawn in the left strip.
			setRelPadding(new RelPadding(0.25f, 0.1f, 0.05f, 0.1f));

			setMaxLines(1);
			setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// Opaque white is used when no contentColor attribute is given.
			int contentColor = (0xff << 24) | 0xffffff;

			if (attrs != null) {
				TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PrivacyPolicyButton);
				contentColor = typedArray.getColor(R.styleable.PrivacyPolicyButton_contentColor, contentColor);
			}
			setTextColor(contentColor);
			setText(R.string.privacy_policy);
			privacyPolicyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_policy);
			setIcon(privacyPolicyIcon, 
					new RectF(0.025f, 0.1f, 0.775f, 0.1f), Matrix.ScaleToFit.CENTER);
			// The diagonal matrix scales each icon channel by the matching content-color channel.
			// White leaves the icon unchanged, while opaque red (0xffff0000) zeroes its green and
			// blue.
			setIconColorFilter(new ColorMatrix(new float[]{
					Color.red(contentColor)/255f,	0,					0,					0, 0,
					0,					Color.green(contentColor)/255f,	0,					0, 0,
					0,					0,					Color.blue(contentColor)/255f,	0, 0,
					0,					0,					0,					Color.alpha(contentColor)/255f, 0,
			}));
			
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The application object must be an AppLibraryApp, or the cast throws.
					NetHelper.showPage(getContext(), ((AppLibraryApp) getContext().getApplicationContext()).getPrivacyPolicyUrl());
				}
			});
		}
		initialized = true;
	}
}
