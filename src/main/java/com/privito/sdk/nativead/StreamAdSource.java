/*
 * Keeps one pool of loaded native ads per ad unit, shared by every caller that obtains the source
 * with that id. Refills are posted to a Handler and run fillLoadingAds, which starts
 * NativeAdLoaders until the pool reaches its target. Ads that load ready move from loadingAds into
 * entries, and takeAd hands the entries out in rotation. Clicks and impressions mark an entry
 * consumed and trigger another refill, a newly loaded ad can replace a consumed or expired entry,
 * and video ads are capped through the PhasedLoadable callbacks. Ad events are forwarded to weakly
 * held callbacks.
 */
package com.privito.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.util.Printer;

import com.privito.sdk.banner.LimitsSource;
import com.privito.sdk.listeners.NativeAdCallback;
import com.privito.sdk.mediation.PhasedLoadable;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mediation.StandaloneVisibilityChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@Keep
public class StreamAdSource implements NativeAdCallback, PhasedLoadable.Listener {
    private static final EntryComparator entryComparator = new EntryComparator();
    /**
     * Keyed by ad unit id and guarded by the class lock through obtain and removeInstance.
     */
    private static final HashMap<String, StreamAdSource> instances = new HashMap<>();

    private final Handler handler;
    private final Deque<NativeAdLoader> loadingAds;
    private final CallbackDispatcher callbackDispatcher = new CallbackDispatcher();
    private final String adUnitId;
    private final Runnable refreshTask;
    /**
     * Held weakly, so a listener gets refresh calls only while something else keeps it reachable.
     * Cleared references are skipped, not removed.
     */
    private final LinkedList<WeakReference<SourceListener>> listeners = new LinkedList<>();

    private Config config;
    private boolean videoEnabled;
    /**
     * Cap used by fillLoadingAds, recomputed when a context is attached and when the config
     * changes while a context is still reachable.
     */
    private int maxCount;

    WeakReference<Context> contextRef;
    List<Entry> entries;

    private StreamAdSource(String adUnitId) {
        // new Handler() binds to the looper of the thread that first obtains this ad unit, so
        // refills always run on that thread, and that thread must have a Looper.
        this(adUnitId, new Config.ConfigBuilder().build(), new ArrayDeque<NativeAdLoader>(), new Handler());
    }

    private StreamAdSource(final String adUnitId, Config startConfig, Deque<NativeAdLoader> loadingAds, Handler handler) {
        super();
        this.handler = handler;
        this.adUnitId = adUnitId;
        // The initial capacity matches the configured target, which is 3 with the default limits.
        entries = new ArrayList<>(startConfig.adLimits.targetCount);
        config = startConfig;
        this.loadingAds = loadingAds;
        refreshTask = new Runnable() {
            @Override
            public void run() {
                fillLoadingAds();
            }
        };
    }

    /**
     * Creates the source for an ad unit on first use and returns the same instance afterwards.
     * Every call replaces the weakly held context with the given one.
     */
    public static synchronized StreamAdSource obtain(Context context, String adUnitId) {
        StreamAdSource source = instances.get(adUnitId);
        if (source == null) {
            source = new StreamAdSource(adUnitId);
            instances.put(adUnitId, source);
        }
        source.attachContext(context);
        return source;
    }

    private synchronized void attachContext(Context context) {
        contextRef = new WeakReference<>(context);
        maxCount = android.support.v4.os.a.a(context, config.adLimits.targetCount);
    }

    private NativeAdLoader findLoadingAd(NativeAdLoader target) {
        for (NativeAdLoader loading : loadingAds) {
            if (target.adId.equals(loading.adId)) {
                return loading;
            }
        }
        return null;
    }

    private void scheduleRefresh() {
        handler.post(refreshTask);
    }


    private synchronized void notifyListeners() {
        for (WeakReference<SourceListener> ref : listeners) {
            SourceListener listener = ref.get();
            if (listener != null) {
                listener.refresh();
            }
        }
    }

    @Keep
    static synchronized StreamAdSource removeInstance(String adUnitId) {
        return instances.remove(adUnitId);
    }

