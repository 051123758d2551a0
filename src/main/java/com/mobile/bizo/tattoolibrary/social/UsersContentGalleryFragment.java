/*
 * Shows user-submitted photo ids in a grid, filtered by a category spinner and optionally by the
 * hashed id of the current user, and lets the user pick a new photo to upload. onCreateView reads
 * the arguments and then the saved state, prepares the sort orders, the default thumbnail and
 * Picasso, and then calls initViews before initAdapter, because refreshPhotos needs the categories
 * list. displayedPhotos is a single list shared with the adapter and the selection callback, and
 * refreshPhotos clears and refills it in place. An upload goes through an optional storage
 * permission request (code 529), then an image picker (code 528), then the main activity's photo
 * uploader.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.tattoolibrary.BaseAdFragment;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grid of user-submitted photos from the users content database, filtered by category and
 * optionally by the current user, then sorted by the selected SortOrder.
 */
public class UsersContentGalleryFragment extends BaseAdFragment {
	/**
	 * Implemented by the hosting activity, which onAttach enforces; photoIds is the
	 * displayedPhotos field itself, and selectedIdx is the grid position within it.
	 */
	public interface UsersContentGalleryActionCallback {
		void onPhotoSelected(UsersContentGalleryFragment caller, List<Integer> photoIds, int selectedIdx);
	}

	/**
	 * refreshPhotos turns this id into a null category argument for the database query.
	 */
	protected static final int ALL_CATEGORIES_ID = 1024;

	protected static final String TAG = "UsersContentGalleryFragment";
	/**
	 * Handed to the adapter, and passed to cancelTag in onDestroyView.
	 */
	protected static final String PICASSO_TAG = "UsersContentGallery";
	
	protected ViewGroup gridContainer;
	protected ViewGroup categoryContainer;
	
	protected Bitmap defaultThumb;
	protected GridView gridView;
	protected Spinner categorySpinner;
	protected View uploadButton;
	protected UsersContentAdapter adapter;
	protected Picasso picasso;
	/**
	 * Holds every SortOrder value in declaration order; sortOrderIndex indexes into this array.
	 */
	protected SortOrder[] sortOrders;
	protected UsersContentGalleryActionCallback callback;
	
	/**
	 * Ordered photo ids currently in the grid. The adapter is built on this same instance, so this
	 * class only clears and refills it and never reassigns it.
	 */
	protected List<Integer> displayedPhotos = new ArrayList<Integer>();
	
	// Initialized in initViews
	protected List<Category> categories;
	
	// Various options
	protected int sortOrderIndex;
	/**
	 * Index into categories, where 0 is the All entry; CategorySelectedListener updates it.
	 */
	protected int selectedCategoryIndex;
	/**
	 * First visible grid position, restored only from saved state and applied only if it is still
	 * below the adapter count.
	 */
	protected int scrollPosition;
	/**
	 * When true, refreshPhotos passes the SHA-256 hash of the current user id to the query.
	 */
	protected boolean onlyMine;
	
	protected AlertDialog alertDialog;
	protected AlertDialog permissionDialog;
	
	/**
	 * toString returns a display name that onCreateView sets at runtime from each constant's
	 * string resource, so list adapters show the localized label.
	 */
	public enum SortOrder {

		MOST_POPULAR(R.string.most_popular), MOST_RECENT(R.string.most_recent), RANDOM_ORDER(R.string.random_order);
		
		public final int nameStringRes;
		
		private String displayName;
		
		private SortOrder(int nameStringRes) {
			this.nameStringRes = nameStringRes;
		}
		
