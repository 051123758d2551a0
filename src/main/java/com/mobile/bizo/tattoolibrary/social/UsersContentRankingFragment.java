/*
 * Shows the authors' ranking after Google sign-in. onCreateView either restores a saved list or
 * calls startSignIn, which launches the sign-in activity. A successful result in onActivityResult
 * passes the account data to loadRanking, which fetches on a background thread and posts
 * showRanking to the UI thread, while failures end in showLoadError's toast. signedIn and
 * awaitingSignIn stop repeated sign-in attempts, and together with authors they are saved in
 * instance state so a recreated fragment can show the list without signing in again. Row clicks
 * are forwarded to the host activity through OnRankingActionListener.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.signin.GoogleSignInAccount;
import com.mobile.bizo.signin.GoogleSignInResult;
import com.mobile.bizo.signin.SignInActivity;
import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.BaseAdFragment;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UsersContentRankingFragment extends BaseAdFragment {
	public static final String TAG = "UsersContentRanking";
	public static final String DISABLE_AUTOSTART_LOGIN_KEY = "disableAutostartLogin";

	/**
	 * Binds authors to rows with alternating backgrounds, rank, name, likes and a photo. Photos
	 * load under the fragment's TAG, so onDestroyView can cancel them all.
	 */
	protected static class RankingAdapter extends ArrayAdapter<UsersContentAuthor> {
		
		protected static class RankingViewHolder {
			protected final TextFitTextView rankView;
			protected final ImageView photoView;
			protected final TextFitTextView nameView;
			protected final TextFitTextView likesView;
			
			protected RankingViewHolder(TextFitTextView rank, ImageView photo, TextFitTextView name, TextFitTextView likes) {
				this.rankView = rank;
				this.photoView = photo;
				this.nameView = name;
				this.likesView = likes;
			}
		}

		protected int itemHeight;
		protected Picasso picasso;

		public RankingAdapter(Context context, int itemHeight, Picasso picasso, List<UsersContentAuthor> items) {
			super(context, 0, items);
			
			this.picasso = picasso;
			this.itemHeight = itemHeight;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UsersContentAuthor author = getItem(position);
			
			RankingViewHolder holder;
			// Recycled rows carry the holder set when they were first inflated.
			if(convertView != null) {
				holder = (RankingViewHolder)convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.users_content_ranking_item, parent, false);
				holder = new RankingViewHolder((TextFitTextView)convertView.findViewById(AppResources.Ids.usersContentRankingItem_rank),
						(ImageView)convertView.findViewById(AppResources.Ids.usersContentRankingItem_photo),
						(TextFitTextView)convertView.findViewById(AppResources.Ids.usersContentRankingItem_name),
						(TextFitTextView)convertView.findViewById(AppResources.Ids.usersContentRankingItem_likes));
				convertView.setTag(holder);
			}
			
			// The height is overridden on every bind; if the row has no params, the layout's
			// height stays.
			ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
			if(layoutParams != null) {
				layoutParams.height = itemHeight;
				convertView.setLayoutParams(layoutParams);
			}
			
			// Set right background drawable
			convertView.setBackgroundResource((position % 2 == 0) ? AppResources.Drawables.users_content_ranking_item_bg0_selector : AppResources.Drawables.users_content_ranking_item_bg1_selector);
						
			//Select right color for author name
			int color = getContext().getResources().getColor((author.isMe()) ? AppResources.Colors.users_content_ranking_item_me_text_color : AppResources.Colors.users_content_ranking_item_text_color);
			
			holder.rankView.setText(String.valueOf(author.getRank()));
			holder.nameView.setText(author.getName());
			holder.nameView.setTextColor(color);
			// The name is kept to one line and fitted by height only.
			holder.nameView.setMaxLines(1);
			holder.nameView.setFitOnlyHeight(true);
			holder.likesView.setText(String.valueOf(author.getAllLikesCount()));
			
			final int defaultPhotoRes = AppResources.Drawables.users_content_ranking_default_photo;
			// The default photo shows while loading and on error; fit and centerCrop scale the
			// image to the view's bounds.
			picasso.load(author.getPhotoUri())
			.tag(TAG)
			.error(defaultPhotoRes)
			.placeholder(defaultPhotoRes)
			.fit()
			.centerCrop()
			.into(holder.photoView);
						
			return convertView;
		}
	}
		
	public interface OnRankingActionListener {
		
		public void onRankingItemSelected(UsersContentRankingFragment fragment, UsersContentAuthor author);
	}
	
	/**
	 * Assigned in onAttach from the host activity.
	 */
	protected OnRankingActionListener callback;

	protected Picasso picasso;

	protected ViewGroup labelsContainer;
	
	protected ListView rankingList;
	protected ProgressBar loadingBar;
	
	/**
	 * Written by the loading thread, read on the UI thread, and saved in onSaveInstanceState.
	 */
	protected ArrayList<UsersContentAuthor> authors;
	
	/**
	 * True after a successful sign-in result or a restored signed-in state; reset when a load
	 * fails.
	 */
	protected boolean signedIn;
	/**
	 * True from launching the sign-in activity until its result arrives; startSignIn does nothing
	 * while it is set.
	 */
	protected boolean awaitingSignIn;
		
	protected RankingAdapter adapter;
	
	protected static final String RANKING_DATA_KEY = "rankingData";
	protected static final String LOGGED_KEY = "logged";
	
	/**
	 * Runs the fetch on a new thread and stores the result in authors before showing it. Any
	 * Throwable resets signedIn, so a later startSignIn, for example on tab reselection, signs in
	 * again.
	 */
	protected void loadRanking(final String localAuthorId, final String localAuthorName, final String localAuthorPicUrl) {		

		new Thread(new Runnable(){
			
			@Override
			public void run() {
				try {
				
					// Get activity
					final Activity activity = getActivity();

					authors = UsersContentDownloadingService.fetchRanking((TattooLibraryApp)activity.getApplication(), localAuthorId, localAuthorName, localAuthorPicUrl);
					
					// If the fragment is being removed, the fetched list is kept in authors but
					// not displayed.
					if(isRemoving()) return;
					
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showRanking(authors);
						}
					});
					
				} catch(Throwable e) {
					Log.e(TAG, "Exception", e);
					signedIn = false;
					
					// Show error message on ui thread
					final Activity activity = UsersContentRankingFragment.this.getActivity();
					// The fragment may have detached by now; without an activity, the error toast
					// is skipped.
					if(activity != null) {
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								UsersContentRankingFragment.this.showLoadError();
							}
						});
					}
					
				}
			}
		}).start();
	}
	
	protected void showRanking(ArrayList<UsersContentAuthor> ranking) {
		final FragmentActivity activity = getActivity();
		// This method is posted from a background thread and may run after detach, so binding is
		// skipped then.
		if(activity != null && !isRemoving()) {
			// Eight rows per screen height; for example, 1920 pixels tall gives 240 pixels per
			// row.
			final int itemHeight = getResources().getDisplayMetrics().heightPixels / 8;
			
			adapter = new RankingAdapter(activity, itemHeight, picasso, ranking);
			
			if(rankingList != null) {
				rankingList.setAdapter(adapter);
				// The column labels hidden in onCreateView appear only once a list is bound.
				if(labelsContainer != null) labelsContainer.setVisibility(View.VISIBLE);
			}
			
			if(loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Only the toast and the spinner change here; any list already shown stays.
	 */
	protected void showLoadError() {
		Toast.makeText(getContext(), AppResources.StringRes.users_content_ranking_error, Toast.LENGTH_SHORT).show();
		
		if(loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
	}
	
	protected void startSignIn() {
		// Guards against a second sign-in activity, since both onCreateView and the tabs' page
		// listener can call this.
		if(awaitingSignIn || signedIn) return;
		
		// If the stored author cannot be read, null is passed to getSignInIntent.
		String localAuth=null;
		try {
			localAuth = getTattooApp().getUsersContentDatabase().getLocalAuthor();
		} catch(Throwable t){
			Log.e(TAG, "Failed to obtain local author", t);
		}
		Intent signInIntent = getMainActivity().getSignInIntent(localAuth);
		// 132 is the sign-in request code
    	startActivityForResult(signInIntent, 132);
		awaitingSignIn = true;		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes go only to super.
		if (requestCode == 132) {
			GoogleSignInResult result = SignInActivity.getSignInResultFromIntent(data);
			if (result.isSuccess()) {
				// Signed in successfully
				GoogleSignInAccount acct = result.getSignInAccount();
				String localAuthorName = acct.getDisplayName();
				String localAuthorId = acct.getEmail();
				Uri photoUri = acct.getPhotoUrl();
				// A missing photo URL is passed on as the text "null", not as a null reference.
				String photoUrl = (photoUri != null) ? photoUri.toString() : "null";
				
				// Set before loading so that a failed fetch can clear it again.
				signedIn = true;
				// Load ranking for the signed-in author
				loadRanking(localAuthorId, localAuthorName, photoUrl);
				// Save local author id
				try {
					// Stored so the next startSignIn passes this id to getSignInIntent.
					getTattooApp().getUsersContentDatabase().setLocalAuthor(localAuthorId);
				} catch (Throwable t) {
					Log.e(TAG, "setLocalAuthor has failed", t);
				}
			} else {
				// Failures for which isCanceled() is true show no toast and leave signedIn unchanged.
				if(!result.getStatus().isCanceled()) {
					// Show load error
					signedIn = false;
					showLoadError();
				}
			}
			// Cleared after every result for this request, whether it succeeded or not, so sign-in
			// can be started again.
			awaitingSignIn = false;
		}
	
		super.onActivityResult(requestCode, resultCode, data);		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            // The host activity must implement OnRankingActionListener; otherwise attach fails
            // with a ClassCastException.
            callback = (OnRankingActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUsersContentRankingActionSelectedCallback");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(AppResources.LayoutRes.users_content_ranking, container, false);
		
		picasso = getMainActivity().getPicasso();
		
		labelsContainer = (ViewGroup)view.findViewById(AppResources.Ids.usersContentRanking_labelsContainer);
		TextFitHelper helper = new TextFitHelper();
		// Registers each TextFitTextView label with a shared TextFitHelper.
		for(int i = 0; i < labelsContainer.getChildCount(); ++i) {
			View child = labelsContainer.getChildAt(i);
			if(child instanceof TextFitTextView) helper.add((TextFitTextView)child);
		}
		//hide labels
		labelsContainer.setVisibility(View.INVISIBLE);
		
		loadingBar = (ProgressBar)view.findViewById(AppResources.Ids.usersContentRanking_loading);
		
		rankingList = (ListView)view.findViewById(AppResources.Ids.usersContentRanking_ranking);
		rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				UsersContentAuthor selectedAuthor = (UsersContentAuthor)adapter.getItemAtPosition(position);
				callback.onRankingItemSelected(UsersContentRankingFragment.this, selectedAuthor);
				
			}
		});
		
		// Restores state only when the fields show no sign-in in progress or done, since the
		// fields outlive a destroyed view when the fragment instance is kept.
		if(savedInstanceState != null && !signedIn && !awaitingSignIn) {
			
			signedIn = savedInstanceState.getBoolean(LOGGED_KEY, false);
			
			Serializable rankingSaved = savedInstanceState.getSerializable(RANKING_DATA_KEY);
			// A saved list is used only if the saved state also says signed in.
			if(rankingSaved != null && rankingSaved instanceof ArrayList && signedIn) {
				authors = (ArrayList<UsersContentAuthor>)rankingSaved;
			}
			// Signed in without a list counts as signed out, so sign-in runs again.
			signedIn = signedIn && authors != null;
		}
		
		if(signedIn && authors != null) {
			showRanking(authors);
		} else {
			// Starts sign-in unless the arguments set the disable flag to true. The tabs screen
			// sets it for its ranking page, so there sign-in starts when the page is selected.
			if(getArguments() == null || !getArguments().getBoolean(DISABLE_AUTOSTART_LOGIN_KEY, false)) startSignIn();
		}
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if(picasso != null) {
			// Cancels pending row photo loads; onCreateView fetches Picasso again for the next
			// view.
			picasso.cancelTag(TAG);
			picasso = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle args) {
		super.onSaveInstanceState(args);
		
		// authors may be null here, and the restore path checks for null.
		args.putSerializable(RANKING_DATA_KEY, authors);
		args.putBoolean(LOGGED_KEY, signedIn);
	}
}
