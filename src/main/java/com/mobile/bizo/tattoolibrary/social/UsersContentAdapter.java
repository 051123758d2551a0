/*
 * Adapts a list of photo ids into fixed-size cells. Each position's id is resolved to a photo
 * through the activity, and the photo's date, like count and importance flag fill a recycled cell.
 * The thumbnail loads asynchronously through Picasso under the adapter's tag, with a progress bar
 * shown until the load ends. Every thumbnail view that gets inflated is also recorded in a set, so
 * clearImages can blank all of them at once.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsersContentAdapter extends ArrayAdapter<Integer> {
	protected Point size;
	protected Bitmap placeholder;
	/**
	 * Wraps the placeholder bitmap so Picasso's error() can take it, which makes a failed load
	 * show the same image as a photo with no URL.
	 */
	protected BitmapDrawable errorDrawable;
	protected Picasso picasso;
	protected LayoutInflater inflater;
	/**
	 * Picasso request tag shared by every thumbnail load from this adapter, so the whole batch can
	 * be addressed by one tag.
	 */
	protected String tag;
	/**
	 * Filled by getView with each newly inflated thumbnail; this class only adds to it, so it
	 * holds every cell created so far.
	 */
	protected Set<UsersContentThumbImageView> thumbViews = new HashSet<UsersContentThumbImageView>();
	protected MainActivity activity;
	
	public UsersContentAdapter(MainActivity activity, Point size, Bitmap placeholder, Picasso picasso, String tag, List<Integer> arrayList) {
		super(activity, AppResources.LayoutRes.users_content_item_layout, arrayList);

		this.activity = activity;
		this.size = size;
		this.placeholder = placeholder;
		this.picasso = picasso;
		this.tag = tag;

		inflater = LayoutInflater.from(activity);		
		errorDrawable = new BitmapDrawable(placeholder);
	}
		
	private void hideProgress(final ProgressBar progress) {
		progress.setVisibility(View.INVISIBLE);
	}
	
	public void clearImages() {
		for(UsersContentThumbImageView imageView : thumbViews) {
			imageView.setImageDrawable(null);
		}
	}
	
	/**
	 * Returns null when the activity has no photo for the id; getView then shows an empty date,
	 * zero likes and the placeholder.
	 */
	protected UsersContentPhoto getPhoto(int position) {
		Integer photoId = getItem(position);
		return activity.getUsersContentPhoto(photoId);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		UsersContentPhoto photo = getPhoto(position);
		// Check if an existing view is being reused, otherwise inflate the view
		final ThumbViewHolder holder;
						
		// Only a view carrying a holder tag is reused; a view without a tag is replaced by a fresh
		// inflation.
		if (convertView != null && convertView.getTag() != null) {
        	
            holder = (ThumbViewHolder)convertView.getTag();
        		            		    
        } else {
        	convertView = inflater.inflate(AppResources.LayoutRes.users_content_item_layout, null);
        	final UsersContentThumbImageView thumb = (UsersContentThumbImageView)convertView.findViewById(AppResources.Ids.usersContentItem_thumb);
        	final TextView date = (TextView)convertView.findViewById(AppResources.Ids.usersContentItem_date);
        	final TextView likes = (TextView)convertView.findViewById(AppResources.Ids.usersContentItem_likes);
        	final ImageView important = (ImageView)convertView.findViewById(AppResources.Ids.usersContentItem_important);
        	final ProgressBar loading = (ProgressBar)convertView.findViewById(AppResources.Ids.usersContentItem_loading);
        	
        	holder = new ThumbViewHolder(thumb, date, likes, important, loading);
        	convertView.setTag(holder);
        	// Registered so clearImages can reach this thumbnail later.
        	thumbViews.add(thumb);
        }
		
		// Set on every bind so recycled cells also get the configured size.
		convertView.setLayoutParams(new AbsListView.LayoutParams(size.x, size.y));
		holder.date.setText(photo != null ? photo.getDate() : "");
		holder.likes.setText(String.valueOf(photo != null ? photo.getLikes() : 0));
		holder.important.setVisibility(photo != null && photo.isImportant() ? View.VISIBLE : View.INVISIBLE);
		
		// A URL is built only when the photo exists, so a missing photo falls through to the
		// placeholder branch.
		String photoUrl = photo != null ? UsersContentDownloadingService.getThumbUrl((TattooLibraryApp)activity.getApplication(), photo.getPhotoId()) : null;
		
		// Shown on each bind, then hidden either by a Picasso callback or directly in the else
		// branch.
		holder.loading.setVisibility(View.VISIBLE);
		// An empty URL is treated the same as null.
		if(photoUrl != null && photoUrl.length() > 0) {
			final ProgressBar progress = holder.loading;
			// Load thumbnail using Picasso with error drawable; callbacks hide the progress bar
			picasso.load(photoUrl)
			.tag(tag)
			.error(errorDrawable)
			.into(holder.thumb, new Callback() {
				
				@Override
				public void onSuccess() {
					hideProgress(progress);
				}
				
				@Override
				public void onError(Exception exception) {
					hideProgress(progress);
				}
			});
		} else {
			// With no URL there is nothing to load, so the placeholder is set directly and the
			// progress bar is hidden at once.
			holder.thumb.setImageBitmap(placeholder);
			hideProgress(holder.loading);
		}
				
		return convertView;
	}
	
	/**
	 * Caches the cell's child views and is stored as the cell's tag, so a rebind skips
	 * findViewById.
	 */
	protected static class ThumbViewHolder {
		
		public final UsersContentThumbImageView thumb;
        public final TextView date;
        public final TextView likes;
        public final ImageView important;
        public final ProgressBar loading;
        
        public ThumbViewHolder(UsersContentThumbImageView thumb, TextView date, TextView likes, ImageView important, ProgressBar loading) {
            this.thumb = thumb;
            this.date = date;
            this.likes = likes;
            this.important = important;
            this.loading = loading;
        }
	}
}
