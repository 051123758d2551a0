/*
 * A full-screen dialog that shows a saved photo's thumbnail and file path. From it the user can
 * send the photo to up to six share targets, open it in a viewer, or publish it through the main
 * activity's PhotoUploader, and it carries a banner ad. onCreateView binds the views, restores the
 * photo URI, and then builds the preview, the share grid, the ad and the publish area, in that
 * order. setPhoto may come before or after this, because updatePhotoPreview does nothing until
 * both the views and the URI exist. The share and view actions get the photo from getShareableUri,
 * which prefers a FileProvider URI.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.common.ShareHelper.ShareOption;
import com.mobile.bizo.tattoolibrary.social.PhotoUploader;
import com.mobile.bizo.tattoolibrary.social.PhotoUploader.UploadCallback;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareDialogFragment extends BaseTattooFragment {
	protected static final String SAVED_PHOTO_URI_KEY = "savedPhotoUri";
	/**
	 * Preview width as a fraction of screen width; both getPreviewSize and updatePhotoPreview cap
	 * the thumbnail width with it.
	 */
	protected static final float PHOTO_WIDTH_RATIO = 150f/400f; 
	/**
	 * Preview height as a fraction of screen height; only getPreviewSize uses it.
	 */
	protected static final float PHOTO_HEIGHT_RATIO = 24f/150f; 
	/**
	 * Layout weight moved from the pryynt container to the publish area while the photo is not yet
	 * published.
	 */
	protected static final float PUBLISH_WEIGHT_SHIFT = 60f;

	protected Dialog dialog;
	
	protected ViewGroup backContainer, pryyntContainer, adContainer;
	protected com.facebook.ads.AdView facebookAdView;
	protected AdView adView;
	protected LinearLayout preoptionsContainer;
	protected ViewGroup preoptionsRoot;
	protected float preoptionsWeight, pryyntWeight;
	protected View menuView;
	protected ImageView thumbView;
	protected View pathSeparator;
	protected TextFitTextView savePathView;
	protected View publishButton;
	protected ViewGroup optionsContainer;
	protected ViewGroup upperOptionsContainer;
	protected View upperOptionFirst;
	protected View upperOptionSecond;
	protected View upperOptionThird;
	protected ViewGroup lowerOptionsContainer;
	protected View lowerOptionFirst;
	protected View lowerOptionSecond;
	protected View lowerOptionThird;
	protected List<View> allOptionViews;
	
	protected ShareCallback shareCallback;
	protected Uri photoUri;
	protected Bitmap photoBitmap;
	/**
	 * When true, this fragment recycles photoBitmap in onDestroyView; when false, the bitmap is
	 * left to the caller.
	 */
	protected boolean ownsBitmap;
	
	/**
	 * For example, a 1080x1920 display gives 1080*0.375 = 405 by 1920*0.16 = 307 pixels.
	 */
	public static Point getPreviewSize(Context context) {
		int photoWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * PHOTO_WIDTH_RATIO);
		int photoHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * PHOTO_HEIGHT_RATIO);
		return new Point(photoWidth, photoHeight);
	}
	
	/**
	 * Chooses which of the six grid slots hold options so that the layout stays symmetric. 1
	 * option uses the upper middle slot, 2 the upper corners, 3 the whole upper row, 4 all four
	 * corners, 5 every slot except the upper middle, and 6 or more all six slots. A count of 0
	 * yields an empty list.
	 */
	private List<View> getVisibleOptionViews(int optionCount) {
		List<View> result = new ArrayList<View>();
		if(optionCount <= 3) {
			if(optionCount == 1) {
				result.add(upperOptionSecond);
			}
			else if(optionCount == 2) {
				result.add(upperOptionFirst);
				result.add(upperOptionThird);
			}
			else {
				for(int i = 0; i < optionCount; i++) {
					result.add(allOptionViews.get(i));
				}
			}
		}
		else {
			if(optionCount == 4) {
				result.addAll(Arrays.asList(upperOptionFirst, upperOptionThird, lowerOptionFirst, lowerOptionThird));
			}
			else {
				result.addAll(allOptionViews);
				if(optionCount == 5) {
					result.remove(upperOptionSecond); 
				}
			}
		}
		return result;
	}
	
	private void bindShareOption(View optionView, final ShareOption option) {
		optionView.setBackgroundResource(option.resIconId);
		optionView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The option's intent object is reused, and its stream extra is recomputed and
				// replaced on each click.
				Intent intent = option.intent;
				intent.putExtra(Intent.EXTRA_STREAM, getShareableUri());
				if(ShareHelper.canResolveActivity(getActivity(), intent)) {
					startActivity(intent);
				}
				else {
					Toast.makeText(getActivity(), R.string.share_app_not_found, Toast.LENGTH_SHORT).show();
				}
			}
		});
		optionView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * At most five detected targets are kept, and the generic "other" option is then appended, so
	 * the grid gets one to six entries. For example, three apps plus "other" makes four, which
	 * gives the corner layout and turns the lower row on. Slots that are not chosen are hidden,
	 * and the lower row is hidden when three or fewer slots are used.
	 */
	private void populateShareOptions() {
		List<ShareOption> shareOptions = ShareHelper.getShareOptions(getActivity(), null, getString(R.string.app_name), getString(R.string.share_text));
		while(shareOptions.size() > 5) {
			shareOptions.remove(5);
		}
		shareOptions.add(ShareHelper.getOtherShareOption(getActivity(), null, getString(R.string.app_name), getString(R.string.share_text)));
		List<View> optionViews = getVisibleOptionViews(shareOptions.size());
		for(int i = 0; i < Math.min(shareOptions.size(), optionViews.size()); i++) {
			bindShareOption(optionViews.get(i), shareOptions.get(i));
		}
		
		for(View optionVIew : allOptionViews) {
			if(!optionViews.contains(optionVIew)) {
				optionVIew.setVisibility(View.GONE);
			}
		}
		
		lowerOptionsContainer.setVisibility(optionViews.size() <= 3 ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Base-2 logarithm.
	 */
	protected double log2(double arg) {
		return Math.log(arg) / Math.log(2);
	}
	
	/**
	 * Banner loading goes to the Facebook banner; loadAdmobBanner runs only if a subclass calls
	 * it.
	 */
	protected boolean loadAd(String bannerId) {
		return loadFacebookBanner(bannerId);
	}
	
	protected boolean loadAdmobBanner(String bannerId) {
		if(!Consts.isProVersion(getActivity())) {
			adView = new AdView(getActivity());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(bannerId);
			adContainer.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			// If loadAd throws, adView is left null, so onPause, onResume and onDestroy skip it.
			try {
				adView.loadAd(adRequest);
				return true;
			}
			catch(Exception e) {
				adView = null;
			}
		} 
		return false;
	}
	
	protected boolean loadFacebookBanner(String bannerId) {
		if(!Consts.isProVersion(getActivity())) {
			facebookAdView = new com.facebook.ads.AdView(getActivity(), bannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
			adContainer.addView(facebookAdView);
			facebookAdView.loadAd();
			return true;
		}
		return false;
	}
	
	/**
	 * The file is opened only to confirm that it can be read. If the path is empty or unreadable,
	 * or FileProvider refuses it, the original photoUri is returned instead. The provider
	 * authority is the package name plus ".shareprovider".
	 */
	protected Uri getShareableUri() {
		String photoFilePath = FileHelper.getPathFromUri(getActivity(), photoUri);
		FileInputStream shareableFile = null;
		Uri sharedUri = null;
		try {
			if(!TextUtils.isEmpty(photoFilePath)) {
				File file = new File(photoFilePath);
				try {
					shareableFile = new FileInputStream(file);
					sharedUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".shareprovider", file);
				} catch (Exception e) {
					Log.w("ShareDialogFragment", "No direct access to uri: " + sharedUri);
				}
			}
		} finally {
			// The probe stream is closed in every case, and any error on close is ignored.
			if(shareableFile != null) {
            	try {
            		shareableFile.close();
            	} catch (Exception e) {}
            }
		}
		return sharedUri != null ? sharedUri : photoUri;
	}

	/**
	 * With native ads the banner goes through showBanner; otherwise the Facebook banner from
	 * loadAd fills adContainer.
	 */
	protected void setupAdBanner(View contentView) {
		if(getTattooApp().useNativeAds()) {
			showBanner(getTattooApp().getNativeAdId(), adContainer, false);
		}
		else {
			loadAd(getTattooApp().getBannerAdId());
		}
	}

	protected void setupPublishButton(View contentView) {
		preoptionsContainer = (LinearLayout) contentView.findViewById(R.id.share_preoptions_container);
		if(canPublish()) {
			// The layout's starting weights are recorded so that updatePublishLayout always
			// computes from them, and repeated calls do not add the shift twice.
			preoptionsWeight = ((LinearLayout.LayoutParams) preoptionsContainer.getLayoutParams()).weight;
			pryyntContainer = (LinearLayout) contentView.findViewById(R.id.share_pryynt_container);
			pryyntWeight = ((LinearLayout.LayoutParams) pryyntContainer.getLayoutParams()).weight;
			preoptionsRoot = (ViewGroup) contentView.findViewById(R.id.share_preoptions_root);
			preoptionsRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// When the photo is already published or uploading, the tap only shows an info
					// toast; with no URI set, the tap does nothing.
					if(!isPhotoPublished()) {
						if(photoUri != null) {
							FragmentActivity mainActivity = getActivity();
							if(mainActivity != null) {
								((MainActivity) mainActivity).getPhotoUploader().upload(photoUri, true, new UploadCallback() {
									
									@Override
									public void onUploadSucceeded(PhotoUploader photoUploader) {
										// The upload may finish after the fragment has been
										// detached, and in that case the layout update and the
										// toast are skipped.
										if(getActivity() == null) {
											return;
										}
										updatePublishLayout();
										Toast.makeText(getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
									}
									
									@Override
									public void onUploadDismissed(PhotoUploader photoUploader, boolean success) {
										if(!success) {
											Toast.makeText(getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}
					}
					else {
						Toast.makeText(getActivity(), R.string.photo_publish_info, Toast.LENGTH_LONG).show();
					}
				}
			});
			updatePublishLayout();
		}
		else {
			// INVISIBLE, unlike GONE, keeps the container's space in the layout.
			preoptionsContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	protected boolean isPhotoPublished() {
		// "Published" here means the photo is being uploaded, as ResultPhotoFragment tracks it for
		// the application.
		return ResultPhotoFragment.isPhotoBeingUploaded((TattooLibraryApp) getActivity().getApplication(), photoUri);
	}
	
	protected boolean canPublish() {
		TattooLibraryApp tattooLibraryApp = (TattooLibraryApp) getActivity().getApplication();
		return tattooLibraryApp.isPhotoPublishingEnabled() && tattooLibraryApp.isPhotoPublishingSupported();
	}
	
	/**
	 * Decodes in two passes: first only the bounds, then with the largest power-of-two sample size
	 * whose linear shrink does not exceed the ratio to the target. For example, a 4000x3000 file
	 * and a 400x300 target give an area ratio of 100, a square root of 10 and a log2 of about
	 * 3.32, which floors to 3, so the sample size is 8 and the bitmap is 500x375. A file smaller
	 * than the target gives a fraction that casts to 0 and is raised to 1.
	 */
	protected Bitmap decodeSampledBitmap(File file, int targetWidth, int targetHeight) {
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
		
		float areaSample = (float) (decodeOptions.outWidth * decodeOptions.outHeight) / (targetWidth * targetHeight);
		double sqrtSample = Math.sqrt(areaSample);
		int maxSampleSize = (int) Math.pow(2, Math.floor(log2(sqrtSample)));
		int optimalSampleSize = Math.max(1, maxSampleSize);
		
		decodeOptions.inSampleSize = optimalSampleSize;
		// inScaled set to false stops density scaling from resizing the pixels beyond the sample
		// size.
		decodeOptions.inScaled = false;
		decodeOptions.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
	}
	
	public ShareDialogFragment() {
	}

	public void setPhotoUri(Uri uri) {
		this.setPhoto(uri, null, false);
	}
	
	/**
	 * May be called before the view exists; updatePhotoPreview then returns at once, and
	 * onCreateView runs it again.
	 */
	public void setPhoto(Uri uri, Bitmap bitmap, boolean ownsBitmap) {
		photoUri = uri;
		photoBitmap = bitmap;
		this.ownsBitmap = ownsBitmap;
		updatePhotoPreview();
	}
	
	/**
	 * When the photo is not published, the publish area is shown and gains 60 weight taken from
	 * the pryynt container. When it is published, the area is made invisible and both containers
	 * return to their recorded weights.
	 */
	protected void updatePublishLayout() {
		if(canPublish()) {
			boolean isPublished = isPhotoPublished();
			if(isPublished) {
				preoptionsRoot.setVisibility(View.INVISIBLE);
			} else {
				preoptionsRoot.setVisibility(View.VISIBLE);
			}
			
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) preoptionsContainer.getLayoutParams();
			params1.weight = preoptionsWeight + (isPublished ? 0 : PUBLISH_WEIGHT_SHIFT);
			preoptionsContainer.setLayoutParams(params1);
			
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) pryyntContainer.getLayoutParams();
			params2.weight = pryyntWeight - (isPublished ? 0 : PUBLISH_WEIGHT_SHIFT);
			pryyntContainer.setLayoutParams(params2);
		}
	}
	
	protected synchronized void updateSavePathText() {
		if(savePathView != null && photoUri != null) {
			String photoFilePath = FileHelper.getPathFromUri(getActivity(), photoUri);
			// When the URI has no file path, the URI string itself is shown after the label.
			if(TextUtils.isEmpty(photoFilePath)) {
				photoFilePath = photoUri.toString();
			}
			savePathView.setText(getString(R.string.share_dialog_save_label) + " " + photoFilePath);
		}
	}
	
	protected synchronized void updatePhotoPreview() {
		// Returns without doing anything until the views and a URI exist. With no bitmap, as after
		// a restore where only the URI is saved, the thumbnail sizing is skipped, but the path
		// text and the click handler are still set.
		if(thumbView != null && pathSeparator != null && savePathView != null && photoUri != null) {
			LinearLayout thumbContainer = (LinearLayout) thumbView.getParent();
			
			if(photoBitmap != null) {
				// Sizes the thumbnail from screen metrics rather than from measured views. For
				// example, a row taking 0.2 of its parent on a 1080x1920 screen is about 384
				// pixels high. A 1000x800 bitmap would be 480 wide at that height, which is capped
				// to 405. With a row weight sum of 10, the thumbnail weight is 10*405/1080 = 3.75,
				// and the path text gets whatever the separator leaves.
				float mainRowWeight = ((LinearLayout.LayoutParams) thumbContainer.getLayoutParams()).weight / ((LinearLayout) thumbContainer.getParent()).getWeightSum();
				
				float mainRowWeightSum = thumbContainer.getWeightSum();
				
				int displayWidth = getResources().getDisplayMetrics().widthPixels;
				int displayHeight = (int) (mainRowWeight * getResources().getDisplayMetrics().heightPixels);
				
				int photoWidth = Math.min((int) (displayWidth * PHOTO_WIDTH_RATIO), (int) ((1f * photoBitmap.getWidth()) * displayHeight / photoBitmap.getHeight()));
				
				float photoWeight = mainRowWeightSum * photoWidth / displayWidth;
				
				LinearLayout.LayoutParams thumbParams = ((LinearLayout.LayoutParams) thumbView.getLayoutParams());
				thumbParams.weight = photoWeight;
				thumbView.setLayoutParams(thumbParams);
				thumbView.setImageBitmap(photoBitmap);
				
				float separatorWeight = ((LinearLayout.LayoutParams) pathSeparator.getLayoutParams()).weight;
				
				LinearLayout.LayoutParams savePathParams = ((LinearLayout.LayoutParams) savePathView.getLayoutParams());
				savePathParams.weight = mainRowWeightSum - thumbParams.weight - separatorWeight;
				savePathView.setLayoutParams(savePathParams);
			}
			
			updateSavePathText();
			
			thumbContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Uri shareableUri = getShareableUri();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(shareableUri, "image/*");
					// The read grant lets the viewer open a FileProvider URI that it could not
					// otherwise access.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					if(ShareHelper.canResolveActivity(getActivity(), intent)) {
						startActivity(intent);
					}
				}
			});
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
	}
	
	/**
	 * The host activity must implement ShareCallback; otherwise attaching fails with a
	 * ClassCastException that names the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			shareCallback = (ShareCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnShareCallback");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses a full-screen theme with no title bar; onCreateDialog also removes the window
		// title.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View contentView = inflater.inflate(R.layout.share_dialog, container, false);
		
		backContainer = (ViewGroup) contentView.findViewById(R.id.share_back_container);
		pryyntContainer = (ViewGroup) contentView.findViewById(R.id.share_pryynt_container);
		adContainer = (ViewGroup) contentView.findViewById(R.id.share_ad_container);
		menuView = contentView.findViewById(R.id.share_menu);
		thumbView = (ImageView) contentView.findViewById(R.id.share_thumb);
		pathSeparator = contentView.findViewById(R.id.share_path_separator);
		savePathView = (TextFitTextView) contentView.findViewById(R.id.share_save_path);
		publishButton = contentView.findViewById(R.id.share_pryynt_button);
		
		optionsContainer = (ViewGroup) contentView.findViewById(R.id.share_options_container);
		upperOptionsContainer = (ViewGroup) contentView.findViewById(R.id.share_upper_options_container);
		upperOptionFirst = contentView.findViewById(R.id.share_upper_option_first);
		upperOptionSecond = contentView.findViewById(R.id.share_upper_option_second);
		upperOptionThird = contentView.findViewById(R.id.share_upper_option_third);
		
		lowerOptionsContainer = (ViewGroup) contentView.findViewById(R.id.share_lower_options_container);
		lowerOptionFirst = contentView.findViewById(R.id.share_lower_option_first);
		lowerOptionSecond = contentView.findViewById(R.id.share_lower_option_second);
		lowerOptionThird = contentView.findViewById(R.id.share_lower_option_third);
		
		// The order (upper row left to right, then lower row) is what getVisibleOptionViews relies
		// on when it takes the first n views or all of them.
		allOptionViews = Arrays.asList(new View[] {
			upperOptionFirst, upperOptionSecond, upperOptionThird, lowerOptionFirst, lowerOptionSecond, lowerOptionThird
		});
		
		backContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		menuView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback, so the host receives this fragment
				// while it is already closing.
				dismiss();
				shareCallback.onShareRequested(ShareDialogFragment.this);
			}
		});
		
		// Only the URI is restored on recreation; the bitmap and the ownership flag are not saved.
		if(savedInstanceState != null) {
			photoUri = (Uri) savedInstanceState.getParcelable(SAVED_PHOTO_URI_KEY);
		}
		
		// photoUri must be restored before this call, and allOptionViews must be built before
		// populateShareOptions runs.
		updatePhotoPreview();
		populateShareOptions();
		
		setupAdBanner(contentView);
		
		setupPublishButton(contentView);
		
		return contentView;
	}
	
	@Override
	public void onDestroy() {
    	if(adView != null) {
    		adView.destroy();
    	}
    	if(facebookAdView != null) {
    		facebookAdView.destroy();
    	}
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// The ImageView is cleared before the owned bitmap is recycled, so it never draws a
		// recycled bitmap.
		if(thumbView != null) {
			thumbView.setImageBitmap(null);
		}
		
		super.onDestroyView();
		
		if(photoBitmap != null && ownsBitmap) {
			photoBitmap.recycle();
			photoBitmap = null;
		}
	}
	
	@Override
	public void onPause() {
    	// Only the AdMob view gets pause and resume calls; the Facebook banner is only destroyed.
    	if(adView != null) {
    		adView.pause();
    	}
		super.onPause();
	}
	
	@Override
	public void onResume() {
    	if(adView != null) {
    		adView.resume();
    	}
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SAVED_PHOTO_URI_KEY, photoUri);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Implemented by the host activity and called, after dismissal, when the menu button is
	 * pressed.
	 */
	public static interface ShareCallback {
		public void onShareRequested(ShareDialogFragment fragment);
	}
}
