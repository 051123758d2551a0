/*
 * Holds one pending impression check: the interface being tracked, the checker that decides
 * visibility, the options, and when checking began.
 */
package com.privito.sdk.mediation;

import android.os.SystemClock;
import android.support.annotation.NonNull;

class ImpressionCheck {
    final ImpressionTracker.ImpressionInterface impressionInterface;
    final VisibilityChecker visibilityChecker;
    final ImpressionOptions options;
    long startTime;

    ImpressionCheck(@NonNull ImpressionTracker.ImpressionInterface impressionInterface,
            @NonNull VisibilityChecker visibilityChecker,
            @NonNull ImpressionOptions options) {
        this.impressionInterface = impressionInterface;
        this.visibilityChecker = visibilityChecker;
        this.options = options;
        // Uptime is used, so time spent in deep sleep does not count towards the checking time.
        this.startTime = SystemClock.uptimeMillis();
    }

    boolean hasCheckingTimeElapsed() {
        // With startTime 1000 and checkingTime 500, this returns false at 1499 and true from 1500
        // on.
        return SystemClock.uptimeMillis() - startTime >= options.checkingTime;
    }
}
