/*
 * Shows a grid of image thumbnails from AdAppCatalog next to an ad, and passes taps on items that
 * have a URI to the hosting activity, which must implement OnGalleryCallback. The thumbnail loader
 * and the bitmap pool are held by MainActivity. The loader is built on first use, either around a
 * reusable pool bitmap or as a memory-capped BitmapLoader with a sample-size rule. setupGrid
 * reloads the items, detaches the old adapter and recycles the pool bitmaps, then installs a fresh
 * GalleryAdapter and scrolls back to the remembered row, which survives recreation through the
 * saved instance state.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import java.util.List;

public class GalleryFragment extends BaseAdFragment {
    /**
     * Number of thumbnails the memory budget is split for; the slot size divides the budget by
     * CACHE_SIZE + 1.
     */
    private static final int CACHE_SIZE = 24;

    private static final String SCROLL_POSITION_KEY = "listScrollPosition";

    private OnGalleryCallback callback;

    private BitmapPool bitmapPool;

    private GalleryAdapter adapter;
    private GridView gridView;
    /**
     * First visible grid position, restored from saved state and updated on each item tap;
     * setupGrid scrolls back to it.
     */
    private int scrollPosition;

    protected List<AdAppCatalog.AdAppItem> items;

    public static interface OnGalleryCallback {
        public void onGalleryItemClick(GalleryFragment gallery, List<AdAppCatalog.AdAppItem> items, int position);
    }

    protected int getLayoutRes() {
        return R.layout.gallery_layout;
    }

    protected int getRowLayoutRes() {
        return R.layout.gallery_row_layout;
    }

    /**
     * Get id of {@link ImageView} in row layout.
     */
    protected int getImageViewId() {
        return R.id.imageView1;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnGalleryCallback)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGalleryCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);

        gridView = findGridView(view);
        if(savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
        }

        loadAd(view);

        // Fetched before setupGrid, because both the adapter and obtainImageCache use the pool.
        bitmapPool = getMainActivity().getBitmapPool();

        setupGrid();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        clearAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a grid exists; without the key, onCreateView restores position 0.
        if(gridView != null) {
            outState.putInt(SCROLL_POSITION_KEY, currentScrollPosition());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    private void loadItems() {
        items = AdAppCatalog.getAllImages(getContext());
    }

    public void refresh() {
        if(gridView != null) {
            setupGrid();
        }
    }

    /**
     * Returns the loader stored on MainActivity, and on the first call creates one and stores it
     * there. The method is synchronized on this fragment. With a pool and a reusable bitmap it
     * uses BitmapPoolAsyncLoader, otherwise a memory-capped BitmapLoader.
     */
    private synchronized BitmapLoader obtainImageCache() {
        BitmapLoader cache = getMainActivity().getImageCache();
        if(cache == null) {
            Bitmap reuse = MainActivity.getReusableBitmap();
            if(bitmapPool != null && reuse != null) {
                cache = new BitmapPoolAsyncLoader(getActivity(), reuse);
            } else {
                // The budget is one eighth of the memory class in megabytes, at least 5 MB: a
                // class of 64 gives 8 MB, and a class of 32 gives 4, which is raised to 5 MB.
                int maxMemory = 1024*1024*Math.max(5, ((ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 8);

                cache = new BitmapLoader(getActivity(), maxMemory);

                // Target side length for decoding: the thumbnail size, never above 300 pixels.
                final int maxSize = Math.min(300, computeThumbSize());

                // Bytes allowed per cached thumbnail; an 8 MB budget gives 8388608 / 25 ≈ 335544
                // bytes.
                final float cacheSlotSize = (maxMemory * 1.0f / (CACHE_SIZE + 1));
                cache.setSampleSizeProvider(new BitmapLoader.SampleSizeProvider() {
                    private double log2(double x) {
                        return Math.log(x) / Math.log(2);
                    }

                    @Override
                    public int getSampleSize(int width, int height) {
                        // Largest power of two that keeps the decoded image's mean side,
                        // sqrt(width*height)/sample, at least maxSize. For a 4000x3000 photo and
                        // maxSize 300, sqrt(133.3) ≈ 11.5, log2 ≈ 3.5, which floors to 2^3 = 8.
                        int sampleSize1 = Math.max(1, (int)Math.pow(2, Math.floor(log2(1.0*Math.sqrt(( width * 1.0/maxSize) * height / maxSize)))));
                        // Smallest power of two that makes the decoded image, at 4 bytes per ARGB
                        // pixel, fit one cache slot. For the same photo and a 335544-byte slot,
                        // sqrt(48000000 / 335544) ≈ 11.96, log2 ≈ 3.58, which rounds up to 2^4 =
                        // 16.
                        int sampleSize2 = Math.max(1, (int)Math.pow(2, Math.ceil(log2(Math.sqrt(width * 4 * height / cacheSlotSize)))));
                        // The larger value wins so both limits hold; in the example the photo
                        // decodes at 1/16 per side, about 250x187.
                        return Math.max(sampleSize1, sampleSize2);
                    }});
            }
            getMainActivity().setImageCache(cache);
        }
        return cache;
    }

    /**
     * In portrait the grid fits three thumbnails across and about 5.5 down, and in landscape the
     * reverse; 1080x1920 gives min(360, 349.09), which is 349 pixels.
     */
    private int computeThumbSize() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        if(screenWidth < screenHeight) {
            return (int)Math.min(screenWidth / 3, screenHeight / 5.5);
        } else {
            return (int)Math.min(screenWidth / 5.5, screenHeight / 3);
        }
    }

    private int currentScrollPosition() {
        return gridView != null ? gridView.getFirstVisiblePosition() : 0;
    }

    protected ViewGroup findAdLayout(View view) {
        return (ViewGroup)view.findViewById(R.id.adLayout);
    }

    protected GridView findGridView(View view) {
        return (GridView)view.findViewById(R.id.galleryView);
    }

    /**
     * Detaches the adapter first, then recycles every pool bitmap; rows take their bitmaps from
     * this pool when they are inflated.
     */
    protected void clearAdapter() {
        if(gridView != null) {
            gridView.setAdapter(null);
        }

        if(bitmapPool != null) {
            bitmapPool.recycleAllItems();
        }
    }

    /**
     * Rebuilds from scratch on each call. An empty list only shows a toast and still installs an
     * empty adapter.
     */
    private synchronized void setupGrid() {
        loadItems();
        if(items.isEmpty()) {
            showNoPhotosToast();
        }

        clearAdapter();

        adapter = new GalleryAdapter(getActivity(), getRowLayoutRes(),
                getImageViewId(),
                computeThumbSize(),
                items,
                obtainImageCache(),
                bitmapPool);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items without a URI show a toast instead of opening.
                if(items.get(position).uri != null) {
                    callback.onGalleryItemClick(GalleryFragment.this, items, position);
                } else {
                    Toast.makeText(getActivity(), R.string.gallery_missing_photo, Toast.LENGTH_SHORT).show();
                }

                // Remembered so a later setupGrid, for example through refresh, returns to this
                // row.
                scrollPosition = currentScrollPosition();
            }
        });

        // Skipped when the list has shrunk below the saved position, for example a saved position
        // of 30 with only 20 items now.
        if(scrollPosition < items.size()) {
            gridView.setSelection(scrollPosition);
        }
    }

    protected void loadAd(View rootView) {
        if(getTattooApp().useNativeAds()) {
            loadNativeAd(getTattooApp().getNativeAdId(), findAdLayout(rootView), true);
        } else {
            loadBannerAdWithOptions(getTattooApp().getBannerAdId(), findAdLayout(rootView), true);
        }
    }

    private void showNoPhotosToast() {
        Toast.makeText(getActivity(), R.string.gallery_no_photos, Toast.LENGTH_LONG).show();
    }

    /**
     * ArrayAdapter whose rows each keep one pool bitmap as their decode target for as long as the
     * view exists. Rows load thumbnails through the shared BitmapLoader and drop results that
     * arrive after the row was reused for another position.
     */
    private static class GalleryAdapter extends ArrayAdapter<AdAppCatalog.AdAppItem> {
        private Activity activity;
        private LayoutInflater inflater;
        private int thumbSize;
        private BitmapLoader imageCache;
        private BitmapPool bitmapPool;
        private int imageViewId;
        private int itemLayout;

        /**
         * Row tag that ties the image view to its pool bitmap; position records which item the row
         * currently shows and is what load callbacks compare against.
         */
        private static class ThumbHolder {
            public final GalleryImageView imageView;
            public final Bitmap bitmap;

            private int position;

            public ThumbHolder(GalleryImageView imageView, Bitmap bitmap, int position) {
                this.imageView = imageView;
                this.bitmap = bitmap;
                this.position = position;
            }

            public int getPosition() {
                return position;
            }

            public void setPosition(int position) {
                this.position = position;
            }
        }

        public GalleryAdapter(Activity activity, int itemLayout, int imageViewId, int thumbSize, List<AdAppCatalog.AdAppItem> items, BitmapLoader imageCache, BitmapPool bitmapPool) {
            super(activity, itemLayout, items);

            this.activity = activity;
            this.itemLayout = itemLayout;
            this.imageViewId = imageViewId;
            this.thumbSize = thumbSize;
            this.imageCache = imageCache;
            this.bitmapPool = bitmapPool;

            inflater = LayoutInflater.from(activity);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AdAppCatalog.AdAppItem item = getItem(position);

            ThumbHolder thumbHolder;
            View layout;
            final GalleryImageView imageView;

            if (convertView == null) {
                layout = inflater.inflate(itemLayout, null);
                imageView = (GalleryImageView)layout.findViewById(imageViewId);

                Bitmap bitmap = null;
                if(bitmapPool != null) {
                    // A newly inflated row takes one pool bitmap and keeps it through every reuse;
                    // without a pool the bitmap stays null.
                    bitmap = bitmapPool.obtainPoolItem();
                }
                thumbHolder = new ThumbHolder(imageView, bitmap, position);

                layout.setTag(thumbHolder);
            } else {
                layout = convertView;
                thumbHolder = (ThumbHolder)layout.getTag();
                imageView = thumbHolder.imageView;
            }

            layout.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
            // Updated before any load starts, so callbacks still pending from this row's earlier
            // position see a mismatch and are dropped.
            thumbHolder.setPosition(position);

            Bitmap cachedBitmap = imageCache.getFromCache(item.uri);
            if (cachedBitmap != null) {
                // if item found in cache then just set image in imageView
                imageView.setThumbBitmap(cachedBitmap);
            } else {
                // otherwise we start loading image
                imageView.setThumbBitmap(null);

                final ThumbHolder finalThumbHolder = thumbHolder;

                // The row's pool bitmap is passed as the reuse target for decoding, and the
                // listener captures this call's position for the staleness test.
                imageCache.loadUriWithKey(item.uri, thumbHolder.bitmap, new BitmapLoader.LoadListener() {

                    private boolean isStale() {
                        return finalThumbHolder.getPosition() != position;
                    }

                    @Override
                    public boolean shouldLoad(Object key) {
                        // Lets the loader skip work for a row that already shows a different item.
                        return !isStale();
                    }

                    @Override
                    public void onLoaded(Object key, final Bitmap loaded) {
                        // The view update is posted to the UI thread, and staleness is checked
                        // again there because the row can be reused between the load and the post.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isStale()) {
                                    // do nothing! position has changed in the meantime
                                } else {
                                    finalThumbHolder.imageView.setThumbBitmap(loaded);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Object key, Exception e) {

                    }
                });
            }
            return layout;
        }
    }
}
