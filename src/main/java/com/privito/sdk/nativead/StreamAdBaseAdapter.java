/*
 * Wraps an existing list adapter so that native ads appear between its rows, with AdArranger
 * deciding which positions hold ads and which ad each one shows. The PlacedAdapter callbacks for
 * counts, positions, ids, view types and views all delegate to adArranger. loadAd fetches a
 * CompanionAd through a Loader, and onLoadCompleted hands its ads to the arranger. Bound ad views
 * are recorded with their positions and watched by the VisibilityTracker, whose reports tell the
 * arranger which placed range is on screen. Arranger changes reach registered observers through
 * placedObservable, and the host must forward the onActivity methods so that loading and tracking
 * stop on destroy.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.privito.sdk.banner.AdUnitStorage;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.StreamNativeAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;
import com.privito.sdk.mediation.VisibilityOptions;
import com.privito.sdk.mediation.VisibilityTracker;
import com.privito.sdk.network.AdRequest;
import com.privito.sdk.network.CompanionAd;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.NetworkException2;
import com.privito.sdk.network.executor.RequestExecutor;

import java.io.IOException;
import java.util.List;
import java.util.WeakHashMap;

public class StreamAdBaseAdapter extends PlacedAdapter implements Loader.Callback {
    /**
     * Static, so every adapter instance checks its bound ad views with the same checker and
     * options.
     */
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(1);
    private static final StandaloneVisibilityChecker visibilityChecker = new StandaloneVisibilityChecker();

    private final Context context;
    private final NativeAdView.Builder viewBuilder;
    private final NativeAdView.Attributes attributes;
    private final VisibilityTracker visibilityTracker;
    private final AdArranger adArranger;

    private final DataSetObservable placedObservable = new DataSetObservable();
    private final StreamNativeAdCallback callback;
    /**
     * Weak keys let discarded views drop out without explicit removal. The value is the placed
     * position last bound to that view.
     */
    private final WeakHashMap<View, Integer> viewPositions;
    private final Loader.Loadable loadable;
    private Loader loader;

    protected StreamAdBaseAdapter(Context context, BaseAdapter originAdapter, String adUnitId, NativeAdView.Builder viewBuilder, NativeAdView.Attributes attributes, StreamNativeAdCallback callback) {
        // The arranger pulls its ads from the StreamAdSource shared by every adapter on this ad
        // unit.
        this(context, originAdapter, adUnitId, viewBuilder, attributes, VisibilityTracker.build(context),
                new AdArranger(StreamAdSource.obtain(context, adUnitId), callback, viewBuilder == DynamicNativeAdView.FACTORY), callback);
    }

    private StreamAdBaseAdapter(final Context context, BaseAdapter originAdapter, String adUnitId, NativeAdView.Builder viewBuilder,
            NativeAdView.Attributes attributes, VisibilityTracker visibilityTracker, final AdArranger adArranger, StreamNativeAdCallback callback) {
        super(originAdapter);
        this.context = context;
        this.viewBuilder = viewBuilder;
        this.attributes = attributes;
        this.visibilityTracker = visibilityTracker;
        this.adArranger = adArranger;
        this.callback = callback;
        viewPositions = new WeakHashMap<>();

        AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);
        AdRequest request = new AdRequest(adUnitId, false, AdType.NATIVE, adUnitStorage, new RequestExecutor());
        // The single loadable reused by every loadAd call; onLoadCompleted relies on it being a
        // CompanionAd.
        loadable = new CompanionAd(context, adUnitStorage, request);

        visibilityTracker.setListener(new VisibilityTracker.Listener() {
            @Override
            public void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews) {
                // Finds the smallest and largest bound position among the visible views and skips
                // views that were never bound. For example, visible positions 4, 7 and 5 give
                // start 4 and an exclusive end of 8. When no visible view has a known position,
                // start stays Integer.MAX_VALUE and end is 1.
                int e = Integer.MAX_VALUE;
                int s = 0;
                for (View old : visibleViews) {
                    Integer pos = viewPositions.get(old);
                    if (pos == null) {
                        continue;
                    }
                    e = Math.min(pos, e);
                    s = Math.max(pos, s);
                }
                final int start = e;
                final int end = s + 1;
                adArranger.updateRange(start, end);
            }
        });

        adArranger.addListener(new AdArranger.Listener() {
            @Override
            public void onChanged() {
                placedObservable.notifyChanged();
            }
        });

        initialize();
    }

    /**
     * Writes this adapter, then the tracker and the arranger, to the debug log, indenting each
     * nested level further.
     */
    public void dump() {
        Printer printer = new LogPrinter();
        printer.println("  " + this + " @ " + SystemClock.uptimeMillis());
        visibilityTracker.dump(printer, "    ");
        adArranger.dump(printer, "    ");
    }

    @Override
    public int getAdjustedCount() {
        return adArranger.arranger.count();
    }

    @Override
    public int getOriginalPosition(int placedPosition) {
        return adArranger.arranger.originalPosition(placedPosition);
    }

    @Override
    public Object getPlacedItem(int position) {
        return adArranger.placedAt(position);
    }

    @Override
    public long getPlacedItemId(int position) {
        Object item = getPlacedItem(position);
        return item != null ? -System.identityHashCode(item) : 0;
    }

    @Override
    public int getPlacedItemViewType(int position) {
        NativeAdLoader ad = adArranger.placedAt(position);
        // The ad's viewType is shifted down by one, so viewType 1 becomes 0 and 8 becomes 7,
        // matching the 8 types reported by getPlacedViewTypeCount. A position without an ad gives
        // -1.
        return ad == null ? -1 : (ad.viewType - 1);
    }

    @Override
    public int getPlacedViewTypeCount() {
        return 8;
    }

    @Override
    public boolean isPlacedPosition(int position) {
        return adArranger.arranger.isPlaced(position);
    }

    @Override
    public void registerPlacedDataSetObserver(DataSetObserver observer) {
        placedObservable.registerObserver(observer);
    }

    @Override
    public void setOriginalCount(int originData) {
        adArranger.setOriginalCount(originData);
    }

    @Override
    public View getPlacedView(int position, View convertView, ViewGroup parent) {
        NativeAdLoader ad = adArranger.placedAt(position);
        if (ad == null) {
            return null;
        }

        NativeAdView instView = null;
        // A recycled NativeAdView that already shows this same ad is returned as it is, skipping a
        // re-render.
        if (convertView instanceof NativeAdView) {
            instView = (NativeAdView) convertView;
            if (ad.adId.equals(instView.adId)) {
                return instView;
            }
        }
        // A fresh view gets the optional attributes once, when it is created. A recycled view
        // keeps its attributes, but it and all its descendants lose their click handlers, so the
        // previous ad's listeners cannot fire before renderAdView sets up the new ad.
        if (instView == null) {
            instView = viewBuilder.createAdView(context, parent);
            if (attributes != null) {
                instView.setAttributes(attributes);
            }
        } else {
            disableClicksInGroup(instView);
        }
        ad.renderAdView(instView);
        // Recording the ad id lets the next getPlacedView call for the same ad reuse this view
        // unchanged.
        instView.adId = ad.adId;
        return instView;
    }

    /**
     * Cancels any load in flight and drops the loader, so a later loadAd builds a new one, then
     * releases the tracker and the arranger.
     */
    public void onActivityDestroyed() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        visibilityTracker.destroy();
        adArranger.destroy();
    }

    public void onActivityPaused() {
        adArranger.arranger.pause();
    }

    public void onActivityResumed() {
        adArranger.arranger.resume();
        // After resuming, the arranger's placement is replaced by a copy rebuilt from its own
        // builder.
        adArranger.arranger = adArranger.arranger.toBuilder().build();
    }

    @Override
    public void onBindView(View view, int position) {
        // Must happen before the tracker reports visibility, because the listener above ignores
        // views that have no recorded position.
        viewPositions.put(view, position);
        visibilityTracker.addView(view, visibilityChecker, visibilityOptions);
    }

    @Override
    public boolean isViewInstantiated(View convertView) {
        return convertView instanceof NativeAdView;
    }

    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
    }

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        // Both kinds of ads from the companion response are queued in the arranger before
        // finishLoading is called.
        CompanionAd compAd = (CompanionAd) loadable;
        adArranger.addAds(compAd.getAds());
        adArranger.addAds(compAd.getNativeAds());
        adArranger.finishLoading();
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, IOException exception) {
        // A NetworkException2 is logged by its message alone; any other IOException is also logged
        // with its stack trace.
        if (exception instanceof NetworkException2) {
            Logger.error(exception.getMessage());
        } else {
            Logger.error(exception.getMessage(), exception);
        }
    }

    /**
     * The Loader is created on the first call and reused afterwards; each call starts loading the
     * same loadable again, with this adapter as the callback.
     */
    public void loadAd() {
        if (loader == null) {
            loader = new Loader("Privito_StreamAdAdapter_Loader");
        }
        loader.startLoading(loadable, this);
    }

    public static class Builder {
        private String adUnitId;
        private NativeAdView.Builder viewBuilder;
        private NativeAdView.Attributes attributes;
        private StreamNativeAdCallback callback;
        private BaseAdapter adapter;

        public Builder setAdapter(BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setViewBuilder(NativeAdView.Builder viewBuilder) {
            this.viewBuilder = viewBuilder;
            return this;
        }

        public Builder setAdViewAttributes(NativeAdView.Attributes attributes) {
            this.attributes = attributes;
            return this;
        }

        public Builder setAdViewBuilder(NativeAdView.Builder viewBuilder, NativeAdView.Attributes attributes) {
            this.viewBuilder = viewBuilder;
            this.attributes = attributes;
            return this;
        }

        public Builder setNativeAdCallback(StreamNativeAdCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The adapter, a non-empty ad unit id and a view builder are required, and each missing
         * one fails with an IllegalArgumentException that names it. Attributes and callback may
         * stay null.
         */
        public StreamAdBaseAdapter build(Context context) {
            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            }
            if (TextUtils.isEmpty(adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            }
            if (viewBuilder == null) {
                throw new IllegalArgumentException("adViewBuilder");
            }
            return new StreamAdBaseAdapter(context, adapter, adUnitId, viewBuilder, attributes, callback);
        }
    }

    private static void disableClick(View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Walks the view tree depth first, visiting children from last to first, and clears the click
     * listener and clickability of every ViewGroup and leaf it reaches.
     */
    private static void disableClicksInGroup(ViewGroup parent) {
        disableClick(parent);
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View nextChild = parent.getChildAt(i);
            if (nextChild instanceof ViewGroup) {
                disableClicksInGroup((ViewGroup) nextChild);
            } else if (nextChild != null) {
                disableClick(nextChild);
            }
        }
    }

    /**
     * Sends dump output to the debug log under the "Dump" tag.
     */
    static final class LogPrinter implements Printer {

        @Override
        public void println(String x) {
            Log.d("Dump", x);
        }
    }
}
