/*
 * Holds app-wide switches and shared services for the whole process. Feature and ad switches are
 * plain overridable methods that return fixed values, so a subclass app can change them one at a
 * time. The managers for ads, app ad buttons, pictures, thumbnails, users content and the
 * promotion config are built lazily by synchronized getters, which hand back one shared instance
 * to screens and background threads alike. Server addresses are built from the "bizo.server"
 * system property, falling back to HOMECLOUD_IP.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import com.mobile.bizo.adbutton.AppAdButtonContentHelper;
import com.mobile.bizo.adbutton.AppAdButtonItem;
import com.mobile.bizo.adbutton.AppAdButtonResourceItem;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AcraLogger;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.CrashlyticsLogger;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.social.UsersContentDatabase;
import com.mobile.bizo.tattoolibrary.social.UsersContentManager;

/**
 * The app's Application: feature flags, ad ids, users-content services and the shared managers
 * that screens reach through getApplication().
 */
public class TattooLibraryApp extends AppLibraryApp {
	private static final String TAG = "TattooLibraryApp";
	/**
	 * Equals 86,400,000 ms; getRateNotificationTimes multiplies it, so 3 * DAY_MILLIS is
	 * 259,200,000 ms.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Content id given to AppAdButtonContentHelper; it is 2 here, while the promotion helper uses
	 * PROMOTION_CONTENT_ID, which is 4.
	 */
	protected static final int APP_AD_BUTTON_CONTENT_ID = 2;

	/**
	 * These stay null until their getter first runs, so read them through the getters rather than
	 * directly.
	 */
	protected AdManager adManager;
	protected AppAdButtonContentHelper appAdButtonContentHelper;
	protected PicturesManager tattooManager;
	protected ThumbnailDownloader thumbnailDownloader;
	protected UsersContentManager usersContentManager;
	protected UsersContentDatabase usersContentDatabase;

	// Ads
	public boolean areAdsEnabled() {
		return true;
	}

	public boolean useNativeAds() {
		return true;
	}

	public String getNativeAdId() {
		return "";
	}

	public String getBannerAdId() {
		return "";
	}

	/**
	 * Users content screens reuse the banner ad id unless a subclass overrides this method.
	 */
	public String getUsersContentAdId() {
		return getBannerAdId();
	}

	/**
	 * Synchronized on the app, so two threads asking at the same moment cannot each build an
	 * AdManager.
	 */
	public synchronized AdManager getAdManager() {
		if (adManager == null) {
			adManager = new AdManager(this);
		}
		return adManager;
	}

	public synchronized AppAdButtonContentHelper getAppAdButtonContentHelper() {
		if (appAdButtonContentHelper == null) {
			appAdButtonContentHelper = new AppAdButtonContentHelper(APP_AD_BUTTON_CONTENT_ID);
		}
		return appAdButtonContentHelper;
	}

	/**
	 * One of the downloaded app ads, at random; until some are downloaded, the app's own "like"
	 * entry that opens its store page.
	 */
	public AppAdButtonItem getRandomAppAdButtonData() {
		List<AppAdButtonItem> items = getAppAdButtonContentHelper().getAdButtons(this);
		if (items.isEmpty()) {
			// The fallback is built anew on each call: id 0, a market link to this app's store
			// page, the like icon and label, and this package name.
			return new AppAdButtonResourceItem(0, AppData.Type.MARKET, Consts.getStoreUrl(this), R.drawable.app_ad_button_like, R.string.menu_like, getPackageName());
		}
		// nextInt(size) returns 0..size-1, so with 3 items each of the indexes 0, 1 and 2 is
		// equally likely; a fresh Random is made on each call.
		return items.get(new Random().nextInt(items.size()));
	}

	// Content and features
	public String getImagesFolderName() {
		return "Tattoo";
	}

	/**
	 * RateNotificationClickReceiver and getPromotionNotificationData both open this intent, so
	 * overriding it moves both taps.
	 */
	public Intent getMainActivityIntent() {
		return new Intent(this, MainActivity.class);
	}

	/** The settings' promotion switch. */
	public boolean isPromotionEnabled() {
		return SettingsFragment.isPromotionEnabled(this);
	}

	// Promotions: the library's config-driven notification (promotion/*) shown like FeatureFlags' one
	protected static final int PROMOTION_CONTENT_ID = 4;
	/**
	 * The notification id that getPromotionNotificationData hands to the promotion library.
	 */
	public static final int PROMOTION_CONTENT_NOTIFICATION_ID = 12;
	protected ConfigDataManager promotionManager;
	protected PromotionContentHelper promotionContentHelper;

	/** The promotion config on the server named by the "bizo.server" setting. */
	@Override
	public synchronized ConfigDataManager getPromotionManager() {
		if (promotionManager == null) {
			// The property is read only when the manager is first created, so changing
			// "bizo.server" afterwards does not move the promotion config.
			promotionManager = new ConfigDataManager(this, new String[] {"https://" + System.getProperty("bizo.server", HOMECLOUD_IP)
					+ "/zmasowany/promotion/config.txt"}, "promotionConfig");
		}
		return promotionManager;
	}

