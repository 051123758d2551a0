/*
 * Builds one fixed-height row per chooser item, each showing the item's drawable and name. A fresh
 * view is inflated for every position, and recycled views are ignored.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

/**
 * Adapter rendering the items of the tattoo creation chooser.
 */
public class TattooChooserAdapter extends ArrayAdapter<TattooChooserItem> {
	/**
	 * Initializes the adapter.
	 * @param context used for inflating the items
	 * @param objects list of menu items
	 */
	public TattooChooserAdapter(Context context, List<TattooChooserItem> objects) {
		// A layout resource of 0 is passed because getView inflates its own layout and never uses
		// the superclass's.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// convertView is not reused, so each call inflates a new row.
		View view = inflater.inflate(AppResources.LayoutRes.create_tattoo_chooser_item, parent, false);
		ImageView icon = (ImageView) view.findViewById(AppResources.Ids.createTattooChooserItem_icon);
		TextFitTextView name = (TextFitTextView) view.findViewById(AppResources.Ids.createTattooChooserItem_name);
		TattooChooserItem item = getItem(position);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			// Rows are 50 dp tall, converted to pixels for the screen's density.
			params.height = (int) Util.pxFromDp(getContext(), 50.0f);
			view.setLayoutParams(params);
		}
		icon.setImageDrawable(item.getDrawable());

		name.setMaxLines(1);
		// The single-line name is sized to fit the row's height only.
		name.setFitOnlyHeight(true);
		name.setText(item.getName());
		return view;
	}
}
