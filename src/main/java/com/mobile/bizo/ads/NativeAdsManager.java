/*
 * Holds one ConfigDataManager that downloads the native ad configuration and its media, and turns
 * the result into NativeAdData lists for the adapter. The constructor registers three extra per-ad
 * downloads into the same files directory: an icon, a generic image and an image for the current
 * language. createDownloadedNativeAdData reads what was stored and filters it by the host app's
 * package, while createDefaultNativeAdData supplies built-in entries from resources.
 * downloadDataAsync starts a refresh unless one is already running, and the id keeps the
 * preferences of different instances apart.
 */
package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDataManager.AdditionalDataDownloadConfiguration;
import com.mobile.bizo.common.ConfigDataManager.ConfigDataListener;
import com.mobile.bizo.common.LocaleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Manager do lokalnych reklam Native Ads
 */
public class NativeAdsManager {
	public static final String[] DEFAULT_CONFIG_ADDRESSES = {
			"https://" + AppLibraryApp.HOMECLOUD_IP + "/reklamyNatywne/native_ads_config.txt"
	};
	
	protected static final String DOWNLOAD_DIRECTORY_NAME_PREFIX = "native_ads_local";
	protected static final String PREFERENCES_NAME_PREFIX = "native_ads_local_preferences";
	
	protected Context context;
	protected int id;
	protected ConfigDataManager configDataManager;
	
	public NativeAdsManager(Context context, int id, String[] configAddresses) {
		this.context = context;
		this.id = id;
		
		// The preferences name carries the id, so id 3 stores under native_ads_local_preferences3
		// and managers with different ids do not share persisted config.
		configDataManager = new ConfigDataManager(context, configAddresses, true, getPreferencesName());

		// All three extra downloads land in this one directory under the app's private files dir.
		final File downloadDir = new File(context.getFilesDir(), DOWNLOAD_DIRECTORY_NAME_PREFIX);
		
		configDataManager.getAdditionalDownloadConfigurations().add(new AdditionalDataDownloadConfiguration("icon", downloadDir, true) {
			@Override
			public String getDownloadFilePersistanceLabel() {
				// This label is the key under which the downloaded icon's local path is persisted.
				return "icon_filepath";
			}
			@Override
			public boolean onDownloadingError(Map<String, String> downloadData) {
				// ikona niepowiazana z apka to blad - cala reklama niepoprawna
				return !downloadData.containsKey("package"); 
			};
		});
				
		configDataManager.getAdditionalDownloadConfigurations().add(new AdditionalDataDownloadConfiguration("image", downloadDir, true) {
			@Override
			public String getDownloadFilePersistanceLabel() {
				return "image_filepath";
			}
			@Override
			public boolean onDownloadingError(Map<String, String> downloadData) {
				// Returns true for any image download error, whereas the icon entry's answer
				// depends on whether the ad data names a package.
				return true;
			};
		});
		
		// pobieranie obrazka specyficznego dla jezyka
		final String languageName = LocaleHelper.getCurrentLanguage();
		
		// The key is image plus the current language, so a config entry for that language is
		// fetched alongside the generic image and persisted under its own label.
		configDataManager.getAdditionalDownloadConfigurations().add(new AdditionalDataDownloadConfiguration("image" + languageName, downloadDir, true) {
			@Override
			public String getDownloadFilePersistanceLabel() {
				// obrazek dla konkretnego langa ma swoja etykiete
				return "image_filepath" + languageName;
			}
			@Override
			public boolean onDownloadingError(Map<String, String> downloadData) {
				return true;
			};

			@Override
			public File getDownloadDestinationFile(String urlString) {
				// Keeps the parent's directory and prefixes the file name: with language en, a
				// file banner.png becomes en_banner.png, a name distinct from the generic image
				// file. A null destination stays null.
				File result = super.getDownloadDestinationFile(urlString);
				if(result == null) {
					return null;
				} else {
					// przed nazwa zrodlowego pliku dodajemy languageName + "_"
					return new File(result.getParentFile(), languageName + "_" + result.getName());
				}
			};
		});


	}
	
	protected List<DefaultNativeAdData> createDefaultNativeAdData() {
		List<DefaultNativeAdData> result = new ArrayList<DefaultNativeAdData>();

		// Among the built-in entries, the first has an image resource and no description, the
		// second has a description and no image, and the third has neither; the composer shows the
		// description only when there is no image.
		result.add(new DefaultNativeAdData(
				0,
				R.string.native_ad_eteacher_title,
				R.drawable.native_ad_eteacher_icon,
				"com.karamba.labs.et", R.drawable.native_ad_eteacher_image, null));
		result.add(new DefaultNativeAdData(
				0,
				R.string.native_ad_vvc_title,
				R.drawable.native_ad_vvc_icon,
				"com.mobile.bizo.videovoicechanger", null, R.string.native_ad_vvc_description));
		result.add(new DefaultNativeAdData(
				0,
				R.string.native_ad_tattoo_title,
				R.drawable.native_ad_tattoo_icon,
				"com.mobile.bizo.tattoo.two"));
		
		return result;
	}
	
	protected List<NativeAdData> createDownloadedNativeAdData() {
		// The downloaded data is read from the config manager's stored state together with the
		// package filter built below.
		return NativeAdData.fromConfigDataManager(configDataManager, createFilterPackages());
	}
	
	/**
	 * The filter set holds only this app's own package name.
	 */
	protected Set<String> createFilterPackages() {
		Set<String> result = new HashSet<String>();
		result.add(context.getPackageName());
		return result;
	}
	
	/**
	 * Pobieranie danych
	 * @param listener
	 * @return true jesli pobieranie sie rozpoczelo jesli nie bylo juz w toku, false jesli zostanie zignorowane bo jest juz w toku
	 */
	public boolean downloadDataAsync(final ConfigDataListener listener) {
		// The running check and the start are two separate calls on the config manager.
		if(!configDataManager.isDownloadInProgress()) {
			configDataManager.downloadConfigurationAsync(listener);
			return true;
		} else {
			return false;
		}
	}
	
	protected String getPreferencesName() {
		return PREFERENCES_NAME_PREFIX + id;
	}
	
	protected String getDownloadDirName() {
		return DOWNLOAD_DIRECTORY_NAME_PREFIX + id;
	}
}
