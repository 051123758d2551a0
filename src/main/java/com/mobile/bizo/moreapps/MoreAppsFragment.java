/*
 * Fragment form of the more-apps banner screen, reusing MoreAppsActivity's static helpers, so it
 * reads the same shared manager and falls back to the same built-in list. The title can be set
 * before or after the view exists: setTitleText stores the text, and updateTitleText applies it
 * once the title view is present and the fragment is attached.
 */
package com.mobile.bizo.moreapps;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;
import java.util.Locale;

public class MoreAppsFragment extends Fragment {
	
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;
	
	protected String titleText = null;
	protected LinearLayout mainLayout;
	protected TextFitTextView titleTextView;
	protected LinearLayout bannersLayout;
	
	/**
	 * Same resolve check as the activity: an unresolvable link is ignored.
	 */
	private void showPage(String pageAddress) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageAddress));
		if(getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0)
			startActivity(intent);
	}
	
	private synchronized void updateTitleText() {
		// Skips the update before onCreateView has set the view, or when detached, where getString
		// would throw; the stored text is applied later from onCreateView.
		if(titleTextView == null || !isAdded()) {
			return;
		}

		String text = this.titleText;
		
		if(text == null) {
			// A null title means the localized "more" menu string, upper-cased in the default
			// locale.
			text = getString(R.string.menu_more).toUpperCase(Locale.getDefault());
		}

		titleTextView.setText(text);
	}

	/**
	 * Passing null restores the default title.
	 */
	public void setTitleText(String text) {
		this.titleText = text;
		updateTitleText();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.more_apps, container, false);
				
		titleTextView = (TextFitTextView) rootView.findViewById(R.id.more_apps_title);
		// Applies any title stored before the view was created.
		updateTitleText();

		bannersLayout = (LinearLayout) rootView.findViewById(R.id.more_apps_bannersLayout);
		
		List<? extends AppData> data = MoreAppsActivity.createDownloadedMoreAppsData(getActivity());
		if(data == null || data.isEmpty()) {
			data = MoreAppsActivity.createDefaultMoreAppsData(getActivity());
		}
		
		int orientation = getResources().getConfiguration().orientation;
		
		// Same orientation percentages as the activity: 80% of the row in portrait, 50% in
		// landscape.
		int p = PORTRAIT_PERCENTAGE_WIDTH;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			p = LANDSCAPE_PERCENTAGE_WIDTH;
		}
		
		for(final AppData appData : data) {
			LinearLayout layout = new LinearLayout(getActivity());
			
			bannersLayout.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER);
			layout.setWeightSum(100);
			
			StrechableImageView imageView = new StrechableImageView(getActivity());
			layout.addView(imageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, p));
			imageView.setImageDrawable(appData.getBannerDrawable(getActivity().getApplicationContext()));
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showPage(appData.getLink());
				}
			});
		}		
		
		return rootView;
	}
}
