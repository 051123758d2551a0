/*
 * Shows an image with a mask and lets the user tune a threshold, previewed through a RenderScript
 * filter followed by a blur. Images arrive through setImages and views through onCreateView; both
 * call rebuildPreview, which does its work only once the image, mask and view all exist, and then
 * sets ready. The slider drives updatePreview, and the confirm button passes the image, the mask
 * and the view's selected area to the host activity, which must implement
 * CreateTattooActionListener. onDestroyView frees the bitmaps this fragment owns and the
 * RenderScript objects.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.renderscript.RSRuntimeException;

public class CreateTattooFragment extends BaseAdFragment {
	public static interface CreateTattooActionListener {
		public void onError(CreateTattooFragment fragment, Exception e);

		public void onConfirm(CreateTattooFragment fragment, Bitmap image, Bitmap mask, RectF area);
	}

	protected static final String THRESHOLD_PROGRESS_KEY = "thresholdProgress";

	protected CreateTattooActionListener callback;

	protected CreateTattooView imageView;
	protected SeekBar thresholdBar;
	protected View cancelButton;
	protected View confirmButton;
	protected ViewGroup adContainer;

	protected Bitmap image;
	protected Bitmap mask;
	protected boolean ownsBitmaps;
	protected boolean ready;
	protected RenderScriptFilter processor;
	protected BitmapBlur renderer;

	/**
	 * Builds the filter and then a blur over the mask that reads and writes the filter's output
	 * allocation, so each preview runs the filter before the blur. A RenderScript failure goes to
	 * the host's onError instead of setting ready.
	 */
	protected synchronized void rebuildPreview() {
		if(image == null || mask == null || imageView == null)
			return;

		try {
			processor = getTattooApp().createRenderScriptFilter(getActivity(), image, mask);
			renderer = new BitmapBlur(getActivity(), mask, processor.getRenderScript(), processor.getOutputAllocation(), processor.getOutputAllocation());

			imageView.setBitmaps(image, mask);
			ready = true;

			updatePreview();
		} catch(RSRuntimeException e) {
			callback.onError(this, e);
		}
	}

	/**
	 * With ownsBitmaps true, this fragment recycles both bitmaps when its view is destroyed.
	 */
	public void setImages(Bitmap image, Bitmap mask, boolean ownsBitmaps) {
		this.image = image;
		this.mask = mask;
		this.ownsBitmaps = ownsBitmaps;

		rebuildPreview();
	}

	protected void updatePreview() {
		if(!ready || processor == null || renderer == null)
			return;

		// Maps progress 0–255 to 0–1 and inverts it: progress 64 gives 64/255 ≈ 0.251, so the
		// filter gets about 0.749; the blur radius stays fixed at 4.
		float threshold = (float) thresholdBar.getProgress() / thresholdBar.getMax();
		float blur = 4.0f;
		processor.applyFilter(1 - threshold);
		renderer.blur(blur);

		if(imageView != null)
			imageView.invalidate();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity is the callback, and any other activity fails at attach time with a
		// ClassCastException.
		try {
			callback = (CreateTattooActionListener) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnCreateTattooActionSelectedCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.LayoutRes.create_tattoo, container, false);
		imageView = (CreateTattooView) v.findViewById(AppResources.Ids.createTattoo_image);
		thresholdBar = (SeekBar) v.findViewById(AppResources.Ids.createTattoo_threshold);
		cancelButton = v.findViewById(AppResources.Ids.createTattoo_cancel);
		confirmButton = v.findViewById(AppResources.Ids.createTattoo_confirm);
		adContainer = (ViewGroup) v.findViewById(AppResources.Ids.createTattoo_adContainer);

		int thresholdProgress = 0;
		if(savedInstanceState != null) {
			thresholdProgress = savedInstanceState.getInt(THRESHOLD_PROGRESS_KEY, 0);
		}
		// Max is set before progress so that a restored value above SeekBar's default max of 100,
		// such as 200, is not clamped.
		thresholdBar.setMax(255);
		thresholdBar.setProgress(thresholdProgress);

		// onProgressChanged fires for both user drags and programmatic changes, and updatePreview
		// does nothing until ready is set.
		thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updatePreview();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().onBackPressed();
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps before the preview is built are ignored; a null area from the view means
				// the selection is invalid, which is shown as a toast.
				if(!ready)
					return;

				RectF selectedArea = imageView.getSelectedOrgAreaIfValid();
				if(selectedArea != null)
					callback.onConfirm(CreateTattooFragment.this, image, mask, selectedArea);
				else
					Toast.makeText(getActivity(), AppResources.StringRes.create_tattoo_invalid_area, Toast.LENGTH_SHORT).show();
			}
		});

		rebuildPreview();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Detaches the bitmaps from the view before they may be recycled below.
		if(imageView != null)
			imageView.setBitmaps(null, null);

		// Bitmaps passed in with ownsBitmaps false are left to the caller; image and mask are
		// cleared either way.
		if(ownsBitmaps) {
			if(image != null)
				image.recycle();
			if(mask != null)
				mask.recycle();
		}
		image = null;
		mask = null;

		if(processor != null) {
			processor.release();
			processor = null;
		}

		if(renderer != null) {
			renderer.release();
			renderer = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the slider position is saved; the bitmaps are not, so they must be supplied again
		// through setImages.
		if(thresholdBar != null) {
			outState.putInt(THRESHOLD_PROGRESS_KEY, thresholdBar.getProgress());
		}
	}
}
