/*
 * List adapter that shows each EffectFilter as a row with its name, recycling row views through a
 * ViewHolder kept in the view tag. Every bound row is resized to half the parent's width, and its
 * name view is handed to the shared TextFitHelper.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

public class FilterAdapter extends ArrayAdapter<EffectFilter> {

	private int rowLayoutId;
	private LayoutInflater inflater;
	private TextFitHelper textFitHelper;

	public FilterAdapter(Context context, TextFitHelper textFitHelper, EffectFilter[] objects) {
		this(context, AppResources.LayoutRes.filters_row, textFitHelper, objects);
	}

	private FilterAdapter(Context context, int rowLayoutId, TextFitHelper textFitHelper, EffectFilter[] objects) {
		super(context, rowLayoutId, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rowLayoutId = rowLayoutId;
		this.textFitHelper = textFitHelper;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextFitTextView nameTextView;
		// A new row is inflated without attaching it (false), since the list adds it itself. Its
		// name view is cached in the tag so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(rowLayoutId, parent, false);
			nameTextView = (TextFitTextView) convertView.findViewById(AppResources.Ids.filter_name);
			ViewHolder holder = new ViewHolder(nameTextView);
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			nameTextView = holder.nameView;
		}

		EffectFilter item = getItem(position);

		// Row height is half the parent width, for example 600 px gives 300 px; a parent not yet
		// laid out reports 0 and yields a 0-height row.
		int parentWidth = parent.getWidth();

		ViewGroup.LayoutParams lp = convertView.getLayoutParams();
		lp.height = (int) (parentWidth * 0.5f);
		convertView.setLayoutParams(lp);
		nameTextView.setMaxLines(2);
		nameTextView.setText(item.nameResId);
		// Runs on every bind, so recycled name views are passed to the helper again.
		textFitHelper.add(nameTextView);
		return convertView;
	}

	private static class ViewHolder {
		public final TextFitTextView nameView;

		public ViewHolder(TextFitTextView nameView) {
			this.nameView = nameView;
		}
	}
}
