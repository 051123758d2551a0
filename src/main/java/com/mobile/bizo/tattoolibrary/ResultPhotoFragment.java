/*
 * Shows one photo from a list of URIs passed in the arguments, with delete, share and optional
 * publish buttons and a banner or native ad below. The host activity must implement
 * ResultPhotoActionListener and receives delete, share and load-failure events. A horizontal fling
 * on the image steps to the next or previous photo with wrap-around and stores the new index back
 * in the arguments. Each step enqueues an image task on a TaskManager, and onImageLoaded puts the
 * result into the EffectView. When MainActivity holds a processed bitmap it is used in place of
 * decoding the file, and cachedBitmap tracks whether the shown bitmap is that shared one.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.social.PhotoUploader;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

public class ResultPhotoFragment extends BaseAdFragment {
	/**
	 * These are argument keys. Every loadPhoto call rewrites ARG_PHOTO_INDEX, so it holds the
	 * index of the most recently requested photo, and ARG_PHOTOS_URIS must hold a non-empty Uri
	 * array.
	 */
	public static final String ARG_PHOTOS_URIS = "photosUris", ARG_PHOTO_INDEX = "photoIndex", ARG_HIDE_DELETE = "hideDelete", ARG_HIDE_SHARE = "hideShare";
	
	public interface ResultPhotoActionListener {
		public void onDeleteClicked(ResultPhotoFragment fragment, Uri photoUri);
		
		public void onShareClicked(ResultPhotoFragment fragment, Uri photoUri);
		
		public void onPhotoLoadFailed(ResultPhotoFragment fragment, Uri photoUri);
	}
	
	protected EffectView effectView;
	
	protected Bitmap cachedBitmap;
	
	protected View deleteButton;
	protected View shareButton;
	protected TextFitTextView deleteText;
	protected TextFitTextView shareText;
	protected TextFitHelper textFitHelper;
	protected ResultPhotoActionListener listener;
	protected Uri currentPhotoUri;
	protected TaskManager imageLoader;
	
	protected ViewGroup middleLayout;
	protected View middleButton;
	protected TextFitTextView middleText;
	
	/**
	 * A photo counts as published when it is uploading now or was already uploaded by the current
	 * user. That user is identified by the SHA-256 of the account email, or by an empty string
	 * when there is no email. Any exception is logged and the result is false.
	 */
	public static boolean isPhotoBeingUploaded(TattooLibraryApp tattooLibraryApp, Uri photoUri) {
		boolean upload = false;
		try {
			String email = tattooLibraryApp.getUsersContentManager().getUserEmail();

			String emailHash = email != null ? HashHelper.calculateSHA256(email) : "";
			
			String fileKey = PhotoUploader.buildFileKey(photoUri);
			boolean uploading = tattooLibraryApp.getUsersContentManager().isUploading(fileKey);
			boolean uploaded = tattooLibraryApp.getUsersContentManager().isUploadedBy(fileKey, emailHash);
			upload = uploading || uploaded;
		}
		catch (Throwable t) {
			Log.e("TattooResultPhoto", "isUploading has failed", t);
		}	
		return upload;
	}
	
	protected ViewGroup findLinearLayout(View rootView) {
		return (ViewGroup)rootView.findViewById(R.id.linearLayout1);
	}
	
	protected View findDeleteButton(View rootView) {
		return rootView.findViewById(R.id.photo_delete);
	}
	
	protected EffectView findEffectView(View rootView) {
		return (EffectView)rootView.findViewById(R.id.photo_image);
	}
    
    protected TaskManager createImageLoader() {
    	return new TaskManager(getActivity(), new ImageLoaderCallback() {

			@Override
			public void onTaskFinished(LoadedImage task, TaskResult result, Object tag) {
				onImageLoaded(task, result, tag);
			}

			@Override
			public void onProgress(String message) {
			}
    		
    	});
    }
    
    protected View findShareButton(View rootView) {
    	return rootView.findViewById(R.id.photo_share);
    }
	
	protected int getLayoutResId() {
		return R.layout.photo_activity;
	}
	
	public Bitmap getBitmap() {
		if(effectView != null) {
			return effectView.getBaseBitmap();
		}
		
		return null;
	}
	
	protected void setupContent(View rootView) {
		if(getTattooApp().useNativeAds()) {
			loadNativeAd(getTattooApp().getNativeAdId(), findLinearLayout(rootView), false);
		} else {
			loadBannerAd(getTattooApp().getBannerAdId(), findLinearLayout(rootView));
		}
	}
	
	/**
	 * deleteText and shareText must exist in the layout, while the middle text is optional. On a
	 * first creation updatePublishText does nothing here, because setupPublishButton has not yet
	 * set middleLayout.
	 */
	protected void setupTextViews(View rootView) {
		deleteText = (TextFitTextView) rootView.findViewById(R.id.photo_delete_text);
		shareText = (TextFitTextView) rootView.findViewById(R.id.photo_share_text);
		
		middleText = (TextFitTextView) rootView.findViewById(R.id.photo_middle_text);
		
		applyTextStyleToAll(deleteText, shareText);
		
		textFitHelper = new TextFitHelper();
		textFitHelper.addAll(deleteText, shareText);
		if(middleText != null) {
			textFitHelper.add(middleText);
		}
		
		updatePublishText();
	}
	
	protected void setupPublishButton(View rootView) {
		middleLayout = (ViewGroup) rootView.findViewById(R.id.photo_middle_layout);
		middleButton = rootView.findViewById(R.id.photo_middle);
		
		// With users' content or photo publishing turned off, the middle layout keeps the
		// visibility set in the layout file and gets no click handler.
		if(!getTattooApp().isUsersContentEnabled() || !getTattooApp().isPhotoPublishingEnabled()) {
			return;
		}
		
		middleLayout.setVisibility(View.VISIBLE);
		middleButton.setBackgroundResource(R.drawable.users_content_publish_selector);
		middleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A photo that is already published or still uploading only shows an info toast,
				// so it is not uploaded a second time from here.
				if(isPublished()) {
					Toast.makeText(getActivity(), R.string.photo_publish_info, Toast.LENGTH_LONG).show();
				} else {
					MainActivity mainActivity = getMainActivity();
					if(mainActivity != null) {
						mainActivity.getPhotoUploader().upload(currentPhotoUri, true, new PhotoUploader.UploadCallback() {
							
							@Override
							public void onUploadSucceeded(PhotoUploader uploader) {
								// The upload can finish after the fragment is detached. In that
								// case there is no activity for the toast, and the label is left
								// as it is.
								if(getActivity() == null) {
									return;
								}
								updatePublishText();
								Toast.makeText(getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
							}
							
							@Override
							public void onUploadDismissed(PhotoUploader uploader, boolean success) {
								if(!success) {
									Toast.makeText(getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}
		});
		
		updatePublishText();
	}
	
	protected boolean isPublished() {
		return isPhotoBeingUploaded(getTattooApp(), currentPhotoUri);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at once when the host does not implement ResultPhotoActionListener, because
			// delete, share and load-failure events go to it without null checks.
			listener = (ResultPhotoActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnResultPhotoActionSelectedCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(getLayoutResId(), container, false);
		
		effectView = findEffectView(rootView);
		deleteButton = findDeleteButton(rootView);
		shareButton = findShareButton(rootView);
		
		// Text views are set up before the hide flags are applied, because hiding also touches
		// deleteText and shareText.
		setupTextViews(rootView);
		
		if(getArguments().getBoolean(ARG_HIDE_DELETE)) {
			deleteButton.setVisibility(View.INVISIBLE);
			deleteText.setVisibility(View.INVISIBLE);
		}
		
		if(getArguments().getBoolean(ARG_HIDE_SHARE)) {
			shareButton.setVisibility(View.INVISIBLE);
			shareText.setVisibility(View.INVISIBLE);
		}
		setupContent(rootView);

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onDeleteClicked(ResultPhotoFragment.this, currentPhotoUri);
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onShareClicked(ResultPhotoFragment.this, currentPhotoUri);
			}
		});
		
		// Swipe thresholds scale with screen width. On a 1080-pixel-wide screen, a fling must
		// travel more than 270 px horizontally at more than 675 px/s.
		int minDistance = getResources().getDisplayMetrics().widthPixels / 4;
        final GestureDetector gestureDetector = new GestureDetector(
                getContext(),
                new SwipeGestureListener(minDistance, (int)(2.5f * minDistance))
        );
        
		effectView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return gestureDetector.onTouchEvent(event);
	        }
		});
		
		// The loader must exist before loadCurrentPhoto enqueues on it. The publish button is set
		// up last, so currentPhotoUri is already set when its label checks the upload state.
		imageLoader = createImageLoader();
		
		loadCurrentPhoto();
		
		setupPublishButton(rootView);

		return rootView;
	}
	
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        private int minDistance;
        private int minVelocity;

        public SwipeGestureListener(int minDistance, int minVelocity) {
            this.minDistance = minDistance;
            this.minVelocity = minVelocity;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A right-to-left fling (start x greater than end x) shows the next photo, and a
            // left-to-right fling shows the previous one. Vertical speed is ignored.
            if (e1.getX() - e2.getX() > minDistance && Math.abs(velocityX) > minVelocity) {
            	showNextPhoto();
            	return true;
            }
            else if (e2.getX() - e1.getX() > minDistance && Math.abs(velocityX) > minVelocity) {
            	showPreviousPhoto();
            	return true;
            }
            
            return false;
        }
    }
	
	protected void loadCurrentPhoto() {
		loadPhoto(getArguments().getInt(ARG_PHOTO_INDEX));
	}
	
	protected void showNextPhoto() {
		loadPhoto(getArguments().getInt(ARG_PHOTO_INDEX) + 1);
	}
	
	protected void showPreviousPhoto() {
		loadPhoto(getArguments().getInt(ARG_PHOTO_INDEX) - 1);
	}
	
	protected LoadImageTask loadPhoto(int index) {
		Uri[] photosUris = (Uri[])getArguments().getParcelableArray(ARG_PHOTOS_URIS);
		
		// Wraps the index into range, negatives included: with 5 photos, -1 becomes 4 and 5
		// becomes 0. An empty array would make the modulo throw ArithmeticException.
		index = ((index % photosUris.length) + photosUris.length) % photosUris.length;
		currentPhotoUri = photosUris[index];
		getArguments().putInt(ARG_PHOTO_INDEX, index);
		updatePublishText();
		
		// Clear old bitmap
		if(cachedBitmap != null) {
			effectView.setBaseBitmap(null, false, false);
		}
		
		cachedBitmap = getMainActivity().getProcessedBitmap();
		
		LoadImageTask photoLoadTask;
		// When MainActivity holds a processed bitmap it is used with transforms turned off;
		// otherwise the image is loaded from the photo URI.
		if(cachedBitmap != null) {
			photoLoadTask = new ProcessedImageRequest(currentPhotoUri, getActivity(), cachedBitmap, getMainActivity().getOutputBitmap());
			((ProcessedImageRequest)photoLoadTask).setTransformEnabled(false);
		} else {
			photoLoadTask = new LoadImageTask(currentPhotoUri, getActivity(), false);
		}
		
		imageLoader.enqueue(photoLoadTask, null);
		
		return photoLoadTask;
	}
	
	/**
	 * On failure the listener gets currentPhotoUri, which is the latest photo requested.
	 */
	protected void onImageLoaded(LoadedImage task, TaskResult result, Object tag) {
		if(!result.isSuccess()) {
			listener.onPhotoLoadFailed(this, currentPhotoUri);
		} else {
			Bitmap loadedBitmap = ((LoadImageTask.LoadedImage)result.getPayload()).bitmap;
			
			// The second argument is true only when the bitmap was decoded from the file rather
			// than taken from the activity.
			effectView.setBaseBitmap(loadedBitmap, cachedBitmap == null, true);
			// Keep the reference only when the bitmap is the one shared with the activity
			cachedBitmap = (loadedBitmap == (getActivity() != null ? getMainActivity().getProcessedBitmap() : null)) ?
					loadedBitmap : null;
		}
	}
	
	protected void updatePublishText() {
		if(middleLayout != null && middleText != null) {
			middleText.setText(isPublished() ? R.string.photo_published : R.string.photo_publish);
			applyTextStyle(middleText);
		}
	}
	
	@Override
	public void onDestroyView() {
		// On teardown the bitmap is detached from the view, again passing whether the fragment
		// decoded it itself, and the loader's dialog is dismissed.
		if (effectView != null) {
			effectView.setBaseBitmap(null, cachedBitmap == null, false);
		}
		if(imageLoader != null) {
			imageLoader.dismissDialog();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The upload state is read again on each resume, so the label shows uploads that finished
		// while the fragment was away.
		updatePublishText();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
