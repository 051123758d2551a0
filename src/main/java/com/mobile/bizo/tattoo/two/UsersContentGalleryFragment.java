package com.mobile.bizo.tattoo.two;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.tattoolibrary.MainActivityFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grid of user-submitted photos, filtered by category and optionally by the current user, then
 * sorted by the selected SortOrder.
 */
public class UsersContentGalleryFragment extends MainActivityFragment {
	protected static final String TAG = "UsersContentGalleryFragment";
	protected static final String PICASSO_TAG = "UsersContentGallery";
	
	protected ViewGroup gridContainer;
	protected ViewGroup categoryContainer;
	
	protected Bitmap defaultThumb;
	protected GridView gridView;
	protected Spinner categorySpinner;
	protected View uploadButton;
	protected GalleryAdapter adapter;
	protected Picasso picasso;
	protected SortOrder[] sortOrders;
	protected UsersContentGalleryActionCallback callback;
	
	protected List<UsersContentPhoto> displayedPhotos = new ArrayList<UsersContentPhoto>();
	
	// Initialized in initViews
	protected List<Category> categories;
	
	protected SparseArray<List<UsersContentPhoto>> photosByCategory;
	
	// Various options
	protected int sortOrderIndex;
	protected int selectedCategoryIndex;
	protected int scrollPosition;
	protected boolean onlyMine;
	
	protected AlertDialog alertDialog;
	protected AlertDialog permissionDialog;
	
	protected enum SortOrder {

		MOST_POPULAR(R.string.most_popular), MOST_RECENT(R.string.most_recent), RANDOM_ORDER(R.string.random_order);
		
		public final int nameStringRes;
		
		private String displayName;
		
		private SortOrder(int nameStringRes) {
			this.nameStringRes = nameStringRes;
		}
		
		/**
		 * Flagged photos come first for MOST_POPULAR, with popularity descending as the tie-break.
		 * MOST_RECENT and RANDOM_ORDER overwrite the flagged result, so flags do not affect their
		 * order.
		 */
		public int compare(UsersContentPhoto p1, UsersContentPhoto p2) {
			int base = compareFlagged(p1, p2);
			
			switch (this) {
			case MOST_POPULAR:
				if (base == 0) {
					base = Integer.valueOf(p2.getPopularity()).compareTo(p1.getPopularity());
				}
				break;
			case MOST_RECENT:
				base = p2.getDate().compareTo(p1.getDate());
				break;
			case RANDOM_ORDER:
				base = 0;
				break;
			}
			
			return base;
		}
		
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		
		@Override
		public String toString() {
			return displayName;
		}
		
		protected int compareFlagged(UsersContentPhoto p1, UsersContentPhoto p2) {
			int f1 = p1.isFlagged()?1:0;
			int f2 = p2.isFlagged()?1:0;
			
			// Returns 1 when only p2 is flagged, so flagged photos sort ahead of unflagged ones.
			return f2 - f1;
		}
	}
	
	protected void initAdapter() {
		refreshPhotos();
		
		Point size = computeThumbSize();
		
		adapter = new GalleryAdapter(getActivity(), size, defaultThumb, picasso, PICASSO_TAG, displayedPhotos);
		gridView.setAdapter(adapter);
	}
	
	protected void initViews(View rootView) {
		// categoryContainer is looked up by R.id.gridContainer, while gridContainer itself comes
		// from R.id.gridWrapper.
		categoryContainer = (ViewGroup) rootView.findViewById(R.id.gridContainer);
		categorySpinner = (Spinner) rootView.findViewById(R.id.categorySpinner);
		
		try {
			categories = ((TattooApp) getActivity().getApplication()).getUsersContentConfig().getCategories();
		} catch(Throwable e) {
			Log.e(TAG, "Error while getting categories", e);
			
			// If loading the config fails, the list is left empty and only "All" is added below,
			// so refreshPhotos never indexes an empty list.
			categories = new ArrayList<Category>();
		}
		
		// The synthetic "All" entry always sits at index 0 with id 1024. Photos for it come from
		// photosByCategory under that same key.
		Category all = new Category(1024, "All");
		categories.add(0, all);
		selectedCategoryIndex = 0;
		
		CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, categories, categorySpinner, picasso);
		
