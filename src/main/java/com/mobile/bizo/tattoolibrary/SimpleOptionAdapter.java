package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a {@link RecyclerView RecyclerView} listing simple options.
 */
public class SimpleOptionAdapter extends RecyclerView.Adapter<SimpleOptionAdapter.SimpleViewHolder> {

	/**
	 * Looks up the container, icon and label once per inflated item so that binding does not
	 * repeat findViewById.
	 */
	public static class SimpleViewHolder extends RecyclerView.ViewHolder {
		protected ViewGroup container;
		protected final ImageView iconView;
		protected final TextFitTextView labelView;

		public SimpleViewHolder(View v) {
			super(v);
			container = (ViewGroup) v.findViewById(AppResources.Ids.simple_option_item_container);
			iconView = (ImageView) v.findViewById(AppResources.Ids.simple_option_item_icon);
			labelView = (TextFitTextView) v.findViewById(AppResources.Ids.simple_option_item_label);
		}
	}

	public interface OnOptionSelectListener {
		/**
		 * Callback on the selected option
		 * @param option the selected option
		 * @param index its index (index in a list)
		 * @return true if the option should stay selected
		 */
		boolean onOptionSelect(OptionElement option, int index);
	}

	/**
	 * The caller's list is kept as given, so later changes to it appear on the next filterOptions
	 * call.
	 */
	protected List<OptionElement> allOptions;
	protected List<OptionElement> filteredOptions = new ArrayList<>();
	protected Point itemSize;
	/**
	 * Indexes into filteredOptions, not allOptions. A negative value means nothing is selected.
	 */
	protected int selectedIndex;
	protected Context context;
	protected OnOptionSelectListener selectionListener;

	/**
	 * Initializes the adapter
	 *
	 * @param context for obtaining resources
	 * @param options list of all options. The adapter does not create a copy of this list.
	 * @param size size of a single item view
	 * @param firstSelectedIndex the index to select first. A negative value means no selection.
	 */
	public SimpleOptionAdapter(final Context context,
	                           final List<OptionElement> options,
	                           final Point size,
	                           final int firstSelectedIndex
	) {
		this.context = context;
		this.allOptions = options;
		this.itemSize = size;
		this.selectedIndex = firstSelectedIndex;
	}

	/**
	 * Returns the currently selected option from a filtered set of options
	 * @return the selected option, or null
	 */
	public OptionElement getSelectedOption() {
		// Bounds-checked because filtering can shrink the list below a stored index.
		if (selectedIndex >= 0 && selectedIndex < getItemCount()) {
			return filteredOptions.get(selectedIndex);
		}
		return null;
	}

	/**
	 * Returns the index of the selected option
	 * @return index of the option, or a negative value
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
		// position is captured by the click listener below, so the selection it sets is the
		// binding-time position.
		final OptionElement element=filteredOptions.get(position);
		holder.labelView.setMaxLines(2);
		holder.labelView.setMaxSize(TextFitHelper.DEFAULT_MAX_SIZE);
		// An option whose name resource id is 0 shows an empty label.
		String text = element.nameResId != 0 ? context.getString(element.nameResId) : "";
		holder.labelView.setText(text);
		holder.iconView.setImageResource(element.iconResId);
		// The background is rebuilt on each bind. The activated state marks the selected item,
		// matching the setActivated call below.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{ android.R.attr.state_activated }, new ColorDrawable(context.getResources().getColor(AppResources.ColorRes.option_simple_bg_selected)));
		drawable.addState(new int[]{ android.R.attr.state_pressed }, new ColorDrawable(context.getResources().getColor(AppResources.ColorRes.option_simple_bg_pressed)));
		drawable.addState(new int[]{ }, new ColorDrawable(context.getResources().getColor(AppResources.ColorRes.option_simple_bg_color)));
		holder.container.setBackground(drawable);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
		if (params != null) {
			// Gives a 2 dp margin on every side of the item content.
			params.leftMargin = params.rightMargin = (int) Util.pxFromDp(context, 2.0f);
			params.topMargin = params.bottomMargin = (int) Util.pxFromDp(context, 2.0f);
			holder.container.setLayoutParams(params);
		}
		ViewGroup.LayoutParams lparams = holder.itemView.getLayoutParams();
		if (lparams != null) {
			lparams.width  = itemSize.x;
			lparams.height = itemSize.y;
			holder.itemView.setLayoutParams(lparams);
		}
		holder.itemView.setActivated(selectedIndex == position);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener, a click always leaves the option selected.
				boolean result = selectionListener != null ? selectionListener.onOptionSelect(element,position) : true;
				final int oldIndex=selectedIndex;
				// If the listener rejects the option, the selection is cleared rather than kept on
				// the old item.
				selectedIndex = result ? position :-1;
				notifyItemChanged(oldIndex);  //Redraw previously selected item (to remove the activated state)
				holder.itemView.setActivated(result);
			}
		});
	}

	@Override
	public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutRes.simple_option_item, parent, false);
		return new SimpleViewHolder(v);
	}

	/**
	 * Sets the listener to be invoked when the user selects an option
	 * @param listener to register
	 */
	public void setOnOptionSelectListener(OnOptionSelectListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Selects the shown option of the same type as the given one, or clears the selection.
	 *
	 * @param option option to select, or null to clear the selection
	 * @return true, if the option was found among the shown options or null was given
	 */
	public boolean selectOption(final OptionElement option) {
		// Cleared first, so an option that is not found leaves nothing selected.
		selectedIndex = -1;
		boolean found = false;
		if (option != null) {
			int i = 0;
			for (i = 0; i < filteredOptions.size(); i++) {
				// Options match by type, not by identity, so an equal-type option from another
				// list also selects.
				if (filteredOptions.get(i).type == option.type) {
					selectedIndex = i;
					found = true;
					break;
				}
			}
		} else found = true;
		// Refreshes every item because both the old and new selected rows may need redrawing.
		notifyDataSetChanged();
		return found;
	}

	/**
	 * Shows only the options accepted by the given filter.
	 *
	 * The last selected option remains selected, if it is still shown. Otherwise,
	 * selection is cleared.
	 *
	 * @param filter the filter used to match the options
	 */
	public void filterOptions(final OptionsPanel.OptionFilter filter) {
		// Read before clearing, since getSelectedOption depends on filteredOptions.
		OptionElement option = getSelectedOption();
		filteredOptions.clear();
		for (OptionElement o : allOptions) {
			if (filter.accepts(o))
				filteredOptions.add(o);
		}
		// Reselects by type within the new list. If the option was filtered out, the selection is
		// cleared.
		selectOption(option);
	}

	@Override
	public int getItemCount() {
		return filteredOptions.size();
	}
}
