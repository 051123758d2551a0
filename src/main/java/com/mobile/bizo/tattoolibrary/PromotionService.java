package com.mobile.bizo.tattoolibrary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service form of {@link PromotionWorker} (FeatureFlags' alarm PendingIntent): same run, reading
 * the "disableNotification" extra.
 */
public class PromotionService extends Service {

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent counts as no extra, so the notification is shown.
    boolean disableNotification = intent != null && intent.getBooleanExtra("disableNotification", false);
    PromotionWorker.runPromotion(getApplicationContext(), disableNotification);
    // Stops only if no later start is pending; START_NOT_STICKY keeps the system from recreating
    // it after a kill.
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
