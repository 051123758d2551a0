package com.mobile.bizo.tattoolibrary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the alarm that {@link RateNotificationManager} sets: while the rating reminder is on in
 * the settings, shows the rate reminder when it is due, counts it and sets the alarm for the next one.
 */
public class RateNotificationService extends Service {

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The settings' rating reminder switch stops the reminder and its alarm, as at the start.
    if (RateNotificationManager.shouldShowRate(this)) {
      if (RateNotificationManager.shouldShowNotification(this)) {
        RateNotificationManager.showRateNotification(this);
        // Counted only when the reminder was actually shown.
        RateNotificationManager.incrementShowedCount(this);
      }
      // Set even when nothing was due yet, so the alarm keeps checking until a reminder is due or
      // the switch turns it off.
      RateNotificationManager.scheduleNotification(this);
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