		// The selection is set before the adapter and listener are attached, so the first refresh
		// comes from initAdapter and not from the spinner.
		categorySpinner.setSelection(selectedCategoryIndex);
		categorySpinner.setOnItemSelectedListener(new CategorySelectedListener(this));
		categorySpinner.setAdapter(adapter);
	}
	
	/**
	 * Refreshes list of current photos to display.
	 */
	protected void refreshPhotos() {
		displayedPhotos.clear();
		// A category with no entry yields an empty list rather than null.
		List<UsersContentPhoto> fromCategory = photosByCategory.get(categories.get(selectedCategoryIndex).getId(), new ArrayList<UsersContentPhoto>());
		
		if(onlyMine) {
			try {
				final String userId = ((TattooApp) getActivity().getApplication()).getUsersContentConfig().getUserId();
				// Photos carry only a SHA-256 of the owner id, so the local id is hashed to
				// compare. With no user id, the empty hash can match only photos whose hash is
				// also empty.
				final String userIdHash = userId!=null?HashHelper.calculateSHA256(userId):"";
				for(UsersContentPhoto photo : fromCategory) {
					if(userIdHash.equalsIgnoreCase(photo.getUserIdHash())) {
						displayedPhotos.add(photo);
					}
				}
			} catch(Throwable e) {
				Log.e(TAG, "Error while filtering user photos out", e);
			}
		} else {
			displayedPhotos.addAll(fromCategory);
		}
		
		SortOrder sortOrder = getSortOrder();
		
		if(sortOrder == SortOrder.RANDOM_ORDER) {
			Collections.shuffle(displayedPhotos);
		} else {
			Collections.sort(displayedPhotos, new PhotoSortComparator(this, sortOrder));
		}
		
		// The adapter is null during the first call from initAdapter and is created afterwards
		// over the same displayedPhotos list.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	protected SortOrder getSortOrder() {
		// Indexes from arguments or saved state may be out of range, so MOST_POPULAR is the
		// fallback.
		if (sortOrderIndex >= 0 && sortOrderIndex < sortOrders.length) {
			return sortOrders[sortOrderIndex];
		} else {
			return SortOrder.MOST_POPULAR;
		}
	}
	
	protected int getScrollPosition() {
		return gridView!=null?gridView.getFirstVisiblePosition():0;
	}
	
	protected Point computeThumbSize() {
		// Thumbnails are 45% of the screen width, with height 85% of that. For example, 1080 px
		// gives 486 x 413.
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.45f);
		int height = (int) (width * 0.85f);
		
		return new Point(width, height);
	}
	
	protected void runWithPermission() {
		final Runnable action = new PermissionGrantedAction(this);
		if (PermissionHelper.hasStoragePermission(getActivity())) {
			action.run();
		} else {
			permissionDialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.write_to_sd_permission_rationale)
					.setPositiveButton(android.R.string.ok,
							new PermissionRationaleListener(this, action))
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 528 is the request code checked for the image-pick result, which is then uploaded.
		if (requestCode == 528 && resultCode == Activity.RESULT_OK) {
			Uri imageData = data != null ? data.getData() : null;
			if(imageData != null) {
				try {
					String absolutePath = FileHelper.getPathFromUri(getContext(), imageData);
					if (absolutePath != null) {
						// A resolvable file path replaces the content Uri. Otherwise the original
						// Uri is uploaded.
						imageData = Uri.fromFile(new File(absolutePath));
					}
				} catch (Throwable thr) {
					Log.e(TAG, "Could not obtain path from uri", thr);
				}
				
				TattooMainActivity activity = (TattooMainActivity) getMainActivity();
				if(activity != null) {
					activity.getPhotoUploader().uploadPhoto(imageData, false,
							new ImageUploadCallback(this));
				}
				
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			callback = (UsersContentGalleryActionCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnUsersContentGalleryActionSelectedCallback");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.users_gallery, container, false);
		gridContainer = (ViewGroup) rootView.findViewById(R.id.gridWrapper);
		
		if (getArguments() != null) {
			sortOrderIndex = getArguments().getInt("defaultSortOrderIndex", 0);
			onlyMine = getArguments().getBoolean("defaultOnlyMine", false);
		}

		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt("listScrollPosition", 0);
			// Saved state takes precedence over the argument defaults read just above.
			sortOrderIndex = savedInstanceState.getInt("sortOrderIndex", sortOrderIndex);
			onlyMine = savedInstanceState.getBoolean("onlyMine", onlyMine);
		}
		
		// Display names are set on the shared enum constants so the spinner's toString shows
		// localized text.
		sortOrders = SortOrder.values();
		for (SortOrder sortOrder : SortOrder.values()) {
			sortOrder.setDisplayName(getString(sortOrder.nameStringRes));
		}
		
		gridView = (GridView) rootView .findViewById(R.id.gridView);
		gridView.setVerticalSpacing((int) (getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.01f));
		gridView.setOnItemClickListener(new GridItemClickListener(this));
		
		uploadButton = rootView.findViewById(R.id.uploadBtn);
		uploadButton.setOnClickListener(new UploadClickListener(this));
		
		boolean mustHideUpload = getArguments() != null ? getArguments().getBoolean("hideUpload") : false;
		uploadButton.setVisibility(mustHideUpload?View.INVISIBLE:View.VISIBLE);
		
		// These come from the host activity and must be set before initViews and initAdapter,
		// which use picasso and photosByCategory.
		defaultThumb = ((TattooMainActivity)getMainActivity()).getDefaultThumbBitmap();
		picasso = ((TattooMainActivity)getMainActivity()).getPicasso();
		photosByCategory = ((TattooMainActivity)getMainActivity()).getPhotosByCategory();
		
		initViews(rootView);
		initAdapter();
		
		// This guard keeps a saved position from pointing past a now shorter list.
		if(scrollPosition < adapter.getCount()) {
			gridView.setSelection(scrollPosition);
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Dropping the reference to the default thumbnail
		if(defaultThumb != null) {
			defaultThumb = null;
		}
		
		// Releasing memory from adapter
		if(adapter != null) {
			adapter.release();
		}
		
		// Releasing GridView's views
		if(gridView != null) {
			gridView.setAdapter(null);
		}
		
		// Cancelling this gallery's Picasso requests and dropping the instance
		if(picasso != null) {
			picasso.cancelTag(PICASSO_TAG);
			picasso = null;
		}
		
		// Either dialog may never have been created, and the resulting NullPointerException is
		// swallowed.
		try {
			alertDialog.dismiss();
		} catch(Throwable e) {
			// NOP - no such dialog
		}
		
		try {
			permissionDialog.dismiss();
		} catch(Throwable e) {
			// NOP - no such dialog
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// State is saved only once the view exists, so a saved scroll position is never read from
		// a missing grid.
		if (gridView != null) {
			outState.putInt("listScrollPosition", getScrollPosition());
			outState.putInt("sortOrderIndex", sortOrderIndex);
			outState.putBoolean("onlyMine", onlyMine);
		}
	}
}
