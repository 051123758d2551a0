/*
 * Schedules rate-the-app notifications at fixed offsets from the first recorded run. The offsets
 * come from the app's getRateNotificationTimes, and a stored count of shown notifications selects
 * the next offset, so the next time is firstRun + offsets[count]. scheduleNotification sets an RTC
 * alarm that starts RateNotificationService at that time. shouldShowNotification decides whether
 * one is due, and showRateNotification posts one that reports taps to
 * RateNotificationClickReceiver. The count changes only in incrementShowedCount, so the schedule
 * moves to the next offset only after that call. recordFirstRunIfNeeded must have stored a start
 * time for the offsets to be measured from the real first run.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.AlarmManager;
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

import com.mobile.bizo.common.Log;
import com.mobile.bizo.rating.RateActivity;

public class RateNotificationManager {

  public final static long ONE_DAY_MS = DateUtils.DAY_IN_MILLIS;

  public final static String PREFS_NAME = "rate_notifications_prefs";
  public final static String SHOWED_COUNT_KEY = "notificationsShowedCount";
  public final static String FIRST_RUN_TIME_KEY = "firstRunTimeKey";
  public final static int RATE_PENDING_REQUEST_CODE = 142197;
  public final static int RATE_NOTIFICATION_ID = 21;
  private static final String CHANNEL_ID = "Rate";

  private static Intent createServiceIntent(Context context) {
    return new Intent(context, RateNotificationService.class);
  }

  public static long getFirstRunTime(Context context) {
    SharedPreferences prefs = getPrefs(context);
    // -1 means no first run has been stored yet; recordFirstRunIfNeeded checks for it.
    return prefs.getLong(FIRST_RUN_TIME_KEY, -1);
  }

  /**
   * The current time cancels out: now - (now - firstRun - offset) = firstRun + offset. Example:
   * first run at T with offsets {1 day, 3 days} and count 1 gives T + 3 days. Returns null when
   * there are no offsets or all have been used. If the first run is still -1, the result is offset
   * - 1 ms after the epoch, already in the past.
   */
  private static Long computeNextShowTime(Context context) {
    long elapsedSinceFirstRun = System.currentTimeMillis() - getFirstRunTime(context);

    TattooLibraryApp app = ((TattooLibraryApp) context.getApplicationContext());
    long[] timePeriods = app.getRateNotificationTimes();
    int showedCount = getShowedCount(context);
    boolean nextTimeExist = timePeriods != null && showedCount < timePeriods.length;
    if (nextTimeExist) {
      int index = showedCount;
      long diff = elapsedSinceFirstRun - timePeriods[index];
      return System.currentTimeMillis() - diff;
    } else {
      return null;
    }
  }

  public static int getShowedCount(Context context) {
    SharedPreferences prefs = getPrefs(context);
    return prefs.getInt(SHOWED_COUNT_KEY, 0);
  }

  private static PendingIntent createServicePendingIntent(Context context) {
    return PendingIntent.getService(
        context,
        RATE_PENDING_REQUEST_CODE,
        createServiceIntent(context),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Read-increment-commit advances the schedule to the next offset.
   */
  public static void incrementShowedCount(Context context) {
    SharedPreferences preferences = getPrefs(context);
    int showedCount = getShowedCount(context);
    showedCount = showedCount + 1;
    preferences.edit().putInt(SHOWED_COUNT_KEY, showedCount).commit();
  }

  public static void recordFirstRunIfNeeded(Context context) {
    SharedPreferences prefs = getPrefs(context);
    long firstRunTime = getFirstRunTime(context);
    // Only the first call stores a time; later calls keep it, so every offset stays measured from
    // the same start.
    if (firstRunTime < 0) {
      prefs.edit().putLong(FIRST_RUN_TIME_KEY, System.currentTimeMillis()).commit();
    }
  }

  public static boolean shouldShowRate(Context context) {
    return SettingsFragment.isRateEnabled(context);
  }

  public static boolean shouldShowNotification(Context context) {
    Long nextShowTime = computeNextShowTime(context);
    // Requires an offset still left, its time reached, and the rating screen's hide flag unset.
    return nextShowTime != null
        && System.currentTimeMillis() >= nextShowTime
        && !RateActivity.isHideFlagSet(context);
  }

  public static void scheduleNotification(Context context) {
    Long nextShowTime = computeNextShowTime(context);
    if (nextShowTime != null) {
      // A past due time becomes an alarm 5 seconds from now; a due time of one hour ago yields now
      // + 5000 ms.
      long nextTimeSafe = System.currentTimeMillis() + 5000; // at least 5 seconds from now
      long alarmTime = Math.max(nextTimeSafe, nextShowTime);
      setUpdateAlarm(context, alarmTime);
    }
  }

  /**
   * The PendingIntent always carries the same request code and service intent, so cancel removes
   * the previous alarm and at most one stays pending. RTC follows wall-clock time without waking
   * the device. A RuntimeException is only logged, after cancel may already have removed the old
   * alarm.
   */
  private static void setUpdateAlarm(Context context, long alarmTime) {
    PendingIntent pi = createServicePendingIntent(context);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    try {
      am.cancel(pi);
      am.set(AlarmManager.RTC, alarmTime, pi);
    } catch (RuntimeException e) {
      Log.e("RateNotificationManager", "setUpdateAlarm exception", e);
    }
  }

  public static void showRateNotification(Context context) {
    Intent runIntent = new Intent(context, RateNotificationClickReceiver.class);
    // A tap is delivered as a broadcast to RateNotificationClickReceiver rather than opening an
    // activity directly.
    PendingIntent i = PendingIntent.getBroadcast(context, 0, runIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    boolean lowVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
    builder.setSmallIcon(lowVersion ? AppResources.Drawables.icon : AppResources.Drawables.notification_silhouette_icon);
    builder.setContentTitle(context.getString(AppResources.StringRes.app_name));
    builder.setContentText(context.getString(AppResources.StringRes.rate_message));
    builder.setContentIntent(i);
    builder.setAutoCancel(true);
    builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
    if(!lowVersion) {
      builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.icon));
    }

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
      builder.setChannelId(CHANNEL_ID);
      notificationManager.createNotificationChannel(channel);
    }

    Notification n = builder.build();
    // The fixed ID 21 replaces any rate notification still showing; the channel is named "Rate"
    // after its ID.
    notificationManager.notify(RATE_NOTIFICATION_ID, n);

  }

  /**
   * Starts the same service the alarm targets, right away rather than at a scheduled time.
   */
  public static void startNotificationService(Context context) {
    Intent serviceIntent = createServiceIntent(context);
    context.startService(serviceIntent);
  }
}
