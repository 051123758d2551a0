package com.privito.sdk.mediation;

import android.util.Printer;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps at most one impression tracker per view in a HashMap. Views are held strongly until clear
 * is called.
 */
public class ViewImpressionTrackerManager {

    private Map<View, ViewImpressionTracker> trackers = new HashMap<>();

    /**
     * Adds view to look for an impression.
     *
     * @param view              the view to check for an impression.
     * @param listener          the listener for result.
     * @param impressionOptions impression options.
     * @param visibilityChecker visibility checker.
     * @return true, if tracker was added; false otherwise.
     */
    public boolean add(final View view,
                       final ViewImpressionTracker.Listener listener,
                       final ImpressionOptions impressionOptions,
                       final VisibilityChecker visibilityChecker) {
        // The old tracker is destroyed first, so its polls and listener stop before a new tracker
        // is created for the same view.
        final ViewImpressionTracker oldTracker = trackers.get(view);
        if (oldTracker != null) {
            oldTracker.destroy();
        }
        final ViewImpressionTracker impressionTracker = ViewImpressionTracker.from(view, listener, impressionOptions, visibilityChecker);
        if (impressionTracker == null) {
            return false;
        } else {
            trackers.put(view, impressionTracker);
            return true;
        }
    }

    /**
     * Destroys and removes all trackers.
     */
    public void clear() {
        // Destroys each tracker before emptying the map, so no handler posts or pre-draw listeners
        // outlive it.
        for (final ViewImpressionTracker tracker : trackers.values()) {
            tracker.destroy();
        }
        trackers.clear();
    }

    /**
     * @param printer the printer
     * @param prefix  prefix of each printed line.
     */
    public void dump(final Printer printer, final String prefix) {
        for (final ViewImpressionTracker tracker : trackers.values()) {
            tracker.dump(printer, prefix + "  ");
        }
    }

}
