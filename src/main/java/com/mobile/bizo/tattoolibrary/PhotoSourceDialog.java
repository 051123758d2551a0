/*
 * Dialog that asks whether a photo should come from the camera or the gallery and reports the
 * choice to the hosting activity, which must implement PhotoSourceListener. Each row's click calls
 * the matching callback, and both labels are limited to one line and registered with one
 * TextFitHelper. The window is resized in onStart to 95% of the screen width, with a height of 0.7
 * times that width.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

public class PhotoSourceDialog extends DialogFragment {
	public static interface PhotoSourceListener {
		void onCameraChosen(PhotoSourceDialog photoSourceDialog);
		void onGalleryChosen(PhotoSourceDialog photoSourceDialog);
	}

	protected Dialog dialog;
	private PhotoSourceListener listener;
	protected TextFitHelper textFitGroup;

	protected ViewGroup findCameraLayout(View view) {
		return (ViewGroup) view.findViewById(R.id.menu_source_camera_layout);
	}

	protected TextFitTextView findCameraText(View view) {
		return (TextFitTextView) view.findViewById(R.id.menu_source_camera_text);
	}

	protected ViewGroup findGalleryLayout(View view) {
		return (ViewGroup) view.findViewById(R.id.menu_source_gallery_layout);
	}

	protected TextFitTextView findGalleryText(View view) {
		return (TextFitTextView) view.findViewById(R.id.menu_source_gallery_text);
	}

	protected int getLayoutId() {
		return R.layout.menu_source_dialog;
	}

	protected Point getDialogSize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Example: a screen 1080 pixels wide gives a width of 1026 and a height of (int) 718.2 =
		// 718.
		int width = (int) (0.95f * (float) metrics.widthPixels);
		int height = (int) (0.7f * width);
		return new Point(width, height);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		// The title is removed when the dialog is created. The dialog is kept in a field so
		// onStart can size its window.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails attachment with a ClassCastException if the activity does not implement
			// PhotoSourceListener.
			listener = (PhotoSourceListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPhotoSourceChosenCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);

		// setup takePhoto button
		ViewGroup takePhotoRow = findCameraLayout(view);
		takePhotoRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCameraChosen(PhotoSourceDialog.this);
			}
		});
		TextFitTextView takePhotoText = findCameraText(view);
		takePhotoText.setMaxLines(1);

		// setup importPhoto button
		ViewGroup importPhotoRow = findGalleryLayout(view);
		importPhotoRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onGalleryChosen(PhotoSourceDialog.this);
			}
		});

		TextFitTextView importPhotoText = findGalleryText(view);
		importPhotoText.setMaxLines(1);

		textFitGroup = new TextFitHelper(TextFitHelper.DEFAULT_MAX_SIZE);
		textFitGroup.add(takePhotoText);
		textFitGroup.add(importPhotoText);

		return view;
	}

	@Override
    public void onStart() {
        super.onStart();
		
        Point size = getDialogSize();
		// The size is set after super.onStart, once the dialog's window exists, using the dialog
		// saved in onCreateDialog.
		dialog.getWindow().setLayout(size.x, size.y);
    }
}
