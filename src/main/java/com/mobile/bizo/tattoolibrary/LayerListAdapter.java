/*
 * Fills a list of layers with one row per BitmapItem, showing the item's name on one
 * marquee-ellipsized line and its bitmap as a thumbnail. Rows are recycled through a ViewHolder
 * kept in the view tag, each row's height is set from the parent list's width, and every name view
 * is handed to a shared TextFitHelper for text sizing. Items loaded from resources get a framed
 * background and others a transparent one, so a recycled row does not keep a frame it should not
 * have.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public class LayerListAdapter extends ArrayAdapter<BitmapItem> {

	private static class ViewHolder {

		public final TextFitTextView nameView;
		public final ImageView thumbView;

		public ViewHolder(TextFitTextView name, ImageView thumb) {
			nameView = name;
			thumbView = thumb;
		}
	}

	private LayoutInflater inflater;
	private int layoutResId;
	private TextFitHelper textFitter;

	public LayerListAdapter(Context context, TextFitHelper textFitter, List<BitmapItem> items) {
		this(context, AppResources.LayoutRes.layers_row, textFitter, items);
	}

	private int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources()
				.getDisplayMetrics());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextFitTextView name;
		ImageView thumb;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);
			name = (TextFitTextView) convertView.findViewById(AppResources.Ids.layer_name);
			thumb = (ImageView) convertView.findViewById(AppResources.Ids.layer_thumb);
			// The holder is built only for fresh rows; recycled rows read it back and skip the
			// findViewById lookups.
			convertView.setTag(new ViewHolder(name, thumb));
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			name = holder.nameView;
			thumb = holder.thumbView;
		}

		BitmapItem item = getItem(position);

		// Row height follows the list width
		int width = parent.getWidth();
		ViewGroup.LayoutParams lp = convertView.getLayoutParams();
		// For a list 300 px wide the row becomes 240 px high.
		lp.height = (int) (width * 0.8f);
		convertView.setLayoutParams(lp);

		name.setMaxLines(1);
		name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		name.setText(item.name);

		textFitter.add(name);

		thumb.setImageBitmap(item.bitmap);
		if (item.fromResource) {
			thumb.setBackgroundResource(AppResources.Drawables.layer_element_image_bg);
		} else {
			thumb.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

	/**
	 * The row layout must contain layer_name as a TextFitTextView and layer_thumb as an ImageView,
	 * or the casts in getView fail.
	 */
	private LayerListAdapter(Context context, int layoutId, TextFitHelper textFitter, List<BitmapItem> items) {
		super(context, layoutId, items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResId = layoutId;
		this.textFitter = textFitter;
	}

}
