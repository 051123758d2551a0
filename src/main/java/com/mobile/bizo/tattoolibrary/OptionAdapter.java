/*
 * Adapts a list of OptionElements to list views of three layout kinds: upper-row options,
 * lower-row options and separators. getView picks the builder from the item's LayoutType. Each
 * builder reuses the recycled view only when the ViewHolder in its tag has the same layout type,
 * and otherwise inflates that type's layout. Row heights are set from the parent's width. Option
 * views also register their label with the shared TextFitHelper and show a "new" badge until the
 * option's usage count is greater than zero.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.tattoolibrary.OptionElement.LayoutType;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

/**
 * Adapter for an options panel containing two rows of options.
 */
public class OptionAdapter extends ArrayAdapter<OptionElement> {

	/**
	 * Stored as the row view's tag so a recycled view can skip findViewById. Separator holders
	 * have null name, icon and badge views, and option holders have a null separator view.
	 */
	private static class ViewHolder {
		public final TextFitTextView nameView;
		public final ImageView iconView;
		public final View separatorView;
		/**
		 * Compared with the item's layout type before reuse, so a separator view is never bound as
		 * an option, and the reverse.
		 */
		public final LayoutType layoutType;
		/**
		 * Cached icon indicating whether this option has been already used.
		 */
		public final ImageView newBadgeView;

		public ViewHolder(View separatorView) {
			this(null, null, null, separatorView, LayoutType.SEPARATOR);
		}

		public ViewHolder(TextFitTextView nameView, ImageView iconView, ImageView newBadgeView, LayoutType layoutType) {
			this(nameView, iconView, newBadgeView, null, layoutType);
		}

		private ViewHolder(TextFitTextView nameView, ImageView iconView, ImageView newBadgeView, View separatorView, LayoutType layoutType) {
			this.nameView = nameView;
			this.iconView = iconView;
			this.separatorView = separatorView;
			this.newBadgeView = newBadgeView;
			this.layoutType = layoutType;
		}
	}

	private LayoutInflater inflater;
	private int itemLayoutResId;
	private TextFitHelper textSizer;

	/**
	 * Initializes the adapter.
	 * @param context to obtain the {@link LayoutInflater} from
	 * @param textSizer {@link TextFitHelper} implementation used to proportionally resize the option names in the panel
	 * @param elements options to be displayed by the adapter
	 */
	public OptionAdapter(final Context context, final TextFitHelper textSizer, final List<OptionElement> elements) {
		this(context, AppResources.LayoutRes.options_upper_row, textSizer, elements);
	}

	/**
	 * The resource passed to the superclass is the upper-row layout, but getView always inflates
	 * each item's own layoutResId instead.
	 */
	private OptionAdapter(final Context context, final int resource, final TextFitHelper textSizer, final List<OptionElement> elements) {
		super(context, resource, elements);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemLayoutResId = resource;
		this.textSizer = textSizer;
	}

	@Override
	public int getViewTypeCount() {
		return 3; //There are three layout types (LayoutType) used: UPPER_ROW, LOWER_ROW and SEPARATOR
	}

	@Override
	public int getItemViewType(int position) {
		// ListView requires this to lie between 0 and getViewTypeCount() - 1, so every typeId must
		// be 0, 1 or 2.
		return getItem(position).layoutType.typeId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final OptionElement item = getItem(position);
		if (item.layoutType == LayoutType.LOWER_ROW || item.layoutType == LayoutType.UPPER_ROW) {
			return getOptionView(item, convertView, parent);
		}
		if (item.layoutType == LayoutType.SEPARATOR) {
			return getSeparatorView(item, convertView, parent);
		}
		// Any layout type not handled above fails at once instead of producing an empty row.
		throw new IllegalArgumentException("LayoutType " + item.layoutType + " is unsupported");
	}

	private View getSeparatorView(final OptionElement item, View convertView, ViewGroup parent) {
		View view;
		View separatorView;

		// The tag is cast without a check, so every view given to this adapter must carry a
		// ViewHolder tag.
		if (convertView != null && ((ViewHolder) convertView.getTag()).layoutType == item.layoutType) {
			view = convertView;
			separatorView = ((ViewHolder) view.getTag()).separatorView;
		} else {
			view = inflater.inflate(item.layoutType.layoutResId, parent, false);
			separatorView = view.findViewById(AppResources.Ids.option_separator);
			view.setTag(new ViewHolder(separatorView));
		}
		int vWidth = parent.getWidth();
		ViewGroup.LayoutParams lParams = view.getLayoutParams();
		// A separator is 10% of the parent's width tall, for example 1080 px wide gives 108 px.
		lParams.height = (int)(vWidth*0.1f);
		view.setLayoutParams(lParams);
		return view;
	}


	private View getOptionView(final OptionElement item, View convertView, ViewGroup parent) {
		View view;
		TextFitTextView textView;
		ImageView iconView;
		ImageView newBadgeView;

		if (convertView != null && ((ViewHolder) convertView.getTag()).layoutType == item.layoutType) {
			view = convertView;
			ViewHolder holder = ((ViewHolder) view.getTag());
			textView = holder.nameView;
			iconView = holder.iconView;
			newBadgeView = holder.newBadgeView;
		} else {
			view = inflater.inflate(item.layoutType.layoutResId, parent, false);
			textView = (TextFitTextView) view.findViewById(AppResources.Ids.option_name);
			iconView = (ImageView) view.findViewById(AppResources.Ids.option_icon);
			newBadgeView = (ImageView) view.findViewById(AppResources.Ids.option_new);
			view.setTag(new ViewHolder(textView, iconView, newBadgeView, item.layoutType));
		}

		int vWidth = parent.getWidth();
		ViewGroup.LayoutParams lParams = view.getLayoutParams();
		// An option row is 40% of the parent's width tall, for example 1080 px wide gives 432 px.
		lParams.height = (int)(vWidth*0.4f);
		view.setLayoutParams(lParams);

		textView.setText(item.nameResId);
		textView.setMaxLines(2);
		// The label is added to the shared sizer on every bind, so all option names in the panel
		// are sized together.
		textSizer.add(textView);

		// The badge is shown only for options that allow it and whose left-drawer usage count is
		// still zero.
		boolean showNewBadge = item.canShowNewLabel && UsageManager.getLeftDrawerOptionUsageCount(getContext(), item.type) == 0;
		// The badge view may be missing from the layout, in which case findViewById returned null.
		if (newBadgeView != null)
			newBadgeView.setVisibility(showNewBadge ? View.VISIBLE : View.GONE);

		iconView.setImageResource(item.iconResId);
		return view;
	}
}