    /**
     * Runs only when a context is still reachable and no earlier loader is pending, so at most one
     * batch of loads is in flight at a time.
     */
    private synchronized void fillLoadingAds() {
        Context context = contextRef != null ? contextRef.get() : null;
        if (context == null || !loadingAds.isEmpty()) {
            // we are waiting for ad to load
            return;
        }
        // Below the target, the shortfall is loaded; at or above it, one replacement is loaded per
        // consumed or expired entry. For example, with a target of 3 and 1 entry, 2 are loaded.
        // With 3 entries, one consumed and one expired, 2 are loaded as well. The result is then
        // capped at maxCount minus the pending loaders.
        int targetLoad = config.adLimits.targetCount - entries.size();
        if (targetLoad <= 0) {
            targetLoad = 0;
            for (Entry pool : entries) {
                if (pool.consumed || pool.isExpired()) {
                    ++targetLoad;
                }
            }
        }
        int canLoad = maxCount - loadingAds.size();
        if (targetLoad > canLoad) {
            targetLoad = canLoad;
        }
        if (targetLoad > 0) {
            for (int i = 0; i < targetLoad; i++) {
                // Each loader gets the application context, so pending loads do not hold the
                // caller's context, and it reports its load events back to this source.
                NativeAdLoader loading = new NativeAdLoader(context.getApplicationContext(), adUnitId, null, new StandaloneVisibilityChecker(), this, videoEnabled);
                loading.setCallback(this);
                // A loader starts loading only if the deque accepted it.
                if (loadingAds.add(loading)) {
                    loading.load();
                }
            }
        }
    }

    /**
     * Counts unconsumed entries whose loadable has video available, leaving out the caller so that
     * a loadable checking itself is not counted against its own limit.
     */
    private synchronized int countVideoAvailable(PhasedLoadable caller) {
        int videoCount = 0;
        for (Entry entry : entries) {
            if (!entry.consumed && entry.ad.adLoadable instanceof PhasedLoadable) {
                PhasedLoadable loadable = (PhasedLoadable) entry.ad.adLoadable;
                if (loadable != caller && loadable.isVideoAvailable()) {
                    ++videoCount;
                }
            }
        }
        return videoCount;
    }

