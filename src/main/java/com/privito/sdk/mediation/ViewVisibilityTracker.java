package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.util.Printer;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.utils.LoadingView;

import java.lang.ref.WeakReference;

/**
 * Tracks one view, held weakly along with its observer. After a pre-draw pass, a check runs at
 * most once per THROTTLE_MILLIS and reports visible or invisible to the listener.
 */
@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class ViewVisibilityTracker implements ViewTreeObserver.OnPreDrawListener {

    // Delay in ms between a pre-draw and the check it triggers. Further pre-draws inside this
    // window merge into the same check.
    public static final int THROTTLE_MILLIS = 100;

    private final Handler handler;
    private final Runnable visibilityCheck;
    private final WeakReference<ViewTreeObserver> observerRef;
    private final WeakReference<View> viewRef;
    private Listener listener;
    private boolean pollScheduled;

    private ViewVisibilityTracker(final View view,
                                  final VisibilityChecker checker,
                                  final VisibilityOptions options,
                                  final ViewTreeObserver observer) {
        this(view, checker, options, observer, new Handler(Looper.getMainLooper()));
    }

    private ViewVisibilityTracker(final View view,
                                  final VisibilityChecker checker,
                                  final VisibilityOptions options,
                                  final ViewTreeObserver observer,
                                  final Handler handler) {
        this.handler = handler;
        this.observerRef = new WeakReference<>(observer);
        this.viewRef = new WeakReference<>(view);
        this.visibilityCheck = new Runnable() {
            final ViewVisibilityTracker tracker = ViewVisibilityTracker.this;

            @Override
            public final void run() {
                // Cleared first, so a pre-draw during the listener callback can schedule the next
                // check.
                tracker.pollScheduled = false;
                final View tracked = tracker.viewRef.get();
                if (tracked != null) {
                    // With no listener set, the result is dropped.
                    if (tracker.listener != null) {
                        if (checker.isVisible(tracked, options)) {
                            tracker.listener.onViewVisible(tracked);
                        } else {
                            tracker.listener.onViewInvisible(tracked);
                        }
                    }
                } else {
                    // The view was collected, so the tracker removes its listener and pending
                    // post.
                    tracker.destroy();
                }
            }
        };
        // Registers and schedules a first check right away, so a view that is already laid out is
        // reported without waiting for a draw.
        observer.addOnPreDrawListener(this);
        scheduleCheck();
    }

    private void scheduleCheck() {
        if (!pollScheduled) {
            pollScheduled = true;
            handler.postDelayed(visibilityCheck, THROTTLE_MILLIS);
        }
    }

    /**
     * Creates {@link ViewVisibilityTracker} to poll given <code>view</code> visibility.
     *
     * @param view              view to check for visibility.
     * @param options           visibility options, like minimum visible percent.
     * @param visibilityChecker visibility checker to use.
     * @return new {@link ViewVisibilityTracker} object or null if no live view tree observer could be found for the view.
     */
    public static ViewVisibilityTracker from(final View view,
                                             final VisibilityOptions options,
                                             final VisibilityChecker visibilityChecker) {
        ViewVisibilityTracker result = null;
        // The observer comes from the topmost view and must be alive, since adding a listener to a
        // dead observer throws IllegalStateException.
        final View loadingView = LoadingView.getTopmostView(view);
        if (loadingView != null) {
            final ViewTreeObserver viewTreeObserver = loadingView.getViewTreeObserver();
            if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                result = new ViewVisibilityTracker(view, visibilityChecker, options, viewTreeObserver);
            }
        }
        return result;
    }

    /**
     * Cancels a scheduled poll and removes the pre-draw listener.
     */
    public void stop() {
        handler.removeCallbacks(visibilityCheck);
        pollScheduled = false;
        final ViewTreeObserver observer = observerRef.get();
        // A dead observer would throw on removal, so liveness is checked first.
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
    }

    /**
     * Resumes a previously stopped (with {@link #stop()}) polling.
     */
    public void resume() {
        // Does nothing once destroy has cleared the observer reference or the observer has died,
        // so a destroyed tracker stays stopped.
        final ViewTreeObserver observer = observerRef.get();
        if (observer != null && observer.isAlive()) {
            observer.addOnPreDrawListener(this);
            scheduleCheck();
        }
    }

    /**
     * Destroys this tracker, stops polling, clears weak references and removes the handler posts.
     */
    public void destroy() {
        stop();
        // Stops first, then clears both references, so getView returns null and resume becomes a
        // no-op.
        observerRef.clear();
        viewRef.clear();
    }

    /**
     * @param printer the printer
     * @param prefix  prefix of each printed line.
     */
    public void dump(final Printer printer, final String prefix) {
        printer.println(prefix + "ViewVisibilityTracker(scheduled:" + pollScheduled + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        printer.println(prefix + "  trackedView:");
        final Object tracked = viewRef.get();
        if (tracked instanceof NativeAdView) {
            ((NativeAdView) tracked).dump(printer, prefix + "    ");
        } else {
            printer.println(prefix + "    " + tracked);
        }
    }

    public View getView() {
        return viewRef.get();
    }

    @Override
    public boolean onPreDraw() {
        scheduleCheck();
        // Returning true lets the draw go ahead.
        return true;
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        /**
         * Invoked when the given <b>view</b> is visible enough according to the {@link VisibilityChecker} and {@link VisibilityOptions}.
         */
        void onViewVisible(View view);

        /**
         * Invoked when the given <b>view</b> is not visible enough according to the {@link VisibilityChecker} and {@link VisibilityOptions}.
         */
        void onViewInvisible(View view);

    }

}
