/*
 * Ties downloaded promotion entries to a one-time local notification. The ContentHelper base
 * downloads config through PromotionDownloadingService. The listener installed here starts
 * TrueTime when entries arrive. After they are persisted, it records a network-or-device time
 * stamp and sets an alarm for five minutes after the promotion start. loadPromotion turns the
 * stored entries into the first valid PromotionData. When the alarm fires,
 * PromotionNotificationPublisher checks the "shown" flag and the saved time kept here, then calls
 * showNotification and setNotificationShown. The helper is Parcelable and is rebuilt through the
 * base parcel constructor.
 */
package com.mobile.bizo.promotion;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;

import com.instacart.library.truetime.TrueTime;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentDataListener;
import com.mobile.bizo.content.ContentHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionContentHelper extends ContentHelper implements Parcelable {

	private static final long FORMAT_VERSION = 1L;
	/**
	 * Key holding the milliseconds written by saveTrueTime and read by getLastTrueTime.
	 */
	protected static final String TRUE_TIME_KEY = "LTT";
	/**
	 * Combined with the promotion's raw start string, so each distinct start value gets its own
	 * "shown" flag.
	 */
	protected static final String NOTIFICATION_SHOWED_PREFIX = "notificationShowed_";
	private static final String CHANNEL_ID = "Promotion";

	public static final Creator<PromotionContentHelper> CREATOR = new Creator<PromotionContentHelper>() {
		@Override
		public PromotionContentHelper createFromParcel(Parcel source) {
			return new PromotionContentHelper(source);
		}

		@Override
		public PromotionContentHelper[] newArray(int size) {
			return new PromotionContentHelper[size];
		}
	};
	
	/**
	 * Entry keys read by loadPromotion. Keys that begin with "title" or "text" and carry a suffix
	 * hold translations for that suffix.
	 */
	public static final String KEY_START = "start", KEY_END = "end", KEY_TIMEZONE = "timezone", KEY_SKU = "sku", KEY_TITLE = "title", KEY_TEXT = "text", KEY_HASH = "hash";

	public PromotionContentHelper(int contentId) {
		super(contentId, new PromotionManagerFactory());

		// Installs the built-in listener with no caller listener. A later setListener call
		// replaces it with a wrapper around the new listener.
		setListener(null);
	}

	public PromotionContentHelper(Parcel parcel) {
		super(parcel);
		
		// The listener is not restored from the parcel, so it is installed again here.
		setListener(null);
	}

	private SharedPreferences getPreferences(Context context) {
		// The file name depends on the inherited contentId, so helpers with different contentId keep separate
		// "shown" flags and time stamps.
		return context.getSharedPreferences("contentPreferences_" + contentId, Context.MODE_PRIVATE);
	}
	
	@Override
	public Long getInactivityLimit() {
		// Returning null leaves the base class with no inactivity limit for this content.
		return null;
	}
	
	@Override
	protected Class<? extends ListenableWorker> getWorkerClass() {
		return PromotionDownloadingService.class;
	}
	
	@Override
	protected String getWorkName() {
		return "PromotionContentHelper";
	}

	/**
	 * Returns the entries whose key starts with prefix, with the prefix removed. Example: prefix
	 * "title" over {"title":"Sale","titlefr":"Solde","text":"x"} gives {"":"Sale","fr":"Solde"},
	 * so the bare key itself lands under the empty suffix.
	 */
	private Map<String, String> extractPrefixed(String prefix, Map<String, String> map) {

		HashMap<String, String> result = new HashMap<>();

		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				result.put(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}

		return result;
	}

	@Override
	public void setListener(final ContentDataListener listener) {
		// Every callback runs the caller's listener first. For onEntriesPersisted and onDownloadingFailed the built-in behaviour
		// still runs afterwards. For onEntriesObtained a non-null listener's result replaces the built-in one.
		super.setListener(new PromotionContentDataListener() {

			@Override
			public void onEntriesPersisted(Context context, ConfigDataManager configDataManager, List<Map<String, String>> configData) {
				if(listener != null) {
					listener.onEntriesPersisted(context, configDataManager, configData);
				}
				super.onEntriesPersisted(context, configDataManager, configData);
			}

			@Override
			public List<Map<String, String>> onEntriesObtained(Context context, ConfigDataManager configDataManager, List<Map<String, String>> configData) {
				if(listener != null) {
					return listener.onEntriesObtained(context, configDataManager, configData);
				}
				return super.onEntriesObtained(context, configDataManager, configData);
			}

			@Override
			public void onDownloadingFailed(Context context, ConfigDataManager configDataManager) {
				if(listener != null) {
					listener.onDownloadingFailed(context, configDataManager);
				}
				super.onDownloadingFailed(context, configDataManager);
			}
		});
	}

	public static class PromotionNotificationConfig {
		public final Intent intent;
		public final int iconRes, smallIconRes, titleRes, notificationId;

		public PromotionNotificationConfig(Intent intent, int iconRes, int smallIconRes, int titleRes, int notificationId) {
			this.intent = intent;
			this.iconRes = iconRes;
			this.smallIconRes = smallIconRes;
			this.titleRes = titleRes;
			this.notificationId = notificationId;
		}
	}

	public static class PromotionContentDataListener implements ContentDataListener {

		@Override
		public void onDownloadingFailed(Context context, ConfigDataManager configDataManager) { }

		@Override
		public void onEntriesPersisted(Context context, ConfigDataManager configDataManager, List<Map<String, String>> configData) {

			// Uses the app-wide helper and promotion rather than this listener's own state, since
			// the listener carries none.
			PromotionContentHelper contentHelper = ((AppLibraryApp) context.getApplicationContext()).getPromotionContentHelper();
			PromotionData promotionData = ((AppLibraryApp) context.getApplicationContext()).getPromotionData();

			if (contentHelper == null || promotionData == null) {
				return;
			}

			boolean wasNotificationShown = contentHelper.wasNotificationShown(context, promotionData);
			// The time stamp and alarm are only set while the notification for this start value
			// has not been shown, so a fresh download does not re-arm a finished promotion.
			if (!wasNotificationShown) {
				contentHelper.saveTrueTime(context);
				contentHelper.scheduleNotification(context, promotionData);
			}
		}

		@Override
		public List<Map<String, String>> onEntriesObtained(Context context, ConfigDataManager configDataManager, List<Map<String, String>> configData) {
			
			// init true time library
			try {
				// If a caller listener is set, the wrapper in setListener returns its result
				// without reaching this method, so TrueTime is not started on that path.
				TrueTime.build().initialize();
			}
			catch(IOException e) {
				Log.e("PromotionContentHelper", "TrueTime init failed", e);
			}
			
			return configData;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}

		public PromotionContentDataListener()
		{
		}

		public static final Creator<PromotionContentHelper.PromotionContentDataListener> CREATOR = new Creator<PromotionContentHelper.PromotionContentDataListener>() {
			@Override
			public PromotionContentHelper.PromotionContentDataListener createFromParcel(Parcel source) {
				return new PromotionContentHelper.PromotionContentDataListener(source);
			}

			@Override
			public PromotionContentHelper.PromotionContentDataListener[] newArray(int size) {
				return new PromotionContentHelper.PromotionContentDataListener[size];
			}
		};

		public PromotionContentDataListener(Parcel in) {
		}
	}

	public boolean wasNotificationShown(Context context, PromotionData promotionData) {
		// A promotion never marked shown reads false by default.
		return getPreferences(context).getBoolean(NOTIFICATION_SHOWED_PREFIX + promotionData.getStart(), false);
	}

	public Date getLastTrueTime(Context context) {
		// Returns the epoch when no time stamp was saved, which the publisher's expiry check never
		// treats as after the end date.
		long time = getPreferences(context).getLong(TRUE_TIME_KEY, 0);
		return new Date(time);
	}

	public PromotionData loadPromotion(Application application) {
		ConfigDataManager configDataManager = getConfigDataManager(application);

		List<PromotionData> promotions = new ArrayList<>();
		// Entries that fail validation are skipped. Any exception while building one is logged,
		// and that entry is skipped too.
		for (Map<String, String> map : configDataManager.fromSharedPreferences()) { // only the first valid promotion is returned
			try {
				String
						start = map.get(KEY_START),
						end = map.get(KEY_END),
						timezone = map.get(KEY_TIMEZONE),
						sku = map.get(KEY_SKU),
						hash = map.get(KEY_HASH);

				String title = map.get(KEY_TITLE);
				// The translation maps include the bare title and text under the empty suffix,
				// which PromotionData.localize falls back to.
				Map<String, String> titleTranslations = extractPrefixed(KEY_TITLE, map);

				String text = map.get(KEY_TEXT);
				Map<String, String> textTranslations = extractPrefixed(KEY_TEXT, map);

				PromotionData promotionData = new PromotionData(start, end, timezone, sku, title, titleTranslations, text, textTranslations, hash);

				if (!promotionData.isValid()) {
					continue;
				}

				promotions.add(promotionData);
			} catch (Throwable e) {
				Log.e("PromotionContentHelper", "Failed to create downloaded promotion data", e);
			}
		}

		// Returns null when no entry is valid.
		return promotions.isEmpty() ? null : promotions.get(0);
	}

	public void saveTrueTime(Context context) {
		// The device clock is the fallback when TrueTime.now() throws, for example before
		// initialize() has succeeded.
		long time = System.currentTimeMillis();
		try {
			time = TrueTime.now().getTime();
		}
		catch(RuntimeException e) {
			Log.e("PromotionContentHelper", "promotion truetime failed", e);
		}
		// commit() writes to disk synchronously before returning.
		getPreferences(context).edit().putLong(TRUE_TIME_KEY, time).commit();
	}
	
	public void scheduleNotification(Context context, final PromotionData promotionData) {

		Intent receiver = new Intent(context, PromotionNotificationPublisher.class);
		// Fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
		// so each set replaces the previous alarm instead of adding one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4238, receiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		long current = System.currentTimeMillis();
		// Aims five minutes past the start. Example: a start one hour ahead gives a delay of 65
		// minutes, and a start already passed gives a negative delay that the next line raises to
		// 5 seconds.
		long delay = 5 * 60 * 1000 + promotionData.getStartDate().getTime() - System.currentTimeMillis();
		delay = Math.max(5000, delay);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, current + delay, pendingIntent);
	}
	
	public void setNotificationShown(Context context, PromotionData promotionData, boolean wasShown) {
		// Shares the key with wasNotificationShown, and is written with commit() so the flag is on
		// disk before returning.
		getPreferences(context).edit().putBoolean(NOTIFICATION_SHOWED_PREFIX + promotionData.getStart(), wasShown).commit();
	}

	public void showNotification(Context context, PromotionData promotionData, PromotionNotificationConfig config) {

		// This changes the config's own Intent object, so the action, category and flags stay set
		// on it after this call.
		Intent intent = config.intent;
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code is the notification id, so promotions with different ids keep separate
		// PendingIntents.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, config.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String title = promotionData.getTitle(context);
		if (TextUtils.isEmpty(title)) {
			// Falls back to the config's string resource when the localized title is null or
			// empty.
			title = context.getString(config.titleRes);
		}

		// Before Lollipop the full icon is used as the small icon and no large icon is set.
		boolean useLargeIconAsSmall = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(useLargeIconAsSmall ? config.iconRes : config.smallIconRes)
				.setContentTitle(title)
				.setContentText(promotionData.getText(context))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH);

		if (!useLargeIconAsSmall) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), config.iconRes));
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android O and later a channel is required. Creating it again with the same id on
			// each call leaves one channel.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			builder.setChannelId(CHANNEL_ID);
			notificationManager.createNotificationChannel(channel);
		}

		// Posting under the same id replaces an earlier notification with that id.
		notificationManager.notify(config.notificationId, builder.build());
	}
}