    public final synchronized boolean containsAd(NativeAdLoader lookFor) {
        for (Entry entry : entries) {
            if (lookFor.adId.equals(entry.ad.adId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every take schedules a refill. The head entry moves to the tail with its use count raised,
     * so entries A, B and C are returned as A, B, C, A on successive calls. An expired head is
     * removed for good and null is returned, even when later entries are still valid.
     */
    public final synchronized NativeAdLoader takeAd() {
        scheduleRefresh();
        NativeAdLoader ad;
        if (!entries.isEmpty()) {
            // follow an analog of round-robin algorithm
            Entry first = entries.remove(0);
            if (first != null && !first.isExpired()) {
                ad = first.ad;
                ++first.useCount;
                entries.add(first);
            } else {
                ad = null;
            }
        } else {
            ad = null;
        }
        return ad;
    }

    public final void dump(Printer printer, String prefix) {
        printer.println(prefix + "StreamAdSource (adUnitId:" + adUnitId + ") {"
                + Integer.toHexString(System.identityHashCode(this)) + "}");
        printer.println(prefix + "  loadingNativeAds:");
        for (NativeAdLoader loading : loadingAds) {
            loading.dump(printer, prefix + "    ");
        }
        printer.println(prefix + "  entries:");
        for (Entry e : entries) {
            e.ad.dump(printer, prefix + "    ");
        }
    }

    /**
     * Both the listener and the callback are held weakly, so the caller must keep them reachable.
     * Registering also schedules a refill so that loading starts for the new caller.
     */
    public final synchronized void register(NativeAdCallback callback, SourceListener listener) {
        listeners.add(new WeakReference<>(listener));
        callbackDispatcher.addListener(callback);
        scheduleRefresh();
    }

    @Override
    public final synchronized void onAdLoaded(NativeAd ad) {
        // Events from loaders that this source did not start, or has already settled, are ignored.
        NativeAdLoader target = findLoadingAd((NativeAdLoader) ad);
        if (target != null) {
            // A loader that finished but is not ready is destroyed instead of being pooled.
            if (!target.isReady()) {
                target.destroy();
            } else {
                if (!entries.isEmpty()) {
                    // Under EntryComparator the maximum is the least desirable entry, ranked
                    // consumed first, then expired, then most used. It is evicted only if it is
                    // consumed or expired; otherwise the pool grows by one.
                    Entry e = Collections.max(entries, entryComparator);
                    if (e.consumed || e.isExpired()) {
                        e.ad.inStream = false;
                        entries.remove(e);
                    }
                }
                target.inStream = true;
                entries.add(new Entry(target, config.timeoutMillis));
            }
            // Removing the loader lets the posted refill start the next batch, since
            // fillLoadingAds waits for the deque to be empty.
            loadingAds.remove(target);
            scheduleRefresh();
            // Listeners refresh once the pool holds at least maxAds entries; with the default of
            // 1, the first ready ad already triggers a refresh.
            if (entries.size() >= config.adLimits.maxAds) {
                notifyListeners();
            }
            callbackDispatcher.onAdLoaded(ad);
        }
    }

    @Override
    public final synchronized void onAdFailedToLoad(NativeAd ad, ResponseStatus status) {
        // A failed loader is released and dropped from the pending deque without a refill being
        // scheduled here. The refill waits for a later call that schedules one.
        NativeAdLoader target = findLoadingAd((NativeAdLoader) ad);
        if (target != null) {
            target.onActivityDestroyed();
            loadingAds.remove(target);
            callbackDispatcher.onAdFailedToLoad(ad, status);
        }
    }

    /**
     * Null arguments fall back to the builder defaults. maxCount is recomputed only while the
     * context is reachable and otherwise keeps its last value. Existing entries keep their earlier
     * expiry times.
     */
    public final synchronized void updateConfig(Long timeoutMillis, LimitsSource limits) {
        this.config = new Config.ConfigBuilder().setTimeout(timeoutMillis).setLimits(limits).build();
        Context context = contextRef == null ? null : contextRef.get();
        if (context != null) {
            maxCount = android.support.v4.os.a.a(context, config.adLimits.targetCount);
        }
    }

    /**
     * Affects only the loaders created by later refills.
     */
    public final synchronized void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    @Override
    public final synchronized void onAdClicked(NativeAd ad) {
        // Marks the clicked entry consumed, which makes it a candidate for replacement and
        // eviction; its loader stays in the pool and can still be taken.
        NativeAdLoader target = (NativeAdLoader) ad;
        for (Entry entry : entries) {
            if (target.adId.equals(entry.ad.adId)) {
                entry.consumed = true;
                scheduleRefresh();
                break;
            }
        }
        callbackDispatcher.onAdClicked(ad);
    }

    @Override
    public final synchronized void onAdImpression(NativeAd ad) {
        NativeAdLoader target = (NativeAdLoader) ad;
        for (Entry entry : entries) {
            // The first impression of an entry marks it consumed, like a click; the consumed check
            // stops repeat impressions from scheduling another refill.
            if (target.adId.equals(entry.ad.adId) && !entry.consumed) {
                entry.consumed = true;
                scheduleRefresh();
                break;
            }
        }
        callbackDispatcher.onAdImpression(ad);
    }

    @Override
    public final synchronized void onAdExpired(NativeAd ad) {
        callbackDispatcher.onAdExpired(ad);
    }

    @Override
    public final synchronized void onAdClosed(NativeAd ad) {
        callbackDispatcher.onAdClosed(ad);
    }

    @Override
    public synchronized void onResourcesLoaded(PhasedLoadable loadable) {
        // A loadable without video permission completes at once. If the pool already holds
        // maxVideo other unconsumed entries with video, video is turned off for this loadable.
        // Otherwise availability is checked asynchronously and the answer arrives in
        // onVideoChecked.
        if (!loadable.isVideoAllowed()) {
            loadable.completeLoading();
            return;
        }
        if (countVideoAvailable(loadable) >= config.adLimits.maxVideo) {
            loadable.setVideoAvailable(false);
            loadable.completeLoading();
        } else {
            loadable.checkVideoAvailable(this);
        }
    }

    @Override
    public synchronized void onVideoChecked(boolean available, PhasedLoadable loadable) {
        // The count is taken again because entries may have gained video ads while the check ran.
        // With maxVideo 2 and two other entries already showing video, video is refused even when
        // available is true.
        loadable.setVideoAvailable(available && countVideoAvailable(loadable) < config.adLimits.maxVideo);
        loadable.completeLoading();
    }

    /**
     * Called when a loaded ad brings the pool to at least maxAds entries.
     */
    public interface SourceListener {
        void refresh();
    }

    /**
     * the order priority is the following:
     * <p/>
     * 1. not consumed is better than consumed
     * 2. not expired is better than expired
     * 3. less used is better than more used
     */
    static final class EntryComparator implements Comparator<Entry> {

        @Override
        public int compare(Entry first, Entry second) {
            int cmp = 0;
            if (first.consumed && !second.consumed) {
                cmp = 1;
            } else if (!first.consumed && second.consumed) {
                cmp = -1;
            } else if (first.isExpired() && !second.isExpired()) {
                cmp = 1;
            } else if (!first.isExpired() && second.isExpired()) {
                cmp = -1;
            } else if (first.useCount < second.useCount) {
                cmp = -1;
            } else if (first.useCount > second.useCount) {
                cmp = 1;
            }
            return cmp;
        }

    }


    static final class Entry {

        final NativeAdLoader ad;
        boolean consumed;
        int useCount;
        /**
         * Based on uptimeMillis, which pauses in deep sleep, so time the device spends asleep does
         * not count toward expiry.
         */
        private long expiresAt;

        Entry(NativeAdLoader ad, long timeoutMillis) {
            this(ad, false, 0, timeoutMillis);
        }

        private Entry(NativeAdLoader ad, boolean consumed, int useCount, long timeoutMillis) {
            this.ad = ad;
            this.consumed = consumed;
            this.useCount = useCount;
            // The expiry is fixed at construction: with the default timeout, an entry created at
            // uptime 1,000 expires at 1,801,000.
            expiresAt = SystemClock.uptimeMillis() + timeoutMillis;
        }

        /**
         * An entry already counts as expired at the exact expiry instant.
         */
        final boolean isExpired() {
            return expiresAt <= SystemClock.uptimeMillis();
        }

    }


    static final class Config {

        final Limits adLimits;
        final long timeoutMillis;

        private Config(Limits adLimits, long timeoutMillis) {
            this.adLimits = adLimits;
            this.timeoutMillis = timeoutMillis;
        }

        static final class Limits {
            final int maxAds;
            final int targetCount;
            final int maxVideo;

            private Limits(int maxAds, int targetCount, int maxVideo) {
                this.maxAds = maxAds;
                this.targetCount = targetCount;
                this.maxVideo = maxVideo;
            }

            static final class LimitsBuilder {
                private Integer maxAds;
                private Integer targetCount;
                private Integer maxVideo;

                LimitsBuilder() {
                }

                LimitsBuilder(LimitsSource source) {
                    maxAds = source.maxAds;
                    targetCount = source.targetCount;
                    maxVideo = source.maxVideo;
                }

                /**
                 * Each field left null takes its own default, independently of the others.
                 */
                public final Limits build() {
                    if (maxAds == null) {
                        maxAds = 1;
                    }
                    if (targetCount == null) {
                        targetCount = 3;
                    }
                    if (maxVideo == null) {
                        maxVideo = 2;
                    }
                    return new Limits(maxAds, targetCount, maxVideo);
                }
            }
        }

        static final class ConfigBuilder {
            private Limits.LimitsBuilder limitsBuilder;
            private Long timeoutMillis;

            final ConfigBuilder setLimits(LimitsSource source) {
                // A null source discards any earlier limits, so build falls back to all defaults.
                limitsBuilder = source == null ? null : new Limits.LimitsBuilder(source);
                return this;
            }

            final ConfigBuilder setTimeout(Long timeout) {
                timeoutMillis = timeout;
                return this;
            }

            public final Config build() {
                if (limitsBuilder == null) {
                    limitsBuilder = new Limits.LimitsBuilder();
                }
                if (timeoutMillis == null) {
                    // The default lifetime of a pooled entry is 30 minutes, or 1,800,000 ms.
                    timeoutMillis = 30 * 60 * 1000L;
                }
                return new Config(limitsBuilder.build(), timeoutMillis);
            }
        }
    }

    /**
     * Passes each ad event to every registered callback that is still reachable. Cleared
     * references stay in the list and are skipped.
     */
    static final class CallbackDispatcher implements NativeAdCallback {
        private final LinkedList<WeakReference<NativeAdCallback>> listeners = new LinkedList<>();

        private synchronized void addListener(NativeAdCallback listener) {
            listeners.add(new WeakReference<>(listener));
        }

        @Override
        public synchronized void onAdLoaded(NativeAd ad) {
            for (WeakReference<NativeAdCallback> reference : listeners) {
                NativeAdCallback callback = reference.get();
                if (callback != null) {
                    callback.onAdLoaded(ad);
                }
            }
        }

        @Override
        public synchronized void onAdFailedToLoad(NativeAd ad, ResponseStatus status) {
            for (WeakReference<NativeAdCallback> reference : listeners) {
                NativeAdCallback callback = reference.get();
                if (callback != null) {
                    callback.onAdFailedToLoad(ad, status);
                }
            }
        }

        @Override
        public synchronized void onAdClicked(NativeAd ad) {
            for (WeakReference<NativeAdCallback> reference : listeners) {
                NativeAdCallback callback = reference.get();
                if (callback != null) {
                    callback.onAdClicked(ad);
                }
            }
        }

        @Override
        public synchronized void onAdImpression(NativeAd ad) {
            for (WeakReference<NativeAdCallback> reference : listeners) {
                NativeAdCallback callback = reference.get();
                if (callback != null) {
                    callback.onAdImpression(ad);
                }
            }
        }

        @Override
        public synchronized void onAdExpired(NativeAd ad) {
            for (WeakReference<NativeAdCallback> reference : listeners) {
                NativeAdCallback callback = reference.get();
                if (callback != null) {
                    callback.onAdExpired(ad);
                }
            }
        }

        @Override
        public synchronized void onAdClosed(NativeAd ad) {
            for (WeakReference<NativeAdCallback> reference : listeners) {
                NativeAdCallback callback = reference.get();
                if (callback != null) {
                    callback.onAdClosed(ad);
                }
            }
        }

    }

}
