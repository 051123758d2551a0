/*
 * Shows a full-screen dialog with a two-column grid of tattoos grouped under category headers. The
 * user can move between categories with tabs, a side drawer or a tag search, and the hosting
 * activity is told about the chosen tattoo or a buy-all press. onCreateView builds the
 * TattooGridAdapter first, because the search suggestions and tabs read its tags and categories.
 * The adapter keeps every item in one list and the filtered rows in another; search text changes
 * refilter, and each bind reports the first visible row's category back so the tabs follow
 * scrolling. onDestroyView detaches the downloader listener, releases pooled thumbnails and clears
 * the bitmap cache.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NotAvailableException;
import com.mobile.bizo.tattoolibrary.social.SocialDialogs;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TattooChooserDialogFragment extends BaseTattooFragment {

    /**
     * Argument key; when true, the buy-all bar stays hidden whatever the premium or ad state.
     */
    public static final String HIDE_BUY_ALL_KEY = "hideBuyAll";

    /**
     * Argument key holding a category id; once the view is built the grid scrolls to that
     * category's header if a category with that id exists.
     */
    public static final String DEFAULT_CATEGORY_KEY = "defaultCategoryName";

    /**
     * The hosting activity must implement this; onAttach casts the activity to it and throws a
     * ClassCastException otherwise.
     */
    public interface OnTattooChooserActionListener {
        void onTattooChosen(TattooChooserDialogFragment dialog, Tattoo tattoo, TattooCategory category);
        void onBuyAllClicked(TattooChooserDialogFragment dialog);
    }

    /**
     * Static so that the nested static adapter's report click handler can store the dialog it
     * opens, and onDestroyView can dismiss it.
     */
    protected static AlertDialog reportDialog;

    protected OnTattooChooserActionListener actionListener;

    protected Dialog dialog;

    protected View buyAllButton;
    protected ViewGroup buyAllContainer;

    protected RecyclerView gridView;
    protected TattooGridAdapter tattooAdapter;

    protected boolean hideBuyAll;

    protected CategoryDrawer drawer;
    protected View drawerButton;

    protected TextView searchView;
    protected ViewGroup tabContainer;
    protected ViewGroup appTattoosTab;
    protected ViewGroup customTattoosTab;
    protected ViewGroup extraContainer;
    /**
     * Maps each tab view to the category id it jumps to; the app tab maps to null. onCreateView
     * hides the tab bar when this map has fewer than two entries.
     */
    protected Map<View, String> tabCategoryMap = new HashMap<View, String>();

    protected TextFitHelper textFitter;

    protected GridLayoutManager gridLayoutManager;

    /**
     * Kept so onDestroyView can detach it from the search view and recycle it.
     */
    protected Bitmap clearBitmap;

    /**
     * Rebinds every row and recomputes buy-all visibility from the ad state; the null checks cover
     * calls made before onCreateView and, for the adapter, after onDestroyView has nulled it.
     */
    @Override
    public void setAdsVisible(boolean adsVisible, boolean withAnimation) {
        super.setAdsVisible(adsVisible, withAnimation);
        if (tattooAdapter != null) {
            tattooAdapter.notifyDataSetChanged();
        }

        if (buyAllContainer != null) {
            buyAllContainer.setVisibility(adsVisible || hideBuyAll ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Display width and height in pixels; onCreateView sizes grid rows from the width.
     */
    protected Point getScreenSize() {
        int viewWidth = (int) (getResources().getDisplayMetrics().widthPixels * 1f);
        int viewHeight = (int) (getResources().getDisplayMetrics().heightPixels * 1f);

        Point point = new Point(viewWidth, viewHeight);
        return point;
    }

    /**
     * Needs tattooAdapter already built. Suggestions are the adapter's localized tag titles in
     * sorted order, shown after the first typed character. Every text change refilters the grid
     * synchronously, so setText("") elsewhere restores the full list before category positions are
     * looked up.
     */
    protected TextView createSearchView(View contentView) {
        ClearableAutoCompleteTextView tv = (ClearableAutoCompleteTextView) contentView.findViewById(R.id.tattooChooser_search);

        ArrayList<String> tagsList = new ArrayList<String>(tattooAdapter.getTags());
        Collections.sort(tagsList);
        tv.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, tagsList));
        tv.setThreshold(1);
        tv.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // An empty string makes filter show all items again.
                tattooAdapter.filter(s.toString());
            }
        });

        clearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tattoo_chooser_search_clear);
        tv.setClearBitmap(clearBitmap);

        tv.setHint(R.string.tattoo_chooser_search_hint);

        return tv;
    }

    /**
     * Looks up the tab inside the content view, sets its icon and label, registers the label with
     * the shared text fitter, and records the tab's category id so clicks and scroll tracking can
     * find it.
     */
    protected ViewGroup setupTab(View contentView, int tabId, int iconId, int textId, String categoryId) {
        final ViewGroup tab = (ViewGroup) contentView.findViewById(tabId);
        ImageView icon = (ImageView) tab.findViewById(R.id.tattooChooserTab_icon);
        TextFitTextView text = (TextFitTextView) tab.findViewById(R.id.tattooChooserTab_text);

        icon.setImageResource(iconId);
        textFitter.add(text);
        text.setText(textId);

        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClicked(tab);
            }
        });

        tabCategoryMap.put(tab, categoryId);
        return tab;
    }

    /**
     * A new TextFitHelper is made for each view. The app tab is always created with a null
     * category; the custom tab is created only when a category with id "custom" exists, otherwise
     * customTattoosTab stays null.
     */
    protected void setupTabs(View contentView) {
        textFitter = new TextFitHelper();

        appTattoosTab = setupTab(contentView, R.id.tattooChooser_tabAppTattoos, R.drawable.category_other, R.string.tattoo_chooser_tab_app_tattoos, null);
        if (hasCustomCategory()) {
            customTattoosTab = setupTab(contentView, R.id.tattooChooser_tabCustomTattoos, R.drawable.category_custom, R.string.tattoo_chooser_tab_custom_tattoos, "custom");
        }
    }

    /**
     * Scans the adapter's category copy for the id "custom".
     */
    protected boolean hasCustomCategory() {
        List<TattooCategory> allCategories = tattooAdapter.getCategories();
        for (TattooCategory category : allCategories) {
            if ("custom".equals(category.getId())) {
                return true;
            }
        }
        return false;
    }

    public void refreshGrid() {
        if (tattooAdapter != null) {
            tattooAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing the search first refilters to all items, so the category header is present when its
     * position is looked up. The app tab's null id matches no category, so that tab scrolls to the
     * top. Only the clicked tab ends up selected.
     */
    protected void onTabClicked(View tab) {
        searchView.setText("");
         if (!selectCategoryById(tabCategoryMap.get(tab))) {
             scrollToPosition(0);
         }
        for (View otherTab : tabCategoryMap.keySet()) {
            otherTab.setSelected(tab == otherTab);
        }
    }

    /**
     * Uses the header's position in the visible list; callers clear the search first so the header
     * is not filtered out.
     */
    protected void selectCategory(TattooCategory category) {
        int index = tattooAdapter.indexOfCategory(category);
        scrollToPosition(index);
    }

    /**
     * Returns true and scrolls when a category's id equals the given id; a null id never matches,
     * giving false.
     */
    protected boolean selectCategoryById(String categoryId) {
        List<TattooCategory> allCategories = tattooAdapter.getCategories();
        for (TattooCategory category : allCategories) {

            if (category.getId().equals(categoryId)) {
                selectCategory(category);
                return true;
            }
        }

        return false;
    }

    /**
     * Offset 0 puts the item at the top edge of the grid instead of just bringing it into view.
     */
    protected void scrollToPosition(int index) {
        gridLayoutManager.scrollToPositionWithOffset(index, 0);
    }

    /**
     * Selects the tab whose category id equals categoryId and deselects the rest. The app tab's
     * null value never matches, so any category without its own tab falls back to the app tab.
     * Example: "custom" selects only the custom tab; any other id selects the app tab. categoryId
     * must not be null.
     */
    protected void updateTabSelection(String categoryId) {
        boolean selected = false;
        for (Map.Entry<View, String> entry : tabCategoryMap.entrySet()) {
            boolean selectTab = categoryId.equals(entry.getValue());
            selected |= selectTab;
            entry.getKey().setSelected(selectTab);
        }

        if (!selected) {
            appTattoosTab.setSelected(true);
        }
    }

    /**
     * Drops the window title; the dialog is kept in a field.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return (dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            actionListener = (OnTattooChooserActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTattooChooserActionSelected");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is null when the fragment was created without arguments, and then the bar
        // is not force-hidden.
        hideBuyAll = getArguments() != null && getArguments().getBoolean(HIDE_BUY_ALL_KEY, false);

        // Shows the dialog full screen with no title bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tattoo_chooser, container, false);
        tabContainer = (ViewGroup) v.findViewById(R.id.tattooChooser_tabContainer);
        buyAllContainer = (ViewGroup) v.findViewById(R.id.tattooChooser_buyAllContainer);
        buyAllButton = v.findViewById(R.id.tattooChooser_buyAll);
        // Initial visibility depends on premium state; setAdsVisible later recomputes it from ad
        // visibility instead.
        buyAllContainer.setVisibility((isPremiumUnlocked() || hideBuyAll) ? View.GONE : View.VISIBLE);
        buyAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionListener.onBuyAllClicked(TattooChooserDialogFragment.this);
            }
        });
        gridView = (RecyclerView) v.findViewById(R.id.tattooChooser_grid);
        // Row heights come from screen width: on a 1080 px wide screen tattoo rows are 1080 / 2.5
        // = 432 px and header rows 1080 / 6 = 180 px. The adapter applies these as exact heights.
        int minTattooSize = (int) (getScreenSize().x / 2.5f);
        int minCategorySize = (int) (getScreenSize().x / 6f);
        tattooAdapter = new TattooGridAdapter(
                getMainActivity(),
                getMainActivity().getPicturesManager(),
                minTattooSize,
                minCategorySize);
        // The lock bitmap is drawn over tattoos that are not unlocked, and the new-label bitmap
        // over tattoos the activity marks as new.
        tattooAdapter.setDefaultThumb(getMainActivity().getLockBitmap(), getMainActivity().getLockSizeObtainer());
        tattooAdapter.setNewLabelThumb(getMainActivity().getNewLabelBitmap(), getMainActivity().getNewLabelSizeObtainer());
        tattooAdapter.setTattooClickListener(new TattooGridAdapter.OnTattooClickedListener() {
            
            @Override
            public void onTattooClicked(TattooItem tattoo, TattooCategory category) {
                // Clicks on tattoos whose files are not downloaded yet are ignored.
                Tattoo chosen = (Tattoo)tattoo;
                if(!chosen.isDownloaded(getActivity()))
                    return;
                actionListener.onTattooChosen(TattooChooserDialogFragment.this, chosen, category);
            }
        });
        // One listener per downloader; it is replaced here and cleared in onDestroyView.
        getTattooApp().getThumbnailDownloader().setListener(new ThumbnailDownloader.Listener() {
            @Override
            public void onDownloaded(final String feedId, boolean isFeed) {
                // Posting runs the update on the UI thread. It is skipped when the adapter was
                // already released or the grid is mid-layout, where change notifications are not
                // allowed. Only the downloaded tattoo's row is rebound, and a tattoo hidden by the
                // search yields -1 and is skipped.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tattooAdapter == null || gridView.isComputingLayout()) {
                            return;
                        }
                        int index = tattooAdapter.indexOfTattoo(feedId);
                        if (index >= 0) {
                            tattooAdapter.notifyItemChanged(index);
                        }
                    }
                });
            }
        });
        gridView.setAdapter(tattooAdapter);
        // createLayoutManager also stores the manager in the adapter, which updateCurrentCategory
        // needs to find the first visible row.
        gridLayoutManager = tattooAdapter.createLayoutManager(getActivity());
        gridView.setLayoutManager(gridLayoutManager);

        DrawerLayout drawerLayout = (DrawerLayout) v.findViewById(R.id.tattooChooser_drawerLayout);
        // Picking a drawer category clears the search, scrolls to the header, closes the drawer
        // and syncs the tabs to the picked category.
        drawer = new CategoryDrawer(getActivity(), drawerLayout, tattooAdapter.getCategories(), new CategoryDrawer.OnCategorySelectedListener() {
            
            @Override
            public void onCategorySelected(CategoryDrawer drawer, TattooCategory category) {
                searchView.setText("");
                selectCategory(category);
                drawer.close();

                updateTabSelection(category.getId());
            }
        });
        drawerButton = v.findViewById(R.id.tattooChooser_drawerButton);
        drawerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawer.open();
            }
        });

        // Built after the adapter because the suggestions and tabs read its tags and categories.
        searchView = createSearchView(v);

        setupTabs(v);
        // With only the app tab there is nothing to switch between, so the whole bar is hidden.
        if (tabCategoryMap.size() < 2) {
            tabContainer.setVisibility(View.GONE);
        }

        // Called from onBindViewHolder when the first visible row's category changes; a null
        // category (no visible rows) leaves the tabs as they are.
        tattooAdapter.setCategoryListener(new TattooGridAdapter.OnCategoryChangedListener() {
            
            @Override
            public void onCategoryChanged(TattooCategory category) {
                if (category == null) {
                    return;
                }
                updateTabSelection(category.getId());
            }
        });

        // Starts with the app tab selected, an empty search and the grid at the top.
        onTabClicked(appTattoosTab);

        // Applied after the app tab click so it overrides the scroll to the top; an unknown id
        // leaves the grid at the top.
        String defaultCategory = getArguments() != null ? getArguments().getString(DEFAULT_CATEGORY_KEY) : null;
        if (defaultCategory != null) {
            selectCategoryById(defaultCategory);
        }
        
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detached first so later downloads no longer post updates for this view.
        getTattooApp().getThumbnailDownloader().setListener(null);

        if (gridView != null) {
            // Done before releaseResources nulls the adapter's activity, because onViewRecycled
            // returns thumbnails to the pool only while activity is set.
            gridView.setAdapter(null);
        }

        if (tattooAdapter != null) {
            tattooAdapter.releaseResources();
            tattooAdapter = null;
        }

        // The clear bitmap is taken off the view before it is recycled, so the view is not left
        // holding a recycled bitmap.
        if (searchView != null && searchView instanceof ClearableAutoCompleteTextView) {
            ((ClearableAutoCompleteTextView) searchView).setClearBitmap(null);
        }
        if (clearBitmap != null) {
            clearBitmap.recycle();
            clearBitmap = null;
        }

        // Empties the shared bitmap cache completely, not just this dialog's entries.
        Consts.BITMAP_CACHE.evictAll();

        // Dismissal errors are ignored; the static field is reset either way so no dialog is kept
        // across instances.
        if (reportDialog != null) {
            try {
                reportDialog.dismiss();
            } catch (Throwable t) {

            }
            reportDialog = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Flattens the categories into one list where each header is followed by its tattoos. Headers
     * span both grid columns and tattoos take one column each. The grid shows visibleItems, a
     * filtered copy of allItems.
     */
    protected static class TattooGridAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Row view types. getItemViewType returns -1 for any other object, and onCreateViewHolder
         * then returns null.
         */
        protected static final int TYPE_CATEGORY = 0;
        protected static final int TYPE_TATTOO = 1;
        protected static final float MAX_TEXT_SIZE = 20.0f;

        /**
         * Overwrites only the height of the item's existing layout params, so rows get an exact
         * height.
         */
        private void setViewHeight(View view, int height) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            view.setLayoutParams(params);
        }

        protected interface OnCategoryChangedListener {
            void onCategoryChanged(TattooCategory category);
        }

        protected interface OnTattooClickedListener {
            void onTattooClicked(TattooItem tattoo, TattooCategory category);
        }

        protected static class TattooViewHolder extends ViewHolder {

            protected final GridPictureImageView thumb;
            protected final ProgressBar loading;
            protected final ImageView reportIcon;

            public TattooViewHolder(View itemView) {
                super(itemView);

                thumb = (GridPictureImageView) itemView.findViewById(R.id.tattooChooser_tattooThumb);
                loading = (ProgressBar) itemView.findViewById(R.id.tattooChooser_tattooLoading);
                reportIcon = (ImageView) itemView.findViewById(R.id.tattooChooser_tattooReport);
            }
        }

        protected static class CategoryViewHolder extends ViewHolder {

            protected final TextView title;
            protected final TextFitTextView link;
            protected final ImageView linkIcon;

            public CategoryViewHolder(View itemView) {
                super(itemView);

                title = (TextView) itemView.findViewById(R.id.tattooChooser_categoryTitle);
                link = (TextFitTextView) itemView.findViewById(R.id.tattooChooser_categoryLink);
                linkIcon = (ImageView) itemView.findViewById(R.id.tattooChooser_categoryLinkIcon);
            }
        }

        protected MainActivity activity;
        protected int tattooHeight;
        protected  int categoryHeight;
        /**
         * allItems holds every category followed by its tattoos in the manager's order;
         * visibleItems is the subset currently shown, in the same order.
         */
        protected List<Object> allItems;
        protected List<Object> visibleItems;
        protected List<TattooCategory> categories;
        /**
         * Localized tag title to the tattoos carrying it plus their categories, so a tag match
         * keeps the header above the tattoo.
         */
        protected HashMap<String, Set<Object>> tagIndex;
        protected HashMap<TattooItem, TattooCategory> tattooCategoryMap;
        /**
         * Tattoo id to position in visibleItems, rebuilt on every filter.
         */
        protected LinkedHashMap<String, Integer> indexByTattooId;
        protected GridPictureImageView.SizeObtainer thumbSizeObtainer;
        protected GridPictureImageView.SizeObtainer newLabelSizeObtainer;
        protected OnTattooClickedListener tattooClickListener;
        protected OnCategoryChangedListener categoryChangeListener;
        protected Bitmap defaultBitmap;
        protected Bitmap newLabelBitmap;
        protected GridLayoutManager layoutManager;
        /**
         * The category last sent to categoryChangeListener, so the listener fires only on changes.
         */
        protected TattooCategory currentCategory;
        protected boolean showReport;

        /**
         * activity is assigned before buildIndex because tag titles are resolved against it. The
         * two sizes become exact row heights.
         */
        public TattooGridAdapter(MainActivity activity, PicturesManager picturesManager, int minTattooSize, int minCategorySize) {
            this.activity = activity;
            tattooHeight = minTattooSize;
            categoryHeight = minCategorySize;
            buildIndex(picturesManager);

            showReport = activity.getTattooApp().isReportingEnabled();
        }

        /**
         * Two columns: a header takes both spans and a tattoo one. The bounds check returns 1 for
         * positions past the visible list.
         */
        public GridLayoutManager createLayoutManager(Context context) {
            layoutManager = new GridLayoutManager(context, 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position < visibleItems.size() && visibleItems.get(position) instanceof TattooCategory ? 2 : 1;
                }
            });

            return layoutManager;
        }

        /**
         * Recycles every pooled thumbnail and drops the activity. Afterwards loadThumbnail and
         * onViewRecycled bypass the pool and report clicks do nothing.
         */
        public void releaseResources() {
            if (activity != null && MainActivity.getThumbnailPool() != null) {
                MainActivity.getThumbnailPool().recycleAllItems();
            }
            activity = null;
        }

        /**
         * Prefix match in the default locale, ignoring case. Example: query "ro" with tags "Rose"
         * and "Skull" takes the Rose tattoos and their categories. Walking allItems in order, a
         * header is kept only if a later matching tattoo follows it before the next header. A null
         * or empty query shows everything.
         */
        public void filter(String query) {
            visibleItems.clear();
            if (query == null || query.isEmpty()) {
                visibleItems.addAll(allItems);
            } else {
                Set<Object> filteredItems = new HashSet<Object>();
                String lowerCaseQuery = query.toLowerCase(Locale.getDefault());

                for (Map.Entry<String, Set<Object>> entry : tagIndex.entrySet()) {
                    if (entry.getKey().toLowerCase(Locale.getDefault()).startsWith(lowerCaseQuery)) {
                        filteredItems.addAll(entry.getValue());
                    }
                }

                for (Object item : allItems) {
                    // drop the previous category header if none of its tattoos matched
                    if (item instanceof TattooCategory) {
                        if (!visibleItems.isEmpty() && visibleItems.get(visibleItems.size() - 1) instanceof TattooCategory) {
                            visibleItems.remove(visibleItems.size() - 1);
                        }
                    }

                    // A header is added here too, since tagIndex holds categories as well; the
                    // check above then removes it again if no tattoo follows.
                    if (filteredItems.contains(item)) {
                        visibleItems.add(item);
                    }
                }

                // Drops a header left at the very end with no tattoos after it.
                if (!visibleItems.isEmpty() && visibleItems.get(visibleItems.size() - 1) instanceof TattooCategory) {
                    visibleItems.remove(visibleItems.size() - 1);
                }
            }
            // Positions shift after every filter, so the id-to-position map is rebuilt from
            // scratch; a tattoo hidden by the query has no entry, and indexOfTattoo returns -1 for
            // it.
            indexByTattooId.clear();
            for (int i = 0; i < visibleItems.size(); i++) {
                if (visibleItems.get(i) instanceof Tattoo) {
                    indexByTattooId.put(((Tattoo) visibleItems.get(i)).getId(), i);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a copy, so callers cannot change the index.
         */
        public Set<String> getTags() {
            return new HashSet<String>(tagIndex.keySet());
        }

        public List<TattooCategory> getCategories() {
            return new ArrayList<TattooCategory>(categories);
        }

        /**
         * Returns -1 when the header is not in the current filtered list.
         */
        public int indexOfCategory(TattooCategory category) {
            return visibleItems.indexOf(category);
        }

        public int indexOfTattoo(String tattooId) {
            Integer index = indexByTattooId.get(tattooId);
            return index != null ? index.intValue() : -1;
        }

        /**
         * Every item of every category is cast to Tattoo to read its tags. Tags missing from the
         * manager's tag map are not indexed. Different tag keys that resolve to the same title
         * share one set. The closing filter(null) fills visibleItems and the id map with
         * everything.
         */
        protected void buildIndex(PicturesManager picturesManager) {
            tattooCategoryMap = new HashMap<TattooItem, TattooCategory>();
            categories = picturesManager.getCategories();
            indexByTattooId = new LinkedHashMap<String, Integer>();
            tagIndex = new HashMap<String, Set<Object>>();
            visibleItems = new ArrayList<Object>();
            allItems = new ArrayList<Object>();
            Map<String, LocalizedString> allTags = picturesManager.getTags();

            for (TattooCategory category : categories) {
                allItems.add(category);
                for (TattooItem tattoo : category.getItems()) {
                    allItems.add(tattoo);
                    tattooCategoryMap.put(tattoo, category);

                    for (String tag : ((Tattoo) tattoo).getTags()) {
                        LocalizedString localizedString = allTags.get(tag);
                        if (localizedString != null) {
                            String localizedTitle = localizedString.resolve(activity);
                            if (!tagIndex.containsKey(localizedTitle)) {
                                tagIndex.put(localizedTitle, new HashSet<Object>());
                            }

                            tagIndex.get(localizedTitle).add(tattoo);
                            tagIndex.get(localizedTitle).add(category);
                        }
                    }
                }
            }

            filter(null);
        }

        /**
         * Tries to decode the thumbnail into a bitmap taken from the shared pool. It falls back to
         * tattoo.getThumbnail when the adapter was released, the pool or cache is missing, the
         * pool has nothing free, or decoding fails; on failure the pooled bitmap is returned to
         * the pool first.
         */
        protected Bitmap loadThumbnail(final Tattoo tattoo) {
            if (activity == null || MainActivity.getThumbnailPool() == null || MainActivity.getThumbnailCache() == null) {
                return tattoo.getThumbnail(activity);
            }

            Bitmap reusableBitmap = MainActivity.getThumbnailPool().obtainPoolItem();
            if (reusableBitmap == null) {
                return tattoo.getThumbnail(activity);
            }

            try {
                BitmapHelper.loadBitmap(new BitmapHelper.BitmapStreamObtainer() {

                    @Override
                    public InputStream openBitmapInputStream() throws IOException {
                        return tattoo.openThumbnailStream(activity);
                    }
                }, reusableBitmap);
            } catch (NotAvailableException e) {
                Log.e("TattooChooserDialogFragment", "reusable thumbnail not available");
                MainActivity.getThumbnailPool().recyclePoolItem(reusableBitmap);
                reusableBitmap = tattoo.getThumbnail(activity);
            } catch (Exception e) {
                Log.e("TattooChooserDialogFragment", "loading reusable thumbnail has failed", e);
                MainActivity.getThumbnailPool().recyclePoolItem(reusableBitmap);
                reusableBitmap = tattoo.getThumbnail(activity);
            }

            return reusableBitmap;
        }

        /**
         * Sets the exact header height and localized title. A non-null subtitle is used as the
         * target of a link labelled with a localized string, made clickable by LinkMovementMethod.
         * Without one, the link and its icon are hidden but their old text is not cleared.
         */
        protected void bindCategory(CategoryViewHolder viewHolder, int position) {
            TattooCategory category = (TattooCategory) visibleItems.get(position);

            setViewHeight(viewHolder.itemView, categoryHeight);

            viewHolder.title.setText(category.getLocalizedTitle(activity));
            viewHolder.link.setMaxLines(1);
            viewHolder.link.setMaxSize(MAX_TEXT_SIZE);
            viewHolder.link.setMovementMethod(LinkMovementMethod.getInstance());

            String url = category.getSubtitle();
            boolean hasLink = url != null;
            if (hasLink) {
                StringBuilder linkHtml = new StringBuilder();
                linkHtml.append("<a href=\"").append(url).append("\">");
                linkHtml.append(activity.getString(R.string.tattoo_chooser_link_label));
                linkHtml.append("</a>");
                Spanned link = Html.fromHtml(linkHtml.toString());
                viewHolder.link.setText(link);
            }
            viewHolder.link.setVisibility(hasLink ? View.VISIBLE : View.GONE);
            viewHolder.linkIcon.setVisibility(hasLink ? View.VISIBLE : View.GONE);
        }

        /**
         * Shows the lock overlay when the tattoo is not unlocked in its category and the label
         * when it is new. With no thumbnail (not downloaded or failed) the spinner shows and a
         * download is requested; the downloader callback later rebinds this row. The report icon
         * shows only when reporting is enabled and the tattoo is not bundled.
         */
        protected void bindTattoo(TattooViewHolder viewHolder, int position) {
            final Tattoo tattoo = (Tattoo) visibleItems.get(position);

            setViewHeight(viewHolder.itemView, tattooHeight);

            viewHolder.thumb.setLockSizeObtainer(thumbSizeObtainer);
            viewHolder.thumb.setNewLabelSizeObtainer(newLabelSizeObtainer);
            Bitmap displayNewLabel = activity.isTattooNew(tattoo) ? newLabelBitmap : null;
            Bitmap defaultGray = activity.isTattooUnlocked(tattoo, tattooCategoryMap.get(tattoo)) ? null : defaultBitmap;
            // Replaced on every bind so a recycled row always reports the tattoo it currently
            // shows.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (tattooClickListener != null) {
                        tattooClickListener.onTattooClicked(tattoo, tattooCategoryMap.get(tattoo));
                    }
                }
            });

            Bitmap tattooBitmap = null;
            if (tattoo.isDownloaded(activity)) {
                tattooBitmap = loadThumbnail(tattoo);
            }
            viewHolder.thumb.setBitmaps(tattooBitmap, defaultGray, displayNewLabel, tattoo.getLabel());
            viewHolder.loading.setVisibility(tattooBitmap == null ? View.VISIBLE : View.GONE);
            if (tattooBitmap == null && activity != null) {
                activity.getTattooApp().getThumbnailDownloader().download(tattoo.getId());
            }

            viewHolder.reportIcon.setOnClickListener(new TattooReportClickListener(tattoo));
            viewHolder.reportIcon.setVisibility(showReport && !(tattoo instanceof BundledTattoo) ? View.VISIBLE : View.GONE);
        }

        public void setCategoryListener(OnCategoryChangedListener categoryChangeListener) {
            this.categoryChangeListener = categoryChangeListener;
        }

        public void setDefaultThumb(Bitmap defaultBitmap, GridPictureImageView.SizeObtainer thumbSizeObtainer) {
            this.defaultBitmap = defaultBitmap;
            this.thumbSizeObtainer = thumbSizeObtainer;
        }

        public void setNewLabelThumb(Bitmap newLabelBitmap, GridPictureImageView.SizeObtainer newLabelSizeObtainer) {
            this.newLabelBitmap = newLabelBitmap;
            this.newLabelSizeObtainer = newLabelSizeObtainer;
        }

        public void setTattooClickListener(OnTattooClickedListener tattooClickListener) {
            this.tattooClickListener = tattooClickListener;
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // TattooItem is checked before TattooCategory, so an object that is both would count
            // as a tattoo row.
            if (visibleItems.get(position) instanceof TattooItem) {
                return TYPE_TATTOO;
            } else if (visibleItems.get(position) instanceof TattooCategory) {
                return TYPE_CATEGORY;
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            int itemType = viewHolder.getItemViewType();
            if (itemType == TYPE_TATTOO) {
                bindTattoo((TattooViewHolder) viewHolder, position);
            } else if (itemType == TYPE_CATEGORY) {
                bindCategory((CategoryViewHolder) viewHolder, position);
            }

            // Each bind rechecks the first visible row, which is how scrolling updates the tabs.
            updateCurrentCategory();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            ViewHolder viewHolder = null;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (itemType == TYPE_TATTOO) {
                View view = inflater.inflate(R.layout.tattoo_chooser_tattoo, parent, false);
                viewHolder = new TattooViewHolder(view);
            } else if (itemType == TYPE_CATEGORY) {
                View view = inflater.inflate(R.layout.tattoo_chooser_category, parent, false);
                viewHolder = new CategoryViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // The view is cleared before its bitmap goes back to the pool, so a recycled holder
            // cannot draw a bitmap that is being reused.
            if (holder.getItemViewType() == TYPE_TATTOO) {
                GridPictureImageView thumb = ((TattooViewHolder) holder).thumb;
                Bitmap bitmap = thumb.getBitmap();
                thumb.setBitmaps(null, null, null, null);

                if (bitmap != null && activity != null && MainActivity.getThumbnailPool() != null) {
                    MainActivity.getThumbnailPool().recyclePoolItem(bitmap);
                }
            }

            super.onViewRecycled(holder);
        }

        /**
         * Finds the category of the first visible row, either the header itself or the tattoo's
         * category. With no visible row the position is out of range and the category is null. The
         * listener fires only when this differs from the last value sent.
         */
        protected void updateCurrentCategory() {
            if (layoutManager == null || categoryChangeListener == null) {
                return;
            }

            int position = layoutManager.findFirstVisibleItemPosition();
            TattooCategory category = null;

            Object item = null;
            if (position >= 0 && position < visibleItems.size()) {
                item = visibleItems.get(position);
            }

            if (item instanceof TattooItem) {
                category = tattooCategoryMap.get(item);
            } else if (item instanceof TattooCategory) {
                category = (TattooCategory) item;
            }

            if (category != currentCategory) {
                categoryChangeListener.onCategoryChanged(category);
                currentCategory = category;
            }
        }

        /**
         * Opens the report dialog for one tattoo, or shows a toast if this tattoo id was already
         * reported.
         */
        class TattooReportClickListener implements View.OnClickListener {

            final Tattoo tattoo;

            TattooReportClickListener(Tattoo tattoo) {
                this.tattoo = tattoo;
            }

            @Override
            public void onClick(View v) {
                if (activity == null) {
                    return;
                }

                if (UsageManager.isTattooReported(activity, tattoo.getId())) {
                    Toast.makeText(activity, R.string.tattoo_already_reported, Toast.LENGTH_SHORT).show();
                } else {
                    // Stored in the fragment's static field so onDestroyView can dismiss it.
                    reportDialog = SocialDialogs.showReportDialog(activity, new ReportIssueHandler());
                }
            }

            class ReportIssueHandler implements SocialDialogs.ReportIssueCallback {

                /**
                 * Sends an analytics event when analytics is enabled, then records the tattoo as
                 * reported so the next click only shows the already-reported toast.
                 */
                @Override
                public void onReportIssue(UsersContentPhoto.ReportIssue reportIssue) {
                    if (activity.getTattooApp().isAnalyticsEnabled()) {
                        MainActivity.sendAnalyticsEvent(activity, "TattooReport", tattoo.getId(), reportIssue.toString(), 1L);
                    }

                    UsageManager.setTattooReported(activity, tattoo.getId(), true);
                }
            }
        }
    }
} // end class
