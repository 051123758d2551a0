package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Weekly promotion run queued by {@link FeatureFlags}: renews the promotion tattoos, shows the
 * notification unless the "disableNotification" input is set, and queues the next week's run.
 */
public class PromotionWorker extends Worker {

  public PromotionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    boolean disableNotification = getInputData().getBoolean("disableNotification", false);
    runPromotion(context, disableNotification);
    // Success is reported whatever the run did, so WorkManager never retries it.
    return Result.success();
  }

  /**
   * Both the worker and PromotionService call this, so the two paths behave alike.
   */
  static void runPromotion(Context context, boolean disableNotification) {
    if (FeatureFlags.shouldShowPromotion(context)) {
      UsageManager.setPromotionTattoosUpdateNeeded(context, true);
      if (!disableNotification && FeatureFlags.isPromotionEnabled(context)) {
        FeatureFlags.showPromotionNotification(context);
      }
    }
    // Runs even when no promotion is due, which keeps the weekly chain going.
    FeatureFlags.scheduleWeeklyPromotion(context);
  }
}
