/*
 * Fills a side drawer with a list of tattoo categories and reports the tapped one to a listener.
 * The constructor finds the drawer panel and its list inside the given DrawerLayout, sizes the
 * panel to 40% of the screen width, and binds an adapter that shows each category as an icon and a
 * localized title. open and close act on that same panel, so the DrawerLayout must contain both
 * ids.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

/**
 * A drawer to display available tattoo categories in the chooser mode.
 *
 */
public class CategoryDrawer {
    /**
     * The drawer itself is passed so that one listener can tell drawers apart or close the one
     * that fired.
     */
    public static interface OnCategorySelectedListener {
        public void onCategorySelected(CategoryDrawer drawer, TattooCategory tattooCategory);
    }

    protected final DrawerLayout drawer;
    protected ViewGroup drawerContainer;
    protected ListView drawerList;
    protected List<TattooCategory> items;
    protected TattooItemAdapter adapter;
    protected OnCategorySelectedListener listener;

    /**
     * ArrayAdapter uses the given list directly, so the caller's list is what the drawer shows;
     * the views are looked up before adjustDrawerWidth, which needs drawerContainer.
     */
    public CategoryDrawer(Context ctx, DrawerLayout drawer, List<TattooCategory> items, final OnCategorySelectedListener listener) {
        this.drawer = drawer;
        this.items = items;
        this.listener = listener;
        drawerContainer = (ViewGroup) drawer.findViewById(AppResources.Ids.tattooChooser_drawer);
        drawerList = (ListView) drawer.findViewById(AppResources.Ids.tattooChooser_drawerList);

        adjustDrawerWidth(ctx);

        adapter = new TattooItemAdapter(ctx, items);
        drawerList.setAdapter(adapter);

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's TattooCategory for the tapped row; with
                // a null listener, the tap is ignored.
                TattooCategory chosenCategory = (TattooCategory) parent.getItemAtPosition(position);
                if (listener != null) {
                    listener.onCategorySelected(CategoryDrawer.this, chosenCategory);
                }
            }
        });
    }

    private void adjustDrawerWidth(Context context) {
        // The cast assumes the panel is a direct child of the DrawerLayout.
        DrawerLayout.LayoutParams tattooChooserContainerParams = (DrawerLayout.LayoutParams) drawerContainer.getLayoutParams();

        // Set drawer width to 40% of screen width
        tattooChooserContainerParams.width = (int)(0.4f * context.getResources().getDisplayMetrics().widthPixels);
        // For a 1080 px wide screen this stores (int)(0.4 × 1080) = 432 px; the params must be set
        // back for the new width to apply.
        drawerContainer.setLayoutParams(tattooChooserContainerParams);
    }

    public void open() {
        drawer.openDrawer(drawerContainer);
    }

    public void close() {
        drawer.closeDrawer(drawerContainer);
    }

    /**
     * Row adapter using the view-holder pattern: a recycled row keeps its ImageView and TextView
     * in its tag, so findViewById runs only when a row is first inflated.
     */
    private static class TattooItemAdapter extends ArrayAdapter<TattooCategory> {

		public TattooItemAdapter(Context context, List<TattooCategory> objects) {
			this(context, AppResources.LayoutRes.tattoo_chooser_drawer_item, objects);
		}

		private LayoutInflater inflater;
        private int layoutResId;

        private static class ItemViewHolder {
            public final ImageView icon;
            public final TextView label;

            public ItemViewHolder(ImageView icon, TextView label) {
                this.icon = icon;
                this.label = label;
            }
        }

        /**
         * Keeps the layout id because getView inflates rows itself instead of using ArrayAdapter's
         * default views.
         */
        private TattooItemAdapter(Context context, int layoutResId, List<TattooCategory> objects) {
            super(context, layoutResId, objects);
            this.inflater = LayoutInflater.from(context);
            this.layoutResId = layoutResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ImageView icon;
            TextView label;

            TattooCategory tattooCategory = getItem(position);

            if (convertView == null) {
                // Inflating with the parent but attachToRoot false gives the row layout params
                // from the parent, which are changed below.
                convertView = inflater.inflate(layoutResId, container, false);

                icon = (ImageView) convertView.findViewById(AppResources.Ids.tattooChooserDrawerItem_icon);
                label = (TextView) convertView.findViewById(AppResources.Ids.tattooChooserDrawerItem_label);

                convertView.setTag(new ItemViewHolder(icon, label));
            } else {
                ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
                icon = holder.icon;
                label = holder.label;
            }

			// Row height is half the list's current width, e.g. a 480 px wide list gives 240 px
			// tall rows; before the list is laid out its width is 0, so rows get height 0.
			int containerWidth = container.getWidth();

            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = (int)(containerWidth * 0.5f);
            convertView.setLayoutParams(layoutParams);

			// The bitmap is loaded through the category on every bind, including binds of recycled
			// rows.
			Bitmap bitmap = tattooCategory.loadBitmap(getContext());
			icon.setImageBitmap(bitmap);
            label.setText(tattooCategory.getLocalizedTitle(getContext()));
			label.setMaxLines(2); // Let the text wrap - but only up to two lines
            return convertView;
        }


    }
}
