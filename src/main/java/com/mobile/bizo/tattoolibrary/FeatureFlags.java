/*
 * Runs a weekly promotion notification for non-pro users. Promotion runs are queued as one-time
 * WorkManager jobs for PromotionWorker under one unique name, so only one run is pending at a
 * time. scheduleWeeklyPromotion records the current time as the last promotion update before
 * queuing a job a week out, and isPromotionDue measures the elapsed time against that stamp.
 * Eligibility combines the pro check with an app-level flag. A separate stored on/off preference
 * is read and written through "notifications_prefs". showPromotionNotification builds the
 * notification itself and posts it under a fixed ID.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.mobile.bizo.common.Log;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Schedules and shows the promotion notification.
 */
public class FeatureFlags {
  /**
   * The one-week interval serves both as the isPromotionDue threshold and as the delay of the
   * weekly job.
   */
  public final static long ONE_WEEK_MS = DateUtils.WEEK_IN_MILLIS;
  public final static int PROMO_ATTEMPTS = 4;

  public final static String PREFS_NAME = "notifications_prefs";
  public final static String ENABLED_KEY = "enabled_";
  public final static int PROMOTION_REQUEST_CODE = 123422;
  public final static int PROMOTION_NOTIFICATION_ID = 11;
  private static final String CHANNEL_ID = "Tattoos";

  /**
   * Queues one PromotionWorker run under the unique name "PromotionWorker" with REPLACE, so a new
   * call replaces any pending run instead of adding a second. The manual flag travels as the input
   * "disableNotification", and the delay has a floor of 1000 ms (0 becomes 1000). Returns false
   * when WorkManager throws IllegalStateException, for example when it has not been initialized.
   */
  protected static boolean dispatchPromotionJob(Context context, long delayMs, boolean manual) {
    Data.Builder builder = new Data.Builder()
        .putBoolean("disableNotification", manual);
    Data data = builder.build();
    OneTimeWorkRequest promoRequest = new OneTimeWorkRequest
        .Builder(PromotionWorker.class)
        .setInputData(data)
        .addTag("PromotionWorker")
        .setInitialDelay(Math.max(1000, delayMs), TimeUnit.MILLISECONDS)
        .build();
    try {
      WorkManager.getInstance(context).enqueueUniqueWork("PromotionWorker", ExistingWorkPolicy.REPLACE, Collections.singletonList(promoRequest));
      return true;
    } catch (IllegalStateException e) {
      Log.e("PromotionManager", "dispatchJob failed", e);
      return false;
    }
  }

  private static void cancelPromotionJob(Context context, long delayMs) {

  }

  private static Intent createPromotionIntent(Context context, boolean disableNotification) {
    Intent promotionIntent = new Intent(context, PromotionService.class);
    promotionIntent.putExtra("disableNotification", disableNotification);
    return promotionIntent;
  }

  private static PendingIntent createPendingIntent(Context context) {
    // A fixed request code plus FLAG_UPDATE_CURRENT makes repeated calls return the same
    // PendingIntent with refreshed extras. FLAG_IMMUTABLE is required for PendingIntents on
    // Android 12 and later.
    return PendingIntent.getService(
        context,
        PROMOTION_REQUEST_CODE,
        createPromotionIntent(context, false),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static boolean isPromotionEnabled(Context context) {
    SharedPreferences prefs = getPrefs(context);
    // Defaults to enabled when the preference was never written.
    return prefs.getBoolean(ENABLED_KEY, true);
  }

  public static boolean shouldShowPromotion(Context context) {
    // True only when the app is not the pro version and the app-level flag is on. The stored
    // preference read by isPromotionEnabled is not consulted here.
    boolean promoEnabledFlag = ((TattooLibraryApp) context.getApplicationContext()).isPromotionEnabled();
    return !Consts.isProVersion(context) && promoEnabledFlag;
  }

  public static boolean isPromotionDue(Context context) {
    // Time elapsed since the last recorded update; the promotion is due once this reaches a full
    // week.
    long nextCheck = System.currentTimeMillis() - UsageManager.getLastPromotionUpdateTime(context);
    return nextCheck >= ONE_WEEK_MS;
  }

  public static void scheduleWeeklyPromotion(Context context) {
    // Stamping the time first keeps isPromotionDue false for the same week that the job waits.
    UsageManager.setLastPromotionUpdateTime(context, System.currentTimeMillis());
    dispatchPromotionJob(context, ONE_WEEK_MS, false);
  }

  public static void setPromotionEnabled(Context context, boolean enabled) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // commit writes synchronously, so the value is persisted when this returns.
    prefs.edit().putBoolean(ENABLED_KEY, enabled).commit();
  }

  public static void showPromotionNotification(Context context) {
    Intent notificationIntent = ((TattooLibraryApp) context.getApplicationContext()).getMainActivityIntent();
    // Marking the main activity intent as MAIN/LAUNCHER makes a tap open the app as its launcher
    // icon would.
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    PendingIntent i = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Below Lollipop the full app icon is the small icon and no large icon is set. From Lollipop
    // on, the silhouette icon is the small icon and the app icon is the large icon.
    boolean lowVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
    builder.setSmallIcon(lowVersion ? AppResources.Drawables.icon : AppResources.Drawables.notification_silhouette_icon);
    builder.setContentTitle(context.getString(AppResources.StringRes.app_name));
    builder.setContentText(context.getString(AppResources.StringRes.promotion_notification_text));
    builder.setContentIntent(i);
    builder.setAutoCancel(true);
    builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
    if(!lowVersion) {
      builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.icon));
    }

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels are required from Android O. Re-creating an existing channel ID does not add
    // another, so doing this on every post still leaves one "Tattoos" channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
      builder.setChannelId(CHANNEL_ID);
      notificationManager.createNotificationChannel(channel);
    }
    Notification n = builder.build();
    // The fixed ID makes a new promotion replace any one still showing.
    notificationManager.notify(PROMOTION_NOTIFICATION_ID, n);
  }

  public static void clearPromotion(Context context) {

  }

  public static void schedulePromotionJob(Context context, boolean manual) {
    // Queues a run after the 1000 ms minimum delay; manual is passed on as "disableNotification".
    dispatchPromotionJob(context, 1000, manual);
  }
}
