/*
 * Polls tracked views on one background executor thread instead of on pre-draw events. The first
 * trackView starts a fixed-delay task every 100 ms with no initial delay. The task runs the
 * inherited check and cancels the schedule once trackedViews is empty, so a later trackView starts
 * it again. isScheduled guards both starting and cancelling with compare-and-set. The listener is
 * therefore called on the executor thread.
 */
package com.privito.sdk.mediation;

import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class ScheduledVisibilityTracker extends VisibilityTracker {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private final AtomicBoolean isScheduled = new AtomicBoolean(false);
    private final Runnable checkTask = new ScheduledCheckTask();

    private ScheduledFuture<?> scheduledFuture;

    private void cancelScheduledCheck() {
        if (isScheduled.get()) {
            // Only the caller that flips true to false cancels, so concurrent cancels do not both
            // act.
            if (isScheduled.compareAndSet(true, false) && scheduledFuture != null) {
                scheduledFuture.cancel(true);
            }
        }
    }

    @Override
    protected final void trackView(final View view) {
        if (!isScheduled.get()) {
            // compareAndSet lets only one of two callers that both saw false start the task.
            if (isScheduled.compareAndSet(false, true)) {
                scheduledFuture = executor.scheduleWithFixedDelay(checkTask, 0, 100, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void destroy() {
        cancelScheduledCheck();
        super.destroy();
        // Shut down last; after this the executor rejects new schedules, so the tracker cannot be
        // reused.
        executor.shutdown();
    }

    final class ScheduledCheckTask extends VisibilityCheckTask {

        private ScheduledVisibilityTracker owner;

        private ScheduledCheckTask() {
            owner = ScheduledVisibilityTracker.this;
        }

        @Override
        public final void run() {
            super.run();
            // Stops polling once the map is empty.
            if (owner.trackedViews.isEmpty()) {
                owner.cancelScheduledCheck();
            }
        }

    }

}
