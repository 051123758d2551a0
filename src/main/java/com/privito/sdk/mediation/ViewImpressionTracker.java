package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.nativead.NativeAdView;

/**
 * Records an impression once a view stays visible for options.checkingTime ms. Visibility comes
 * from a ViewVisibilityTracker, and elapsed time is polled every 250 ms on the main looper.
 */
public class ViewImpressionTracker implements ViewVisibilityTracker.Listener {

    private final ViewVisibilityTracker visibilityTracker;
    private final Handler handler;
    // view this impression check is working with
    private View pollingView;
    // impression recording start time; not 0 value indicates started recording
    private long startTimeMillis;
    // runnable for posting to the handler to record impression
    private final Runnable impressionCheck;

    private ViewImpressionTracker(final Listener listener,
                                  final ImpressionOptions options,
                                  final ViewVisibilityTracker tracker,
                                  final Handler handler) {
        this.visibilityTracker = tracker;
        this.handler = handler;
        final ViewImpressionTracker impressionTracker = this;
        impressionCheck = new Runnable() {
            @Override
            public final void run() {
                // Once the weakly held view is gone, this tracker destroys itself.
                final View tracked = tracker.getView();
                if (tracked == null) {
                    impressionTracker.destroy();
                } else {
                    final long uptimeMillis = SystemClock.uptimeMillis();
                    // Uses uptime. If timing started at 10000 with checkingTime 1000, the
                    // impression fires at the first poll at or after 11000, up to 250 ms late.
                    if (uptimeMillis - impressionTracker.startTimeMillis >= options.checkingTime) {
                        // Resets before notifying. A later visible report then starts a fresh
                        // timer, so a view that keeps being reported visible can record another
                        // impression.
                        impressionTracker.reset();
                        listener.recordImpression(tracked);
                    } else {
                        handler.postDelayed(impressionTracker.impressionCheck, 250);
                    }
                }
            }
        };
        // Visibility results reach this tracker only from here on; checks before this point find
        // no listener and report nothing.
        tracker.setListener(this);
    }

    /**
     * Cancels the pending poll and clears timing state. A startTimeMillis of 0 means no timing is
     * in progress.
     */
    private void reset() {
        handler.removeCallbacks(impressionCheck);
        pollingView = null;
        startTimeMillis = 0;
    }

    /**
     * Creates {@link ViewImpressionTracker} for the given <code>view</code>.
     *
     * @param view              view to check for impression.
     * @param listener          impression listener.
     * @param impressionOptions set of options, like checking time, minimum visible percent, etc.
     * @param visibilityChecker visibility checker to use.
     * @return new {@link ViewImpressionTracker} or null if it could not be created.
     */
    public static ViewImpressionTracker from(final View view,
                                             final ViewImpressionTracker.Listener listener,
                                             final ImpressionOptions impressionOptions,
                                             final VisibilityChecker visibilityChecker) {
        // Null when no live view tree observer is found for the view.
        ViewImpressionTracker result = null;
        final ViewVisibilityTracker tracker = ViewVisibilityTracker.from(view, impressionOptions, visibilityChecker);
        if (tracker != null) {
            result = new ViewImpressionTracker(listener, impressionOptions, tracker, new Handler(Looper.getMainLooper()));
        }
        return result;
    }

    /**
     * Destroys this tracker: destroys its visibility tracker and removes the handler posts.
     */
    public void destroy() {
        visibilityTracker.destroy();
        reset();
    }

    /**
     * @param printer the printer
     * @param prefix  prefix of each printed line.
     */
    public void dump(final Printer printer, final String prefix) {
        printer.println(prefix + "ViewImpressionTracker(" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        printer.println(prefix + "  pollingView:");
        if (pollingView instanceof NativeAdView) {
            ((NativeAdView) pollingView).dump(printer, prefix + "    ");
        } else {
            printer.println(prefix + "    " + pollingView);
        }
        visibilityTracker.dump(printer, prefix + "  ");
    }

    @Override
    public void onViewInvisible(final View view) {
        // Any invisible report throws away elapsed time, so the view must stay visible for the
        // whole checkingTime.
        reset();
    }

    @Override
    public void onViewVisible(final View view) {
        // Repeated visible reports for the same view do not restart the timer; time counts from
        // the first report.
        if (!view.equals(pollingView)) {
            pollingView = view;
            startTimeMillis = SystemClock.uptimeMillis();
            handler.postDelayed(impressionCheck, 250);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("startTimeMillis:").append(startTimeMillis == 0 ? "empty" : DateUtils.formatElapsedTime(startTimeMillis));
        return sb.toString();
    }

    public interface Listener {

        /**
         * Invoked when the given <b>view</b> has impression, i.e. visible for at least N milliseconds specified in {@link ImpressionOptions}.
         */
        void recordImpression(View view);

    }

}
