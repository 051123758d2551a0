/*
 * Shows one author's profile: the avatar, name, photo and like counts, and a grid of that author's
 * photos. onCreateView reads the author from the arguments, loads photo ids from the users content
 * database into an adapter, and restores the grid scroll position saved by onSaveInstanceState.
 * Tapping a photo passes the whole id list and the tapped index to the host activity, which must
 * implement PhotoSelectionListener. onDestroyView frees the placeholder bitmap and the adapter's
 * images, and cancels Picasso requests tagged with TAG.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.BaseAdFragment;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for user profile in users content ranking<br/>
 * Needs arguments bundle with the {@link UsersContentAuthor} under {@link #AUTHOR_KEY}.
 */
public class UsersContentRankingProfileFragment extends BaseAdFragment {

	public static interface PhotoSelectionListener {
		void onPhotoSelected(UsersContentRankingProfileFragment caller, List<Integer> photoIds, int selectedIdx);
	}

	protected static final int COLUMNS = 2;

	/**
	 * Also passed to the adapter as its Picasso tag, so onDestroyView can cancel this fragment's
	 * requests by it.
	 */
	public static final String TAG = "UsersContentRankingProfile";

	protected static final String SCROLL_POSITION_KEY = "listScrollPosition";

	public static final String AUTHOR_KEY = "author";

	protected ImageView photoView;

	protected TextFitTextView nameView;

	protected TextFitTextView photosCountView;

	protected TextFitTextView likesView;

	protected GridView galleryView;

	protected PhotoSelectionListener listener;

	/**
	 * First visible grid position restored from saved state; it is 0 when there is no saved state.
	 */
	protected int scrollPosition;

	protected List<Integer> photoIds;

	protected Bitmap placeholderBitmap;

	protected UsersContentAdapter adapter;

	protected Picasso picasso;

	/**
	 * Each thumbnail is 45% of the screen width wide and 85% of that tall, e.g. on a 1080 px wide
	 * screen 1080*0.45=486 and 486*0.85=413.1, which truncates to 413.
	 */
	protected Point getThumbnailSize() {
		int matrixItemSize = (int) (getResources().getDisplayMetrics().widthPixels * 0.45f);
		return new Point(matrixItemSize, (int) (matrixItemSize * 0.85f));
	}

	protected void loadPhotos(UsersContentAuthor author) {
		try {
			// Any failure leaves an empty list, so the grid and the photo count still work and
			// show 0.
			this.photoIds = getTattooApp().getUsersContentDatabase().getPhotoIdsByLikes(false, false, null, author.getAuthorHash(), null, null, null);
		} catch (Throwable e) {
			Log.e("UsersContentRankingProfileFragment", "Error while getting photos", e);
			this.photoIds = new ArrayList<Integer>();
		}
		Point itemSize = getThumbnailSize();
		adapter = new UsersContentAdapter(getMainActivity(), itemSize, placeholderBitmap, picasso, TAG, photoIds);
		galleryView.setAdapter(adapter);
	}

	/**
	 * Returns 0 when the view has not been created.
	 */
	protected int getScrollPosition() {
		return galleryView != null ? galleryView.getFirstVisiblePosition() : 0;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checks the host at attach time so item clicks can call the listener without further
		// checks.
		try {
			listener = (PhotoSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnUsersContentRankingProfileActionSelectedCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(AppResources.LayoutRes.users_content_ranking_profile, container, false);

		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
		}

		// The AUTHOR_KEY argument is required, since the author is used throughout the rest of
		// this method.
		UsersContentAuthor author = (UsersContentAuthor) getArguments().getSerializable(AUTHOR_KEY);

		photoView = (ImageView) result.findViewById(AppResources.Ids.usersContentRankingProfile_photo);

		nameView = (TextFitTextView) result.findViewById(AppResources.Ids.usersContentRankingProfile_name);
		photosCountView = (TextFitTextView) result.findViewById(AppResources.Ids.usersContentRankingProfile_photos);
		likesView = (TextFitTextView) result.findViewById(AppResources.Ids.usersContentRankingProfile_likes);

		galleryView = (GridView) result.findViewById(AppResources.Ids.usersContentRankingProfile_gallery);
		// Vertical spacing is 1% of the display height, e.g. 19 px on a 1920 px tall display.
		galleryView.setVerticalSpacing((int) (getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.01f));
		galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onPhotoSelected(UsersContentRankingProfileFragment.this, photoIds, position);
			}
		});

		// These two must be set before loadPhotos, because the adapter receives both in its
		// constructor.
		placeholderBitmap = BitmapFactory.decodeResource(getResources(), AppResources.Drawables.users_content_default_thumb);
		picasso = getMainActivity().getPicasso();
		
		loadPhotos(author);
		// The photo list may have shrunk since the position was saved, so an out-of-range position
		// is ignored.
		if (scrollPosition < adapter.getCount()) {
			galleryView.setSelection(scrollPosition);
		}

		int defaultUserPhoto = AppResources.Drawables.users_content_ranking_default_photo;
		picasso.load(author.getPhotoUri()).placeholder(defaultUserPhoto).error(defaultUserPhoto).into(photoView);

		nameView.setText(author.getDisplayName());
		nameView.setMaxLines(2);
		nameView.setFitOnlyHeight(true);
		photosCountView.setText(getString(AppResources.StringRes.users_content_ranking_profile_photos) + ": " + photoIds.size());
		likesView.setText(getString(AppResources.StringRes.users_content_ranking_profile_likes) + ": " + author.getAllLikesCount());
		
		return result;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The bitmap is recycled and the field set to null, so a second call skips it.
		if(placeholderBitmap != null) {
			placeholderBitmap.recycle();
			placeholderBitmap = null;
		}
		if(adapter != null) {
			adapter.clearImages();
		}
		if(galleryView != null) {
			galleryView.setAdapter(null);
		}
		if(picasso!=null) {
			picasso.cancelTag(TAG);
			picasso = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Without a view nothing is saved, and onCreateView then falls back to position 0.
		if (galleryView != null) {
			outState.putInt(SCROLL_POSITION_KEY, getScrollPosition());
		}
	}

}
