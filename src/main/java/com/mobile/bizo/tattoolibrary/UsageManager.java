/*
 * Keeps the app's per-install usage state in one private SharedPreferences file: boolean flags,
 * counters, subscription data, day-granular dates and lists of tattoo ids. Every accessor is
 * static and opens the preferences through the Context it is given, so callers need no instance.
 * Dates are written as yyyy-MM-dd text and compared by calendar day, and id lists are stored as
 * one semicolon-joined string that is read back as an ordered set without duplicates. Unlocked ids
 * are mirrored in a static in-memory set, filled on first read and rebuilt after each addition,
 * and every method that touches it is synchronized on the class.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UsageManager {

	/**
	 * All keys below live in this one file, opened in private mode so only this app can read it.
	 */
	private static final String PREFS_NAME = "UsagePreferences";
	private static final String FULL_VERSION_FROM_SUBSCRIPTION_KEY = "fullVersionFromSubscription";
	private static final String SUBSCRIPTION_FREE_TRIAL_USED_KEY = "subscriptionFreeTrialUsed";
	private static final String SUBSCRIPTION_PRICE_KEY = "subscriptionPrice";
	private static final String LAST_PRO_VERSION_REMINDER_DATE_KEY = "lastProVersionReminderDate";
	/**
	 * Prefixes are followed by a tattoo id or an option ordinal to form one key per item.
	 */
	private static final String NEW_TATTOO_INSTALL_DATE_PREFIX = "newTattooInstallDate_";
	private static final String EXTRA_TATTOOS_DOWNLOADED_COUNT_KEY = "extraTattoosDownloadedCount";
	private static final String EXTRA_TATTOOS_DOWNLOADED_DIFF_KEY = "extraTattoosDownloadedDiff";
	private static final String SHOW_EXTRA_TATTOOS_DIALOG_KEY = "showExtraTattoosDownloadedDialog";
	private static final String UNLOCKED_TATTOOS_KEY = "unlockedTattoos";
	/**
	 * Ids must not contain this character, or they are split into several ids when read back.
	 */
	private static final String SEPARATOR = ";";
	private static final String PROMOTION_TATTOOS_UPDATE_NEEDED_KEY = "promotionTattoosUpdateNeeded";
	private static final String PROMOTION_TATTOOS_KEY = "promotionTattoos";
	private static final String LAST_PROMOTION_UPDATE_TIME_KEY = "lastPromotionUpdateTime";
	private static final String USERS_CONTENT_SYSTEM_GALLERY_DIALOG_SHOWED_KEY = "usersContentSystemGalleryDialogShowed";
	private static final String USERS_CONTENT_TERMS_DIALOG_SHOWED_KEY = "usersContentTermsDialogShowed";
	private static final String LEFT_DRAWER_OPTION_USAGE_COUNT_PREFIX = "leftDrawerOptionUsageCount_";
	private static final String USAGE_DELETE_UNIQUE_SENT_KEY = "usageDeleteUniqueSent";
	private static final String USAGE_UNDO_ADD_UNIQUE_SENT_KEY = "usageUndoAddUniqueSent";
	private static final String USAGE_SWITCH_LAYER_UNIQUE_SENT_KEY = "usageSwitchLayerUniqueSent";
	private static final String TATTOO_REPORTED_PREFIX = "tattooReported_";
	private static final String AUTOLOAD_PRO_BUY_HANDLING_NEEDED_KEY = "autoloadProBuyHandlingNeeded";
	private static final String GALLERY_INTERSTITIAL_COUNTER_KEY = "galleryInterstitialCounter";
	private static final String TUTORIAL_EVER_SHOWED_KEY = "tutorialEverShowed";
	private static final String SIMPLE_TUTORIAL_EVER_SHOWED_KEY = "simpleTutorialEverShowed";
	private static final String TUTORIAL_EVER_SHOWED_UPDATE_DONE_KEY = "tutorialEverShowedUpdateDone";

	private static final String DATE_PATTERN = "yyyy-MM-dd";
	/**
	 * 86,400,000 fits in an int, so the product does not overflow before it is widened to long.
	 */
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Null until the first unlocked-tattoo query; rebuilt from preferences after every
	 * addUnlockedTattoo, so it stays in step with what that method writes. It is only touched
	 * inside synchronized static methods.
	 */
	private static Set<String> unlockedTattoosCache;

	protected static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void reloadUnlockedTattoos(Context context) {
		unlockedTattoosCache = splitTattooList(getPreferences(context).getString(UNLOCKED_TATTOOS_KEY, ""));
	}

	private static Set<String> splitTattooList(String tattoosListStr) {
		LinkedHashSet<String> unlockedSet = new LinkedHashSet<String>();
		// The empty check matters because "".split(";") yields one empty string, which would
		// otherwise count as an id.
		if (tattoosListStr.length() > 0) {
			// For "a;b;a" the set holds a then b: insertion order is kept and repeats are dropped.
			String[] array = tattoosListStr.split(SEPARATOR);
			for (String id : array) {
				unlockedSet.add(id);
			}
		}
		return unlockedSet;
	}

	private static Calendar getDateFromPrefs(Context context, String key) {
		SharedPreferences prefs = getPreferences(context);
		String dateStr = prefs.getString(key, "");
		// Both a missing key and an unparsable value come back as null.
		if (dateStr.length() > 0) {
			return parseDate(dateStr);
		}
		return null;
	}

	public static void setAutoloadProBuyHandlingNeeded(Context context, boolean autoloadProBuyHandlingNeeded) {
		// commit writes synchronously on the calling thread, whereas the subscription setters use
		// apply, which writes in the background.
		getPreferences(context).edit().putBoolean(AUTOLOAD_PRO_BUY_HANDLING_NEEDED_KEY, autoloadProBuyHandlingNeeded).commit();
	}

	/**
	 * Stores the new count together with its difference to the previously stored count.
	 */
	public static void setExtraTattoosDownloadedCount(Context context, int extraTattoosDownloadedCount) {
		// Must run before the count is overwritten: with 5 stored and 8 passed in, the diff
		// becomes 3 and then the count becomes 8. The two values are written by separate commits.
		setExtraTattoosDownloadedDiff(context, extraTattoosDownloadedCount - getExtraTattoosDownloadedCount(context));
		getPreferences(context).edit().putInt(EXTRA_TATTOOS_DOWNLOADED_COUNT_KEY, extraTattoosDownloadedCount).commit();
	}

	private static void setExtraTattoosDownloadedDiff(Context context, int extraTattoosDownloadedDiff) {
		getPreferences(context).edit().putInt(EXTRA_TATTOOS_DOWNLOADED_DIFF_KEY, extraTattoosDownloadedDiff).commit();
	}

	public static void setFullVersionFromSubscription(Context context, boolean fullVersionFromSubscription) {
		getPreferences(context).edit().putBoolean(FULL_VERSION_FROM_SUBSCRIPTION_KEY, fullVersionFromSubscription).apply();
	}

	public static void setLastPromotionUpdateTime(Context context, long time) {
		getPreferences(context).edit().putLong(LAST_PROMOTION_UPDATE_TIME_KEY, time).commit();
	}

	public static void setPromotionTattoos(Context context, String... tattoos) {
		StringBuilder builder = new StringBuilder();
		for (String id : tattoos) {
			builder.append(id);
			builder.append(SEPARATOR);
		}
		// Drops the trailing separator, so ("a", "b") is stored as "a;b"; with no ids the stored
		// string is empty, which reads back as an empty set.
		if (builder.length() > 0)
			builder.deleteCharAt(builder.length() - 1);
		getPreferences(context).edit().putString(PROMOTION_TATTOOS_KEY, builder.toString()).commit();
	}

	public static void setPromotionTattoosUpdateNeeded(Context context, boolean promotionTattoosUpdateNeeded) {
		getPreferences(context).edit().putBoolean(PROMOTION_TATTOOS_UPDATE_NEEDED_KEY, promotionTattoosUpdateNeeded).commit();
	}

	public static void setShowExtraTattoosDownloadedDialog(Context context, boolean extraTattoosDownloadedDialogShowed) {
		getPreferences(context).edit().putBoolean(SHOW_EXTRA_TATTOOS_DIALOG_KEY, extraTattoosDownloadedDialogShowed).commit();
	}

	public static void setSimpleTutorialEverShowed(Context context, boolean simpleTutorialEverShowed) {
		getPreferences(context).edit().putBoolean(SIMPLE_TUTORIAL_EVER_SHOWED_KEY, simpleTutorialEverShowed).commit();
	}

	public static void setSubscriptionFreeTrialUsed(Context context, boolean subscriptionFreeTrialUsed) {
		getPreferences(context).edit().putBoolean(SUBSCRIPTION_FREE_TRIAL_USED_KEY, subscriptionFreeTrialUsed).apply();
	}

	public static void setSubscriptionPrice(Context context, String subscriptionPrice) {
		getPreferences(context).edit().putString(SUBSCRIPTION_PRICE_KEY, subscriptionPrice).apply();
	}

	public static void setTattooReported(Context context, String tattooId, boolean reported) {
		// One key per tattoo id, so each report flag is independent.
		getPreferences(context).edit().putBoolean(TATTOO_REPORTED_PREFIX + tattooId, reported).commit();
	}

	public static void setTutorialEverShowed(Context context, boolean tutorialEverShowed) {
		getPreferences(context).edit().putBoolean(TUTORIAL_EVER_SHOWED_KEY, tutorialEverShowed).commit();
	}

	public static void setTutorialEverShowedUpdateDone(Context context, boolean tutorialEverShowedUpdateDone) {
		getPreferences(context).edit().putBoolean(TUTORIAL_EVER_SHOWED_UPDATE_DONE_KEY, tutorialEverShowedUpdateDone).commit();
	}

	public static void setUsageDeleteUniqueSent(Context context, boolean usageDeleteUniqueSent) {
		getPreferences(context).edit().putBoolean(USAGE_DELETE_UNIQUE_SENT_KEY, usageDeleteUniqueSent).commit();
	}

	public static void setUsageSwitchLayerUniqueSent(Context context, boolean usageSwitchLayerUniqueSent) {
		getPreferences(context).edit().putBoolean(USAGE_SWITCH_LAYER_UNIQUE_SENT_KEY, usageSwitchLayerUniqueSent).commit();
	}

	public static void setUsageUndoAddUniqueSent(Context context, boolean usageUndoAddUniqueSent) {
		getPreferences(context).edit().putBoolean(USAGE_UNDO_ADD_UNIQUE_SENT_KEY, usageUndoAddUniqueSent).commit();
	}

	public static synchronized void addUnlockedTattoo(Context context, String tattooId) {
		// Appends without checking for repeats, so adding "x" twice stores "x;x" while the
		// unlocked count stays 1.
		String unlockedPwsStr = getPreferences(context).getString(UNLOCKED_TATTOOS_KEY, "");
		unlockedPwsStr += (unlockedPwsStr.length() > 0 ? SEPARATOR : "") + tattooId;
		getPreferences(context).edit().putString(UNLOCKED_TATTOOS_KEY, unlockedPwsStr).commit();
		// Rebuilt from the just-committed string so the in-memory set matches storage.
		reloadUnlockedTattoos(context);
	}

	public static void setUsersContentSystemGalleryDialogShowed(Context context, boolean usersContentSystemGalleryDialogShowed) {
		getPreferences(context).edit().putBoolean(USERS_CONTENT_SYSTEM_GALLERY_DIALOG_SHOWED_KEY, usersContentSystemGalleryDialogShowed).commit();
	}

	public static void setUsersContentTermsDialogShowed(Context context, boolean usersContentTermsDialogShowed) {
		getPreferences(context).edit().putBoolean(USERS_CONTENT_TERMS_DIALOG_SHOWED_KEY, usersContentTermsDialogShowed).commit();
	}

	/**
	 * Helper methods
	 */

	private static int compareDates(Calendar date1, Calendar date2) {
		// Only the calendar day matters here, not the time of day.
		return (new CalendarDayComparator()).compare(date1, date2);
	}

	private static String formatDate(Calendar date) {
		// A new formatter per call because SimpleDateFormat instances are not safe to share
		// between threads; Locale.US keeps the digits independent of the device language.
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date.getTime());
	}

	private static Calendar getNow() {
		// Current time in the device's default time zone.
		return Calendar.getInstance();
	}

	private static Calendar parseDate(String dateStr) throws IllegalArgumentException {
		Calendar result = Calendar.getInstance();
		try {
			// The parsed date is midnight of that day in the default time zone.
			result.setTime(new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(dateStr));
			return result;
		} catch (Exception e) {
			// Any parse failure is logged and turned into a null return instead of an exception.
			Log.i("UsageManager", "dateFromString exception: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Stores today's date as the install date of every new tattoo that has none yet.
	 */
	public static void saveNewTattooInstallDates(Context context, List<Tattoo> tattoos) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		// One date string for the whole batch, so all tattoos found new in this call share the
		// same day.
		String dateStr = formatDate(getNow());
		for (Tattoo tattoo : tattoos) {
			if (tattoo.isNew()) {
				// Save only if there are no date for that tattoo
				String prefKey = NEW_TATTOO_INSTALL_DATE_PREFIX + tattoo.getId();
				// Checked against stored values, so a tattoo keeps the date it was first seen with
				// even when later calls see it as new again.
				if (!prefs.contains(prefKey)) {
					editor.putString(prefKey, dateStr);
				}
			}
		}
		// All new dates go out in one asynchronous write.
		editor.apply();
	}

	public static void saveLastProVersionReminderDate(Context context) {
		// Stores only the day; isProVersionReminderDue compares against it.
		getPreferences(context).edit().putString(LAST_PRO_VERSION_REMINDER_DATE_KEY, formatDate(getNow())).commit();
	}

	/**
	 * Getters
	 */

	public static float getDaysSinceTattooInstall(Context context, String tattooId) {
		Calendar date = getDateFromPrefs(context, NEW_TATTOO_INSTALL_DATE_PREFIX + tattooId);
		if (date == null)
			return 0;
		// Because the stored day parses to midnight, the result counts from the start of that day:
		// a date saved today and read at 18:00 gives 0.75. It is 0 when no date is stored or the
		// stored one does not parse.
		float days = (getNow().getTimeInMillis() - date.getTimeInMillis()) / (float) MILLIS_PER_DAY;
		return days;
	}

	public static int getExtraTattoosDownloadedCount(Context context) {
		return getPreferences(context).getInt(EXTRA_TATTOOS_DOWNLOADED_COUNT_KEY, 0);
	}

	public static int getExtraTattoosDownloadedDiff(Context context) {
		return getPreferences(context).getInt(EXTRA_TATTOOS_DOWNLOADED_DIFF_KEY, 0);
	}

	public static long getGalleryInterstitialCounter(Context context) {
		return getPreferences(context).getLong(GALLERY_INTERSTITIAL_COUNTER_KEY, 0);
	}

	public static long getLastPromotionUpdateTime(Context context) {
		return getPreferences(context).getLong(LAST_PROMOTION_UPDATE_TIME_KEY, 0);
	}

	public static int getLeftDrawerOptionUsageCount(Context context, OptionElement.OptionType optionType) {
		// The key uses the enum ordinal, so reordering OptionType constants would attach stored
		// counts to different options.
		return getPreferences(context).getInt(LEFT_DRAWER_OPTION_USAGE_COUNT_PREFIX + optionType.ordinal(), 0);
	}

	public static Set<String> getPromotionTattoos(Context context) {
		String promoTattoosStr = getPreferences(context).getString(PROMOTION_TATTOOS_KEY, "");
		// Parsed like the unlocked list: an empty or missing value gives an empty set.
		return splitTattooList(promoTattoosStr);
	}

	public static String getSubscriptionPrice(Context context) {
		// Null until a price has been stored.
		return getPreferences(context).getString(SUBSCRIPTION_PRICE_KEY, null);
	}

	public static synchronized int getUnlockedTattoosCount(Context context) {
		// Loaded on first use; later calls read only the in-memory set.
		if (unlockedTattoosCache == null) {
			reloadUnlockedTattoos(context);
		}
		// Counts distinct ids, since repeats in the stored string collapse in the set.
		return unlockedTattoosCache.size();
	}

	/**
	 * Incrementers
	 */

	public static void incrementGalleryInterstitialCounter(Context context) {
		long currentValue = getGalleryInterstitialCounter(context);
		// Read then write: a stored 4 becomes 5, committed synchronously.
		getPreferences(context).edit().putLong(GALLERY_INTERSTITIAL_COUNTER_KEY, currentValue + 1).commit();
	}

	public static void incrementLeftDrawerOptionUsageCount(Context context, OptionElement.OptionType optionType) {
		int currentValue = getLeftDrawerOptionUsageCount(context, optionType);
		// Each option type has its own counter; a missing counter starts from 0.
		getPreferences(context).edit().putInt(LEFT_DRAWER_OPTION_USAGE_COUNT_PREFIX + optionType.ordinal(), currentValue + 1).commit();
	}

	/**
	 * Simple getters.
	 */

	public static boolean isAutoloadProBuyHandlingNeeded(Context context) {
		return getPreferences(context).getBoolean(AUTOLOAD_PRO_BUY_HANDLING_NEEDED_KEY, false);
	}

	public static boolean isFullVersionFromSubscription(Context context) {
		return getPreferences(context).getBoolean(FULL_VERSION_FROM_SUBSCRIPTION_KEY, false);
	}

	/**
	 * Returns false when no reminder date was ever saved. Otherwise it is true once the saved day
	 * is before today, compared by calendar day rather than elapsed time.
	 */
	public static boolean isProVersionReminderDue(Context context) {
		Calendar lastReminderDate = getDateFromPrefs(context, LAST_PRO_VERSION_REMINDER_DATE_KEY);
		if (lastReminderDate == null)
			return false;
		// Negative only when the saved day is earlier than today; a date saved today compares as
		// 0, so the reminder is not due.
		return compareDates(lastReminderDate, getNow()) < 0;
	}

	public static boolean isPromotionTattoosUpdateNeeded(Context context) {
		// Defaults to true, so an update counts as needed until something stores false.
		return getPreferences(context).getBoolean(PROMOTION_TATTOOS_UPDATE_NEEDED_KEY, true);
	}

	public static boolean isShowExtraTattoosDownloadedDialog(Context context) {
		return getPreferences(context).getBoolean(SHOW_EXTRA_TATTOOS_DIALOG_KEY, false);
	}

	public static boolean isSimpleTutorialEverShowed(Context context) {
		return getPreferences(context).getBoolean(SIMPLE_TUTORIAL_EVER_SHOWED_KEY, false);
	}

	public static boolean isSubscriptionFreeTrialUsed(Context context) {
		return getPreferences(context).getBoolean(SUBSCRIPTION_FREE_TRIAL_USED_KEY, false);
	}

	public static boolean isTattooReported(Context context, String tattooId) {
		return getPreferences(context).getBoolean(TATTOO_REPORTED_PREFIX + tattooId, false);
	}

	public static synchronized boolean isTattooUnlocked(Context context, String tattooId) {
		if (unlockedTattoosCache == null) {
			reloadUnlockedTattoos(context);
		}
		return unlockedTattoosCache.contains(tattooId);
	}

	public static boolean isTutorialEverShowed(Context context) {
		return getPreferences(context).getBoolean(TUTORIAL_EVER_SHOWED_KEY, false);
	}

	public static boolean isTutorialEverShowedUpdateDone(Context context) {
		return getPreferences(context).getBoolean(TUTORIAL_EVER_SHOWED_UPDATE_DONE_KEY, false);
	}

	public static boolean isUsageDeleteUniqueSent(Context context) {
		return getPreferences(context).getBoolean(USAGE_DELETE_UNIQUE_SENT_KEY, false);
	}

	public static boolean isUsageSwitchLayerUniqueSent(Context context) {
		return getPreferences(context).getBoolean(USAGE_SWITCH_LAYER_UNIQUE_SENT_KEY, false);
	}

	public static boolean isUsageUndoAddUniqueSent(Context context) {
		return getPreferences(context).getBoolean(USAGE_UNDO_ADD_UNIQUE_SENT_KEY, false);
	}

	public static boolean isUsersContentSystemGalleryDialogShowed(Context context) {
		return getPreferences(context).getBoolean(USERS_CONTENT_SYSTEM_GALLERY_DIALOG_SHOWED_KEY, false);
	}

	public static boolean isUsersContentTermsDialogShowed(Context context) {
		return getPreferences(context).getBoolean(USERS_CONTENT_TERMS_DIALOG_SHOWED_KEY, false);
	}

	/**
	 * Orders calendars by year, then month, then day of month, ignoring the time of day; the
	 * result is a difference whose sign gives the order.
	 */
	private static class CalendarDayComparator implements Comparator<Calendar> {
		@Override
		public int compare(Calendar item1, Calendar item2) {
			if (item1.get(Calendar.YEAR) != item2.get(Calendar.YEAR)) {
				return item1.get(Calendar.YEAR) - item2.get(Calendar.YEAR);
			} else if (item1.get(Calendar.MONTH) != item2.get(Calendar.MONTH)) {
				// Calendar months are zero-based, which does not affect ordering; months 3 and 5
				// of the same year give -2.
				return item1.get(Calendar.MONTH) - item2.get(Calendar.MONTH);
			} else {
				return item1.get(Calendar.DAY_OF_MONTH) - item2.get(Calendar.DAY_OF_MONTH);
			}
		}
	}

}
