/*
 * Tracks views for visibility by listening to pre-draw events of the view tree that holds them,
 * and runs one shared check on the main-thread handler 100 ms after a request. trackView registers
 * this object as a pre-draw listener on the topmost view's observer and schedules a check. Each
 * later onPreDraw schedules one as well. The visibilityScheduled flag keeps at most one check
 * pending at a time. PreDrawCheckTask clears that flag and then runs the inherited pass over
 * trackedViews, which reports to the listener. destroy detaches the listener from the remembered
 * observer before the tracked map is cleared.
 */
package com.privito.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.util.Printer;
import android.view.View;
import android.view.ViewTreeObserver;

import com.privito.sdk.nativead.NativeAdView;
import com.privito.sdk.utils.LoadingView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class PreDrawVisibilityTracker extends VisibilityTracker implements ViewTreeObserver.OnPreDrawListener {

    private final Handler handler;
    private final PreDrawCheckTask checkTask;

    // Stays true from the post until the check task starts, so many pre-draw frames in a row cause
    // only one pending check.
    private boolean visibilityScheduled;
    private WeakReference<ViewTreeObserver> observerRef;
    // Only counted and printed by toString; it does not affect tracking.
    private int preDrawCounter;


    PreDrawVisibilityTracker() {
        // The main-looper handler runs checks on the UI thread, where view geometry is read. The
        // weak map lets collected views drop out without explicit removal.
        this(new WeakHashMap<View, TrackedViewEntry>(10), new Handler(Looper.getMainLooper()));
    }

    private PreDrawVisibilityTracker(final Map<View, VisibilityTracker.TrackedViewEntry> trackedViews,
                                     final Handler handler) {
        super(trackedViews);
        this.handler = handler;
        checkTask = new PreDrawCheckTask();
    }

    private void scheduleVisibilityCheck() {
        if (!visibilityScheduled) {
            visibilityScheduled = true;
            handler.postDelayed(checkTask, 100);
        }
    }

    @Override
    protected final void trackView(final View view) {
        // With no topmost view nothing is registered or scheduled, though addView has already put
        // the view in the map.
        final View loadingView = LoadingView.getTopmostView(view);
        if (loadingView != null) {
            final ViewTreeObserver viewTreeObserver = loadingView.getViewTreeObserver();
            final ViewTreeObserver observer = observerRef == null ? null : observerRef.get();
            // A check is still scheduled when the new observer is dead but an earlier observer is
            // still held.
            if (viewTreeObserver.isAlive() || observer != null) {
                // Registers only when the observer is alive and differs from the remembered one, so
                // tracking more views in the same tree does not add this listener twice.
                if (viewTreeObserver.isAlive() && !viewTreeObserver.equals(observer)) {
                    viewTreeObserver.addOnPreDrawListener(this);
                    observerRef = new WeakReference<>(viewTreeObserver);
                }
                scheduleVisibilityCheck();
            }
        }
    }

    @Override
    public void clear() {
        // Reset so that the next trackView or onPreDraw can post a fresh check.
        visibilityScheduled = false;
        handler.removeMessages(0);
        super.clear();
    }

    @Override
    public void destroy() {
        if (observerRef != null) {
            final ViewTreeObserver observer = observerRef.get();
            if (observer != null && observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            observerRef.clear();
        }
        super.destroy();
    }

    @Override
    public void dump(final Printer printer, final String prefix) {
        printer.println(prefix + "PreDrawVisibilityTracker (" + toString() + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        for (Map.Entry<View, TrackedViewEntry> entry : trackedViews.entrySet()) {
            if (entry.getKey() instanceof NativeAdView) {
                ((NativeAdView) entry.getKey()).dump(printer, prefix + "  ");
            } else {
                printer.println(prefix + "  " + entry.getKey().toString());
            }
        }
    }

    @Override
    public boolean onPreDraw() {
        // Only feeds the debug counter printed by toString.
        ++preDrawCounter;
        scheduleVisibilityCheck();
        // Returning true lets the frame draw; this listener only schedules work.
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append("preDrawCounter:").append(preDrawCounter).append(", ");
        sb.append("visibilityScheduled:").append(visibilityScheduled);
        return sb.toString();
    }

    final class PreDrawCheckTask extends VisibilityCheckTask {

        private PreDrawVisibilityTracker tracker2;

        private PreDrawCheckTask() {
            tracker2 = PreDrawVisibilityTracker.this;
        }

        @Override
        public final void run() {
            // Cleared before the pass so that a pre-draw arriving during or after the pass can
            // schedule the next check.
            tracker2.visibilityScheduled = false;
            super.run();
        }

    }

}
