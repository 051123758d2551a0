/*
 * Supplies pager pages from an array of TabItem descriptors. Each descriptor's ranking flag picks
 * a ranking or gallery fragment, and its Bundle becomes that fragment's arguments. instantiateItem
 * and destroyItem maintain a position-indexed cache of live fragments, and getCachedFragment lets
 * callers reach the fragment shown at a page. createTabView builds the custom tab header from the
 * same descriptor.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mobile.bizo.tattoolibrary.AppResources;

public class UsersContentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The gallery constructor stores the sort order as its enum ordinal plus the only-mine flag,
	 * and the ranking constructor stores the autostart-login flag. Any null argument leaves its
	 * key out of the Bundle.
	 */
	protected static class TabItem {
		public final Bundle arguments;
		public final int titleRes;
		public final int iconRes;
		public final boolean ranking;
		
		private TabItem(int title, int icon, boolean ranking) {
			this.titleRes = title;
			this.iconRes = icon;
			this.ranking = ranking;
			this.arguments = new Bundle();
		}
		
		public TabItem(int title, int icon, UsersContentGalleryFragment.SortOrder sortOrder, Boolean onlyMine) {
			this(title, icon, false);
			
			if(sortOrder != null) arguments.putInt("defaultSortOrderIndex", sortOrder.ordinal());
			if(onlyMine != null) arguments.putBoolean("defaultOnlyMine", onlyMine);
		}

		public TabItem(int title, int icon, Boolean disableAutostartLogin) {
			this(title, icon, true);

			if(disableAutostartLogin != null) arguments.putBoolean(UsersContentRankingFragment.DISABLE_AUTOSTART_LOGIN_KEY, disableAutostartLogin);
		}
	}
	
	protected Context context;
	protected TabItem[] tabs;
	
	/**
	 * FragmentPagerAdapter may hand back a fragment already held by the FragmentManager without
	 * calling getItem, so the cache is filled in instantiateItem, which sees both cases.
	 */
	protected SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	
	public UsersContentPagerAdapter(Context context, FragmentManager fm, TabItem[] tabs) {
		super(fm);		
		this.context = context;
		this.tabs = tabs;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removed before super so the cache never points at a destroyed page.
		fragments.remove(position);
		
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		// A null tab array gives a pager with zero pages.
		return tabs != null ? tabs.length : 0;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(tabs[position].titleRes);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super returns either the existing fragment or a new one from getItem; both are cached
		// here.
		Fragment createdFragment = (Fragment)super.instantiateItem(container, position);
		fragments.put(position, createdFragment);
		return createdFragment;
	}

	@Override
	public Fragment getItem(int pos) {
		Fragment fragment;
		TabItem tab = tabs[pos];
		if(tab.ranking) {
			fragment = new UsersContentRankingFragment();
		} else {
			fragment = new UsersContentGalleryFragment();
		}
		
		fragment.setArguments(tab.arguments);
		
		return fragment;
	}
	
	/**
	 * Returns null for a page that is not currently instantiated.
	 */
	public Fragment getCachedFragment(int pos) {
		return fragments.get(pos);
	}
	
	public View createTabView(int pos) {
		View tabView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.users_content_tab, null);
		TextView tabText = (TextView)tabView.findViewById(AppResources.Ids.usersContentTab_text);
		tabText.setText(tabs[pos].titleRes);
		ImageView tabIcon = (ImageView)tabView.findViewById(AppResources.Ids.usersContentTab_icon);
		tabIcon.setImageResource(tabs[pos].iconRes);
		// Set width to 20% of the screen width
		ViewGroup.LayoutParams lParams = tabText.getLayoutParams();
		// For example, a 1080-pixel-wide display gives (int)(1080 × 0.2) = 216 pixels for the
		// label.
		lParams.width = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.2f);
		tabText.setLayoutParams(lParams);
		return tabView;
	}

}
