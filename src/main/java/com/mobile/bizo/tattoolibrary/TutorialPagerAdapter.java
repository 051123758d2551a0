/*
 * Supplies a ViewPager with four fixed tutorial pages, each inflated from one shared layout whose
 * image Picasso loads from a drawable resource. Pages are created on demand by instantiateItem,
 * added to the container and returned as their own key, so isViewFromObject compares by identity
 * and destroyItem just removes the view. Taps on a page are forwarded with its index to an
 * optional click listener.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class TutorialPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

	public interface OnPageClickListener {
		public void onPageClick(int page);
	}

	private static class TutorialPage {

		int resId;

		public TutorialPage(int id) {
			resId = id;
		}

		View createView(Context context, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View result = inflater.inflate(AppResources.LayoutRes.simple_tutorial_page, parent, false);
			ImageView image = (ImageView) result.findViewById(AppResources.Ids.simple_tutorial_image);
			Picasso.get().load(resId).into(image);
			return result;
		}
	}

	protected Context context;
	/**
	 * The order of this array is the swipe order, and getCount reports its length.
	 */
	protected TutorialPage[] pages = { new TutorialPage(AppResources.Drawables.simple_tutorial_move),
			new TutorialPage(AppResources.Drawables.simple_tutorial_edit),
			new TutorialPage(AppResources.Drawables.simple_tutorial_effects),
			new TutorialPage(AppResources.Drawables.simple_tutorial_share) };

	protected OnPageClickListener listener;

	public TutorialPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int page) {
		View view = pages[page].createView(context, container);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener field is read at tap time, so a listener set after the page was
				// created still receives clicks; with none set, taps are ignored.
				if (listener != null)
					listener.onPageClick(page);
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the view returned by instantiateItem, so it can be removed directly.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void setOnPageClickListener(OnPageClickListener listener) {
		this.listener = listener;
	}
}
