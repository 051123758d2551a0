/*
 * Wraps another RecyclerView adapter and shows its items with native ad items inserted between
 * them. Each non-ad position is translated through the AdPositionMap and handed to the wrapped
 * adapter. Registration with the StreamAdSource happens in onLoadCompleted: the loaded video
 * player config is applied to the source first, then the callback and AdDataObserver are
 * registered. From then on AdDataObserver keeps the map in step. Wrapped-adapter changes become
 * notifications on this adapter, and visible-range or ads-loaded events are posted to the main
 * thread, where the map picks which ad positions to refresh. View types -99 to -91 mark ad items.
 */
package com.privito.sdk.nativead.recyclerview;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.banner.VideoPlayer;
import com.privito.sdk.listeners.StreamNativeAdCallback;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.nativead.NativeAd;
import com.privito.sdk.nativead.NativeAdLoader;
import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.nativead.StreamAdSource;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.NetworkException2;
import com.privito.sdk.network.VideoPlayerLoadable;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter that wraps another adapter and mixes native ad items
 * in between the items of the wrapped adapter.
 */
@Keep
public class StreamAdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Loader.Callback {
    /**
     * Shared by all instances, so visible-range work posted from any thread runs on the main
     * looper, the thread RecyclerView expects adapter notifications on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Keep
    public static class Builder {
    }

    /**
     * Removes the click listener and the clickable flag from a single view.
     */
    private static void disableViewClicks(View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Walks the whole view tree depth first, children from last to first, and clears clicks on
     * every ViewGroup and leaf view; null children are skipped.
     */
    private static void disableTreeClicks(ViewGroup root) {
        disableViewClicks(root);
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                disableTreeClicks((ViewGroup) child);
            } else if (child != null) {
                disableViewClicks(child);
            }
        }
    }

    private RecyclerView.Adapter wrappedAdapter;
    private NativeAdView.Builder adViewBuilder;
    private NativeAdView.Attributes adAttributes;
    private StreamAdSource adSource;

    private AdDataObserver dataObserver;
    private AdScrollListener scrollListener;

    @Override
    public int getItemCount() {
        return positionMap.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        final long itemId;

        // Without stable ids in the wrapped adapter, every position reports -1, RecyclerView's
        // NO_ID.
        if (!wrappedAdapter.hasStableIds()) {
            itemId = -1;
        } else {
            final NativeAdLoader nativeAd = positionMap.getAd(position);
            if (nativeAd != null) {
                // An ad's id is the negated identity hash of its loader object, so the id follows
                // that object rather than its position.
                itemId = -System.identityHashCode(nativeAd);
            } else {
                itemId = wrappedAdapter.getItemId(positionMap.getOriginalPosition(position));
            }
        }

        return itemId;
    }

    @Override
    public int getItemViewType(int position) {
        final int viewType;

        final NativeAdLoader nativeAd = positionMap.getAd(position);

        if (nativeAd != null) {
            // A layoutIndex of 0 to 8 gives -99 to -91, the range onCreateViewHolder treats as
            // ads; for example, layoutIndex 3 gives -96. The wrapped adapter's own view types must
            // stay outside that range.
            viewType = nativeAd.layoutIndex - 99;
        } else {
            viewType = wrappedAdapter.getItemViewType(positionMap.getOriginalPosition(position));
        }

        return viewType;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Added here and removed in onDetachedFromRecyclerView, so visible ranges are only
        // reported while an attached RecyclerView scrolls.
        recyclerView.addOnScrollListener(scrollListener);
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NativeAd nativeAd = positionMap.getAd(position);
        if (nativeAd != null) {
            // The cast relies on this holder having been created for an ad view type in
            // onCreateViewHolder.
            final NativeAdView adView = (NativeAdView) holder.itemView;
            // Clears listeners and clickable flags across the whole tree before the new ad is
            // rendered into it, including any left from when this recycled view showed a different
            // ad.
            disableTreeClicks(adView);
            nativeAd.renderAdView(adView);
        } else {
            wrappedAdapter.onBindViewHolder(holder, positionMap.getOriginalPosition(position));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Ad items ignore payloads and always get a full rebind.
        if (positionMap.isAd(position)) {
            onBindViewHolder(holder, position);
        } else {
            wrappedAdapter.onBindViewHolder(holder, positionMap.getOriginalPosition(position), payloads);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;
        // view types -99..-91 are reserved for ad items
        if (viewType >= -99 && viewType <= -91) {
            final NativeAdView adView = adViewBuilder.createAdView(parent.getContext(), parent);
            // Attributes are optional; without them the view keeps whatever the builder produced.
            if (adAttributes != null) {
                adView.setAttributes(adAttributes);
            }
            holder = new AdViewHolder(adView);
        } else {
            holder = wrappedAdapter.onCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(scrollListener);
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        final boolean result;
        // Ad holders get RecyclerView's default handling, and all other holders go back to the
        // wrapped adapter that created them. Attach, detach and recycle use the same split below.
        if (holder instanceof AdViewHolder) {
            result = super.onFailedToRecycleView(holder);
        } else {
            result = wrappedAdapter.onFailedToRecycleView(holder);
        }
        return result;
    }

    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
    }

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        // The loadable is cast without a check, so this callback expects only VideoPlayerLoadable
        // results.
        final VideoPlayer videoPlayer = ((VideoPlayerLoadable) loadable).getVideoPlayer();
        if (videoPlayer != null) {
            // The config is applied before register, so the source already holds it by the time
            // the callback and observer are registered.
            adSource.updateConfig(videoPlayer.first, videoPlayer.second);
        }
        adSource.register(callback, dataObserver);
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, IOException error) {
        // A NetworkException2 is logged by its message only; any other error is logged with its
        // stack trace as well.
        if (error instanceof NetworkException2) {
            Logger.error(error.getMessage());
        } else {
            Logger.error(error.getMessage(), error);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewAttachedToWindow(holder);
        } else {
            wrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewDetachedFromWindow(holder);
        } else {
            wrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            super.onViewRecycled(holder);
        } else {
            wrappedAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        // RecyclerView refuses to change stable-id mode while observers are registered, so the
        // observer is removed around the wrapped adapter's change and then added back.
        wrappedAdapter.unregisterAdapterDataObserver(dataObserver);
        wrappedAdapter.setHasStableIds(hasStableIds);
        wrappedAdapter.registerAdapterDataObserver(dataObserver);
    }

    private AdPositionMap positionMap;

    private StreamNativeAdCallback callback;

    /**
     * Receives three kinds of events: data changes from the wrapped adapter, ads loaded by the
     * StreamAdSource and visible-range changes from the scroll listener.
     */
    final class AdDataObserver extends RecyclerView.AdapterDataObserver
            implements StreamAdSource.AdsListener, AdScrollListener.VisibleRangeListener {

        @Override
        public void onVisibleRangeChanged(VisibleRange event) {
            dispatchEvent(event);
        }

        @Override
        public void onAdsLoaded() {
            // If no visible range is known yet, nothing is dispatched.
            if (scrollListener.hasVisibleRange()) {
                dispatchEvent(scrollListener.getVisibleRange());
            }
        }

        private void dispatchEvent(final VisibleRange event) {
            //noinspection Convert2Lambda
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final Collection<AdPosition> viewHolders =
                            positionMap.applyVisibleRange(event);
                    for (AdPosition viewHolder :
                            viewHolders) {
                        viewHolder.refresh(StreamAdRecyclerAdapter.this);
                    }
                }
            });
        }

        @Override
        public void onChanged() {
            // The map takes the new count first and re-applies the current range before the full
            // refresh.
            positionMap.setOriginalItemCount(wrappedAdapter.getItemCount());
            positionMap.applyVisibleRange(scrollListener.getVisibleRange());
            StreamAdRecyclerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            if (itemCount > 0) {
                // Both ends are mapped separately, so ads lying inside the range are included. For
                // example, original items 2 to 4 mapped to 3 and 6 notify 4 items starting at 3.
                final int end = positionMap.getAdjustedPosition(positionStart + itemCount - 1);
                final int start = positionMap.getAdjustedPosition(positionStart);
                StreamAdRecyclerAdapter.this.notifyItemRangeChanged(start, end - start + 1);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (itemCount > 0) {
                // The start is mapped before the map learns the new count, so it refers to the
                // layout before the insertion.
                final int start = positionMap.getAdjustedPosition(positionStart);
                positionMap.setOriginalItemCount(wrappedAdapter.getItemCount());
                StreamAdRecyclerAdapter.this.notifyItemRangeInserted(start, itemCount);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // Moves are mapped to adjusted positions; a single move is only exact when no ad sits
            // between them, otherwise and for larger moves a full refresh is issued.
            if (fromPosition != toPosition) {
                final int from = positionMap.getAdjustedPosition(fromPosition);
                final int to = positionMap.getAdjustedPosition(toPosition);
                // For example, moving original item 2 to 5 when they map to 2 and 6 gives a
                // difference of 4 instead of 3, so the whole set is refreshed.
                if (itemCount == 1 && to - from == toPosition - fromPosition) {
                    StreamAdRecyclerAdapter.this.notifyItemMoved(from, to);
                } else {
                    StreamAdRecyclerAdapter.this.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (itemCount > 0) {
                // The start is mapped before the count update. getRemovedAdCount, read after the
                // update, widens the removal; for example, 3 removed items plus 1 dropped ad
                // remove 4 positions from the start.
                final int start = positionMap.getAdjustedPosition(positionStart);
                positionMap.setOriginalItemCount(wrappedAdapter.getItemCount());
                itemCount += positionMap.getRemovedAdCount();
                StreamAdRecyclerAdapter.this.notifyItemRangeRemoved(start, itemCount);
            }
        }
    }

    /**
     * Marks holders that wrap ad views, so the lifecycle callbacks can tell them apart from the
     * wrapped adapter's holders.
     */
    static final class AdViewHolder extends RecyclerView.ViewHolder {

        AdViewHolder(View itemView) {
            super(itemView);
        }
    }

}