	@Override
	public synchronized PromotionContentHelper getPromotionContentHelper() {
		if (promotionContentHelper == null) {
			promotionContentHelper = new PromotionContentHelper(PROMOTION_CONTENT_ID);
		}
		return promotionContentHelper;
	}

	@Override
	public PromotionData getPromotionData() {
		// Loads through the helper on every call; nothing is cached at this level.
		return getPromotionContentHelper().loadPromotion(this);
	}

	@Override
	public PromotionContentHelper.PromotionNotificationConfig getPromotionNotificationData() {
		// A tap opens getMainActivityIntent; the notification uses the app icon, the silhouette
		// icon, the app name and PROMOTION_CONTENT_NOTIFICATION_ID (12).
		return new PromotionContentHelper.PromotionNotificationConfig(getMainActivityIntent(), R.drawable.icon,
				R.drawable.notification_silhouette_icon, R.string.app_name, PROMOTION_CONTENT_NOTIFICATION_ID);
	}

	@Override
	public boolean canShowPromotionNotification() {
		// This is the same test that PromotionWorker.runPromotion applies before showing its
		// notification, so both promotion paths go quiet together.
		return FeatureFlags.shouldShowPromotion(this) && FeatureFlags.isPromotionEnabled(this);
	}

	public boolean isCustomTattoosEnabled() {
		return true;
	}

	public boolean isConfigCacheEnabled() {
		return true;
	}

	public synchronized PicturesManager getTattooManager() {
		if (tattooManager == null) {
			tattooManager = new PicturesManager(this);
		}
		return tattooManager;
	}

	public synchronized ThumbnailDownloader getThumbnailDownloader() {
		if (thumbnailDownloader == null) {
			thumbnailDownloader = new ThumbnailDownloader(this);
		}
		return thumbnailDownloader;
	}

	public boolean isReportingEnabled() {
		return true;
	}

	public boolean isAnalyticsEnabled() {
		return false;
	}

	public RenderScriptFilter createRenderScriptFilter(Context context, Bitmap image, Bitmap mask) {
		// Builds the create-tattoo filter; a subclass can return a different RenderScriptFilter
		// here.
		return new ThresholdRenderScriptFilter(context, image, mask);
	}

	/** Crash reports of caught exceptions (the Crashlytics stand-in in this build). */
	protected final AcraLogger exceptionReporter = new CrashlyticsLogger("tattoo_");

	public void reportException(Throwable t, String message) {
		// The exception is logged locally first. The message is attached as "message" custom data
		// only when it is non-null, so a null message sends the bare report.
		Log.e(TAG, message != null ? message : "reported exception", t);
		if (message != null) {
			exceptionReporter.putCustomData("message", message);
		}
		exceptionReporter.sendReport(t);
	}

	public long[] getRateNotificationTimes() {
		// Two delays in milliseconds: 3 days (259,200,000) and 7 days (604,800,000).
		return new long[] { 3 * DAY_MILLIS, 7 * DAY_MILLIS };
	}

	// Users content
	public boolean isUsersContentEnabled() {
		return true;
	}

	public boolean isPhotoPublishingEnabled() {
		return true;
	}

	public boolean isPhotoPublishingSupported() {
		return true;
	}

	public boolean isUserAccountEnabled() {
		return true;
	}

	public boolean isAppMethodChoiceEnabled() {
		return true;
	}

	public synchronized UsersContentManager getUsersContentManager() {
		if (usersContentManager == null) {
			// The database is fetched first, so if its update throws, usersContentManager stays
			// null and the next call tries again.
			usersContentManager = new UsersContentManager(this, getUsersContentDatabase());
		}
		return usersContentManager;
	}

	/** The database is brought up to date (copied from assets) before its first use. */
	public synchronized UsersContentDatabase getUsersContentDatabase() {
		if (usersContentDatabase == null) {
			UsersContentDatabase database = new UsersContentDatabase(this);
			try {
				database.updateDatabaseIfNeeded();
			} catch (IOException e) {
				// Rethrown unchecked, so callers of the getter need no try block; the exception
				// carries the IOException as its cause.
				throw new RuntimeException("Users content database can't be opened", e);
			}
			// Assigned only after the update succeeds, so a failed update is not cached and the
			// next call retries it.
			usersContentDatabase = database;
		}
		return usersContentDatabase;
	}

	/** The users content scripts' folder on the server named by the "bizo.server" setting. */
	public String getUsersContentServerUrl() {
		// Built on every call, so unlike the promotion manager this URL follows later changes to
		// the property.
		return "https://" + System.getProperty("bizo.server", HOMECLOUD_IP) + "/tattoosocial";
	}

	/** The privacy policy (consent dialog, settings, community terms) on the config host named by "bizo.server". */
	@Override
	public String getPrivacyPolicyUrl() {
		return "https://" + System.getProperty("bizo.server", HOMECLOUD_IP) + "/zmasowany/privacy_policy.html";
	}

	public String getUsersContentTermsUrl() {
		return getPrivacyPolicyUrl();
	}
}
