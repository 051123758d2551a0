package com.mobile.bizo.common;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.work.Configuration;

import com.mobile.bizo.adbutton.AppAdButtonContentHelper;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;

import java.io.File;

/**
 * Base Application of the library: config server host, config managers, consent texts and usage
 * time. Apps extend it and override the getters they use.
 */
public class AppLibraryApp extends Application implements Configuration.Provider {
	/** Host of the config servers, from the "bizo.server" setting. */
	public static String HOMECLOUD_IP = System.getProperty("bizo.server", "localhost");

	private static final String PREFERENCES_NAME = "AppLibraryAppPreferences";
	private static final String LAST_APP_USE_KEY = "lastAppUse";

	protected ConfigDataManager appAdButtonManager;

	@Override
	public void onCreate() {
		// Read again at start, so a setting made after class load wins; with none set, the current
		// host stays.
		HOMECLOUD_IP = System.getProperty("bizo.server", HOMECLOUD_IP);
		super.onCreate();
	}

	/**
	 * Records that the user opened the app. Process starts for receivers and workers don't count,
	 * so content downloads stop after the inactivity limit.
	 */
	public void onAppUsed() {
		// apply() writes in the background, so this call is cheap on the main thread.
		getAppPreferences().edit().putLong(LAST_APP_USE_KEY, System.currentTimeMillis()).apply();
	}

	/** WorkManager (content downloads, promotions) starts on demand with the default setup. */
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}

	protected SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	public long getLastAppUseMillis() {
		// With no use recorded yet, now is returned, so a fresh install counts as just used.
		return getAppPreferences().getLong(LAST_APP_USE_KEY, System.currentTimeMillis());
	}

	public String[] getMoreAppsConfigAddresses() {
		// The setting is read on every call, so a change needs no restart; HOMECLOUD_IP is only
		// the fallback.
		return new String[] { "https://" + System.getProperty("bizo.server", HOMECLOUD_IP) + "/zmasowany/more_apps/config.txt" };
	}

	public String[] getAdsConfigAddresses() {
		return new String[] { "https://" + System.getProperty("bizo.server", HOMECLOUD_IP) + "/zmasowany/more_apps/ads_config.txt" };
	}

	/** Config of the menu's app-ad button: entries with an "icon" file, kept in files/app_ad_buttons. */
	public synchronized ConfigDataManager getAppAdButtonManager() {
		// The lock keeps concurrent callers to one manager, and the icon download configuration is
		// added only once.
		if (appAdButtonManager == null) {
			appAdButtonManager = new ConfigDataManager(this, new String[] { "https://" + System.getProperty("bizo.server", HOMECLOUD_IP) + "/zmasowany/more_apps/app_ad_buttons.txt" }, "app_ad_button_preferences");
			appAdButtonManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration(AppAdButtonContentHelper.KEY_ICON, new File(getFilesDir(), "app_ad_buttons"), true));
		}
		return appAdButtonManager;
	}

	public ConfigDataManager getPromotionManager() {
		return null;
	}

	public PromotionContentHelper getPromotionContentHelper() {
		return null;
	}

	public PromotionData getPromotionData() {
		return null;
	}

	public PromotionContentHelper.PromotionNotificationConfig getPromotionNotificationData() {
		return null;
	}

	public boolean canShowPromotionNotification() {
		return false;
	}

	public void sendEvent(String event) {
	}

	public boolean isFirebaseRemoteConfigEnabled() {
		return false;
	}

	public String getPrivacyPolicyUrl() {
		return null;
	}

	public String getGDPRMessage() {
		// With no privacy policy URL the format gets null, which is printed as "null".
		return getString(R.string.gdpr_message, getPrivacyPolicyUrl());
	}

	public String getGDPRAdPolicyUrl() {
		return getPrivacyPolicyUrl();
	}

	/** The terms' text size in AgeTermsDialog, as a fraction of the terms view's height. */
	public float getAgeTermsTextHeightMult() {
		// For example, a terms view 1000 px tall gets text 30 px high.
		return 0.03f;
	}
}