		/**
		 * Puts important photos first: if p1 is important and p2 is not, 0 - 1 gives -1, so p1
		 * sorts first. For MOST_POPULAR, ties are then broken by likes, higher first. MOST_RECENT
		 * returns the date comparison alone, newest first. RANDOM_ORDER treats every pair as
		 * equal.
		 */
		public int compare(UsersContentPhoto p1, UsersContentPhoto p2) {
			int base = compareFlagged(p1, p2);
			
			switch (this) {
			case MOST_POPULAR:
				if (base == 0) {
					base = Integer.valueOf(p2.getLikesCount()).compareTo(p1.getLikesCount());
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
			int f1 = p1.isImportant()?1:0;
			int f2 = p2.isImportant()?1:0;
			
			return f2 - f1;
		}
	}
	
	/**
	 * Fills displayedPhotos while adapter is still null, so refreshPhotos skips its notify step
	 * here. The adapter then gets that same list and thumbnails sized by computeThumbSize.
	 * initViews must already have run.
	 */
	protected void initAdapter() {
		refreshPhotos();
		
		Point size = computeThumbSize();
		
		adapter = new UsersContentAdapter(getMainActivity(), size, defaultThumb, picasso, PICASSO_TAG, displayedPhotos);
		gridView.setAdapter(adapter);
	}
	
	/**
	 * Loads categories from the users content database. On any error it falls back to an empty
	 * list, so the spinner still shows the All entry.
	 */
	protected void initViews(View rootView) {
		categoryContainer = (ViewGroup) rootView.findViewById(R.id.gridContainer);
		categorySpinner = (Spinner) rootView.findViewById(R.id.categorySpinner);
		
		try {
			categories = ((TattooLibraryApp) getActivity().getApplication()).getUsersContentDatabase().getCategories();
		} catch(Throwable e) {
			Log.e(TAG, "Error while getting categories", e);
			
			categories = new ArrayList<Category>();
		}
		
		// The synthetic "All" entry always sits at index 0 with id 1024; it filters no category.
		Category all = new Category(ALL_CATEGORIES_ID, "All");
		categories.add(0, all);
		selectedCategoryIndex = 0;
		
		ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(getActivity(), android.R.layout.simple_spinner_item, categories);
		
		categorySpinner.setSelection(selectedCategoryIndex);
		categorySpinner.setOnItemSelectedListener(new CategorySelectedListener(this));
		categorySpinner.setAdapter(adapter);
	}
	
	/**
	 * Refreshes list of current photos to display.
	 */
	protected void refreshPhotos() {
		// Cleared first so a failed query leaves no ids from the previous filter.
		displayedPhotos.clear();
		// Needs categories from initViews and a selectedCategoryIndex within its bounds.
		int categoryId = categories.get(selectedCategoryIndex).getId();
		String userIdHash = null;
		
		if(onlyMine) {
			try {
				final String userId = ((TattooLibraryApp) getActivity().getApplication()).getUsersContentManager().getUserId();
				// A null user id becomes an empty string instead of a hash. If the lookup throws,
				// userIdHash stays null, the same value used when onlyMine is off.
				userIdHash = userId!=null?HashHelper.calculateSHA256(userId):"";
			} catch(Throwable e) {
				Log.e(TAG, "Error while filtering user photos out", e);
			}
		}
		
		SortOrder sortOrder = getSortOrder();
		
		try {
			UsersContentDatabase database = ((TattooLibraryApp) getActivity().getApplication()).getUsersContentDatabase();
			// null when All is selected; otherwise the selected category's id.
			Integer category = categoryId != ALL_CATEGORIES_ID ? categoryId : null;
			// Only MOST_RECENT queries by date. MOST_POPULAR and RANDOM_ORDER both fetch by likes
			// into displayedPhotos, and RANDOM_ORDER is shuffled afterwards.
			if(sortOrder == SortOrder.MOST_RECENT) {
				database.getPhotoIdsByDate(false, false, category, userIdHash, null, null, displayedPhotos);
			} else {
				database.getPhotoIdsByLikes(false, false, category, userIdHash, null, null, displayedPhotos);
			}
		} catch(Throwable e) {
			Log.e(TAG, "Error while getting photos", e);
		}
		
		if(sortOrder == SortOrder.RANDOM_ORDER) {
			Collections.shuffle(displayedPhotos);
		}
		
		// adapter is null during the first call from initAdapter; later calls redraw the grid from
		// the refilled list.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	protected SortOrder getSortOrder() {
		// Falls back to MOST_POPULAR for an index outside sortOrders, for example a value of 5
		// from arguments or saved state when only 3 orders exist.
		if (sortOrderIndex >= 0 && sortOrderIndex < sortOrders.length) {
			return sortOrders[sortOrderIndex];
		} else {
			return SortOrder.MOST_POPULAR;
		}
	}
	
	protected int getScrollPosition() {
		// Returns 0 before the grid exists.
		return gridView!=null?gridView.getFirstVisiblePosition():0;
	}
	
	protected Point computeThumbSize() {
		// Thumbnails are 45% of the screen width, with height at 0.85 of that width. For example,
		// a 1080 px wide screen gives 486 x 413 (486 * 0.85 = 413.1, truncated).
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.45f);
		int height = (int) (width * 0.85f);
		
		return new Point(width, height);
	}
	
