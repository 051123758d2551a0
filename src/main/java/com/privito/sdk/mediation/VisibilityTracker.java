/*
 * Keeps a map from views to their checker and options and reports the views to one listener, split
 * into visible and invisible lists. addView records each view with a rising sequence number and
 * calls the subclass trackView only for views not already in the map. Every 50th add prunes
 * entries that were not added again within the last 50 adds. Subclasses decide when
 * VisibilityCheckTask runs; it evaluates every entry and passes both lists to the listener. build
 * chooses the pre-draw variant for an Activity and the scheduled variant otherwise.
 */
package com.privito.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public abstract class VisibilityTracker {

    // Buffer for views to prune, so the map is not changed while its entry set is iterated.
    private final ArrayList<View> staleViews;
    // Package-visible so that subclasses and check tasks can read it directly.
    final Map<View, TrackedViewEntry> trackedViews;

    // Counts every addView call and supplies each entry's sequence; it is never reset.
    private long accessCounter;
    private long destroyCounter;
    private Listener listener;

    VisibilityTracker() {
        this(new WeakHashMap<View, TrackedViewEntry>(10));
    }

    VisibilityTracker(final Map<View, TrackedViewEntry> trackedViews) {
        this.trackedViews = trackedViews;
        this.staleViews = new ArrayList<>(50);
    }

    /**
     * Creates suitable {@link VisibilityTracker} instance for the given {@link Context}, basing on context instanceOf {@link Activity} or not. Basically,
     * <p/>
     * - for {@link Activity} it will return {@link PreDrawVisibilityTracker}.
     * - for anything else {@link ScheduledVisibilityTracker}
     *
     * @param context context to display view in.
     * @return {@link PreDrawVisibilityTracker} if given <code>context</code> is instance of {@link Activity}, {@link ScheduledVisibilityTracker} for
     * anything else.
     */
    public static VisibilityTracker build(final Context context) {
        return context instanceof Activity ? new PreDrawVisibilityTracker() : new ScheduledVisibilityTracker();
    }

    protected abstract void trackView(View view);

    /**
     * Add a <code>view</code> to be checked for suitable visibility.
     *
     * @param visibilityOptions required visibility options for this view.
     */
    public void addView(final View adView, final VisibilityChecker visibilityChecker,
                        final VisibilityOptions visibilityOptions) {
        final TrackedViewEntry newEntry = new TrackedViewEntry(accessCounter, visibilityChecker, visibilityOptions);
        // Adding an existing view again replaces its entry with a new sequence, which keeps it out
        // of pruning.
        final boolean alreadyTracked = trackedViews.put(adView, newEntry) != null;
        ++accessCounter;
        // Example: on the 100th add, accessCounter is 100 and threshold is 50, so entries with a
        // sequence below 50 that were not added again are removed. The entry just added has
        // sequence 99 and stays.
        if (accessCounter % 50 == 0) {
            final long threshold = accessCounter - 50;
            for (final Map.Entry<View, TrackedViewEntry> entry : trackedViews.entrySet()) {
                if (entry.getValue().sequence < threshold) {
                    staleViews.add(entry.getKey());
                }
            }
            for (final View staleView : staleViews) {
                removeView(staleView);
            }
            staleViews.clear();
        }
        // Runs after pruning. Only new views start the subclass's tracking, so repeat adds do not
        // register or schedule twice.
        if (!alreadyTracked) {
            trackView(adView);
        }
    }

    final void removeView(final View view) {
        trackedViews.remove(view);
    }

    /**
     * Clears all views that are being tracked.
     */
    public void clear() {
        trackedViews.clear();
    }

    /**
     * Destroys this tracker, its listener, etc.
     */
    public void destroy() {
        // Only reported by toString.
        ++destroyCounter;
        clear();
        // Dropped so that a check already queued reports to no one.
        listener = null;
    }

    /**
     * @param printer the printer
     * @param prefix  prefix of each printed line.
     */
    public void dump(final Printer printer, final String prefix) {
        printer.println(prefix + "VisibilityTracker (" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        for (Map.Entry<View, TrackedViewEntry> entry : trackedViews.entrySet()) {
            if (entry.getKey() instanceof NativeAdView) {
                ((NativeAdView) entry.getKey()).dump(printer, prefix + "  ");
            } else {
                printer.println(prefix + "  " + entry.getKey().toString());
            }
        }
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("accessCounter:").append(accessCounter).append(", ");
        sb.append("destroyCounter:").append(destroyCounter);
        return sb.toString();
    }

    class VisibilityCheckTask implements Runnable {

        private final ArrayList<View> invisibleViews = new ArrayList<>();
        private final ArrayList<View> visibleViews = new ArrayList<>();
        private VisibilityTracker tracker = VisibilityTracker.this;

        @Override
        public void run() {
            // Runs on whichever thread the subclass uses to post or schedule this task.
            for (final Map.Entry<View, TrackedViewEntry> entry : tracker.trackedViews.entrySet()) {
                final View view = entry.getKey();
                if (entry.getValue().checkVisibility(view)) {
                    visibleViews.add(view);
                } else {
                    invisibleViews.add(view);
                }
            }
            if (tracker.listener != null) {
                // Both lists are reused buffers and are emptied right after the call, so a
                // listener must copy them to keep them.
                tracker.listener.onVisibilityChanged(visibleViews, invisibleViews);
            }
            visibleViews.clear();
            invisibleViews.clear();
        }

    }

    public interface Listener {

        void onVisibilityChanged(List<View> visibleViews,
                                 List<View> invisibleViews);

    }

    static final class TrackedViewEntry {

        private final VisibilityChecker checker;
        private final VisibilityOptions options;
        /**
         * Value of accessCounter when the view was last added; pruning compares it against the
         * 50-add window.
         */
        private final long sequence;

        private TrackedViewEntry(final long sequence, final VisibilityChecker checker,
                                 final VisibilityOptions options) {
            this.sequence = sequence;
            this.options = options;
            this.checker = checker;
        }

        final boolean checkVisibility(final View view) {
            return checker.isVisible(view, options);
        }

    }

}
