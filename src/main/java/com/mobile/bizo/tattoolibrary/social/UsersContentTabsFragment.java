/*
 * Builds the users-content screen. It initialises content through the main activity, defines four
 * tabs (ranking, popular, new and only-mine), connects them to a ViewPager through
 * UsersContentPagerAdapter and to a TabLayout with custom tab views, and loads a banner ad. The
 * pager opens on the popular page. A page-change listener asks the ranking fragment to start
 * sign-in when its page is selected, because that tab's descriptor disables autostart login.
 * onContentDestroyed runs after the view is destroyed, as a hook for subclasses.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.BaseAdFragment;

public class UsersContentTabsFragment extends BaseAdFragment {

	protected TabLayout tabs;
	protected ViewPager pager;
	protected UsersContentPagerAdapter adapter;
	
	protected ViewGroup adContainer;
	
	/**
	 * Treats the TabLayout's first child as the LinearLayout strip holding the tabs and gives it
	 * middle dividers; any other first child is left unchanged.
	 */
	protected void styleTabDividers() {
		View firstChild = tabs.getChildAt(0);
		if(firstChild instanceof LinearLayout) {
			LinearLayout tabsLayout = (LinearLayout)firstChild;
			tabsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			tabsLayout.setDividerDrawable(getResources().getDrawable(AppResources.Drawables.users_content_tabs_separator));
		}
	}
	
	/**
	 * Runs before the pages are built; the Picasso instance returned here is not kept.
	 */
	protected void loadContentData() {
		getMainActivity().initUsersContent();
		getMainActivity().getPicasso();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(AppResources.LayoutRes.users_content, container, false);
		
		loadContentData();
		
		// Prepare tab items
		UsersContentPagerAdapter.TabItem[] tabItems = new UsersContentPagerAdapter.TabItem[] {
			new UsersContentPagerAdapter.TabItem(AppResources.StringRes.users_content_ranking_title, AppResources.Drawables.users_content_tab_ranking, Boolean.TRUE),
			new UsersContentPagerAdapter.TabItem(AppResources.StringRes.users_content_popular, AppResources.Drawables.users_content_tab_popular, UsersContentGalleryFragment.SortOrder.MOST_POPULAR, false),
			new UsersContentPagerAdapter.TabItem(AppResources.StringRes.users_content_new, AppResources.Drawables.users_content_tab_new, UsersContentGalleryFragment.SortOrder.MOST_RECENT, false),
			new UsersContentPagerAdapter.TabItem(AppResources.StringRes.users_content_local, AppResources.Drawables.users_content_tab_local, UsersContentGalleryFragment.SortOrder.MOST_POPULAR, true),
		};
				
		// Page order follows tabItems: 0 ranking, 1 popular, 2 new, 3 only-mine.
		pager = (ViewPager)view.findViewById(AppResources.Ids.usersContent_pager);
		adapter = new UsersContentPagerAdapter(getMainActivity(), getChildFragmentManager(), tabItems);
		pager.setAdapter(adapter);
		// Opens on page 1 (popular), so the ranking page does not trigger sign-in on entry.
		pager.setCurrentItem(1);
		// Add listener so ranking fragment can trigger login when selected tab
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				if(adapter == null) return;
				// Null when the page has not been instantiated yet, in which case this selection
				// starts no sign-in.
				Fragment selectedFragment = adapter.getCachedFragment(pos);
				if(selectedFragment != null && selectedFragment instanceof UsersContentRankingFragment) {
					((UsersContentRankingFragment)selectedFragment).startSignIn();
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		tabs = (TabLayout)view.findViewById(AppResources.Ids.usersContent_tabs);
		// Creates one tab per page titled by getPageTitle; the loop below replaces each tab's
		// content with a custom view.
		tabs.setupWithViewPager(pager);
				
		// Set views as custom tab indicators, use TabLayout stuff to set behaviour (select, change page, select callback etc.)
		for(int i = 0; i < tabs.getTabCount(); ++i) {
			TabLayout.Tab tab = tabs.getTabAt(i);
			View tabIndicator = adapter.createTabView(i); // Create tab view
			tab.setCustomView(tabIndicator);
			// With the current item at 1, only tab 1's view starts out selected.
			tabIndicator.setSelected(tabs.getSelectedTabPosition() == i); // Manually select tab view
		}
		
		styleTabDividers();
		
		adContainer = (ViewGroup)view.findViewById(AppResources.Ids.usersContent_adContainer);
		loadBannerAdWithOptions(getTattooApp().getUsersContentAdId(), adContainer, true);
				
		// Show offline message
		if(savedInstanceState == null && !NetHelper.isOnline(getActivity())) {
			Toast.makeText(getActivity(), AppResources.StringRes.users_content_offline, Toast.LENGTH_SHORT).show();
		}
		
		return view;
	}
	   
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		onContentDestroyed();
	}
	
	/**
	 * Empty here; subclasses override it to release their own content.
	 */
	protected void onContentDestroyed() {
	}
}