	/**
	 * If storage access is held, the picker opens at once. Otherwise a rationale dialog appears
	 * whose OK button requests the permission with code 529, and onRequestPermissionsResult opens
	 * the picker only if the permission is granted. Cancel just closes the dialog.
	 */
	protected void runWithPermission() {
		final Runnable action = new PermissionGrantedAction(this);
		if (PermissionHelper.hasStoragePermission(getActivity())) {
			action.run();
		} else {
			// Kept in a field so onDestroyView can dismiss it.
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
		// 528 is the picker's request code from PermissionGrantedAction. Other codes and cancelled
		// picks go straight to super.
		if (requestCode == 528 && resultCode == Activity.RESULT_OK) {
			Uri imageData = data != null ? data.getData() : null;
			if(imageData != null) {
				try {
					// Uses a file Uri built from the resolved path when one is found. If
					// resolution returns null or throws, the picker's original Uri is uploaded
					// unchanged.
					String absolutePath = FileHelper.getPathFromUri(getContext(), imageData);
					if (absolutePath != null) {
						imageData = Uri.fromFile(new File(absolutePath));
					}
				} catch (Throwable thr) {
					Log.e(TAG, "Could not obtain path from uri", thr);
				}
				
				// The upload is skipped when getMainActivity returns null.
				MainActivity activity = getMainActivity();
				if(activity != null) {
					activity.getPhotoUploader().upload(imageData, false,
							new ImageUploadCallback(this));
				}
				
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since a single permission is requested with code 529.
		if (requestCode == 529 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new PermissionGrantedAction(this).run();
		}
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
			// Arguments supply the defaults and saved state below overrides them; scrollPosition
			// comes only from saved state.
			sortOrderIndex = getArguments().getInt("defaultSortOrderIndex", 0);
			onlyMine = getArguments().getBoolean("defaultOnlyMine", false);
		}

		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt("listScrollPosition", 0);
			sortOrderIndex = savedInstanceState.getInt("sortOrderIndex", sortOrderIndex);
			onlyMine = savedInstanceState.getBoolean("onlyMine", onlyMine);
		}
		
		// Display names are reset on every view creation, so toString returns strings for the
		// current resources.
		sortOrders = SortOrder.values();
		for (SortOrder sortOrder : SortOrder.values()) {
			sortOrder.setDisplayName(getString(sortOrder.nameStringRes));
		}
		
		gridView = (GridView) rootView .findViewById(R.id.gridView);
		// Row spacing is 1% of the display height, for example 19 px on a 1920 px tall display.
		gridView.setVerticalSpacing((int) (getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.01f));
		gridView.setOnItemClickListener(new GridItemClickListener(this));
		
		uploadButton = rootView.findViewById(R.id.uploadBtn);
		uploadButton.setOnClickListener(new UploadClickListener(this));
		
		boolean mustHideUpload = getArguments() != null ? getArguments().getBoolean("hideUpload") : false;
		// INVISIBLE, unlike GONE, keeps the button's space in the layout.
		uploadButton.setVisibility(mustHideUpload?View.INVISIBLE:View.VISIBLE);
		
		// These must be set before initViews and initAdapter, which use them.
		defaultThumb = BitmapFactory.decodeResource(getResources(), R.drawable.users_content_default_thumb);
		picasso = getMainActivity().getPicasso();
		
		initViews(rootView);
		initAdapter();
		
		// Guards against a saved position past the end of a list that has shrunk since it was
		// saved.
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
			adapter.clearImages();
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
		
		// Either dialog may be null or already closed; the exception from dismissing it is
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

		// Written only once the view exists. Without these keys, onCreateView falls back to the
		// arguments for sort order and onlyMine, and to 0 for the scroll position.
		if (gridView != null) {
			outState.putInt("listScrollPosition", getScrollPosition());
			outState.putInt("sortOrderIndex", sortOrderIndex);
			outState.putBoolean("onlyMine", onlyMine);
		}
	}
	protected static class PermissionHelper {
		/** Picking a photo needs storage access only before Android 13. */
		public static boolean hasStoragePermission(Activity activity) {
			return Build.VERSION.SDK_INT >= 33 || activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
	}

	/** Opens the picker of the photo to upload. */
	protected static class PermissionGrantedAction implements Runnable {
		protected final UsersContentGalleryFragment fragment;

		public PermissionGrantedAction(UsersContentGalleryFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void run() {
			// Accepts any image MIME type; the result comes back to onActivityResult with code
			// 528.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			fragment.startActivityForResult(intent, 528);
		}
	}

	/** Asks for the permission, then runs the action. */
	protected static class PermissionRationaleListener implements DialogInterface.OnClickListener {
		protected final UsersContentGalleryFragment fragment;
		protected final Runnable action;

		public PermissionRationaleListener(UsersContentGalleryFragment fragment, Runnable action) {
			this.fragment = fragment;
			this.action = action;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			fragment.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 529);
		}
	}

	protected static class UploadClickListener implements View.OnClickListener {
		protected final UsersContentGalleryFragment fragment;

		public UploadClickListener(UsersContentGalleryFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			fragment.runWithPermission();
		}
	}

	protected static class GridItemClickListener implements AdapterView.OnItemClickListener {
		protected final UsersContentGalleryFragment fragment;

		public GridItemClickListener(UsersContentGalleryFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes displayedPhotos directly, because the adapter is built on that
			// list.
			fragment.callback.onPhotoSelected(fragment, fragment.displayedPhotos, position);
		}
	}

	protected static class CategorySelectedListener implements AdapterView.OnItemSelectedListener {
		protected final UsersContentGalleryFragment fragment;

		public CategorySelectedListener(UsersContentGalleryFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// position equals the index in categories, where 0 is the All entry.
			fragment.selectedCategoryIndex = position;
			fragment.refreshPhotos();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	protected static class ImageUploadCallback implements PhotoUploader.UploadCallback {
		protected final UsersContentGalleryFragment fragment;

		public ImageUploadCallback(UsersContentGalleryFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onUploadSucceeded(PhotoUploader source) {
			// The toast is shown only while the fragment still has an activity.
			if (fragment.getActivity() != null) {
				Toast.makeText(fragment.getActivity(), R.string.users_content_upload_queued, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onUploadDismissed(PhotoUploader source, boolean uploadFinished) {
		}
	}
}
