/*
 * Builds a screen of tappable app banners, each opening a link. Entries come from one shared
 * ConfigDataManager that is created lazily and reused by the static helpers, which
 * MoreAppsFragment also calls. When nothing has been downloaded, three built-in store entries are
 * shown instead. downloadMoreAppsAsync starts fetching the configuration plus a banner file per
 * entry, but only when no download is already running.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoreAppsActivity extends Activity {

	/**
	 * Subfolder of the app's internal files directory that receives downloaded banners.
	 */
	private static final String MORE_APPS_BANNERS_DIRECTORY_NAME = "more_apps";
	protected static final String MORE_APPS_PREFERENCES_NAME = "more_apps_preferences_2";
	public static final String DEFAULT_MORE_APPS_TITLE = "More apps";
	/**
	 * Intent extra read in onCreate; missing extras or a null value fall back to
	 * DEFAULT_MORE_APPS_TITLE.
	 */
	public static final String MORE_APPS_TITLE_KEY = "more_apps_title_key";
	
	/**
	 * Shared by every instance and by the fragment; set once by createMoreAppsDataManager and
	 * never replaced.
	 */
	protected static ConfigDataManager moreAppsDataManager;
	
	/**
	 * Share of a banner row's weight sum of 100: a banner fills 80% of the row in portrait,
	 * leaving 10% empty on each side once centered, or 50% in landscape, leaving 25% on each side.
	 */
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;

	public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] {
		"https://" +  AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/config.txt",
		"https://" +  AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/config.txt"
	};
	
	protected LinearLayout mainLayout;
	protected TextFitTextView titleTextView;
	protected LinearLayout bannersLayout;
	
	/**
	 * Takes addresses from an AppLibraryApp subclass; any other Application gets
	 * DEFAULT_CONFIG_ADDRESSES. The manager receives the application context.
	 */
	private static ConfigDataManager createMoreAppsDataManager(Application application) {
		String[] addresses;
		if (application instanceof AppLibraryApp) {
			addresses = ((AppLibraryApp)application).getMoreAppsConfigAddresses();
		} else {
			addresses = DEFAULT_CONFIG_ADDRESSES;
		}
		
		return createMoreAppsDataManager(application.getApplicationContext(), addresses);
	}
	
	/**
	 * Reached only from the deprecated downloadData, and it supplies the default addresses.
	 */
	private static ConfigDataManager createMoreAppsDataManager(Context ctx) {
		return createMoreAppsDataManager(ctx, DEFAULT_CONFIG_ADDRESSES);
	}
	
	private static ConfigDataManager createMoreAppsDataManager(Context ctx, String[] configAddresses) {
		// Only the first call configures the manager; later calls ignore their context and
		// addresses. For example, if downloadData runs first, addresses from an AppLibraryApp are
		// never used for the rest of the process.
		if(moreAppsDataManager == null) {
			moreAppsDataManager = new ConfigDataManager(ctx, configAddresses, MORE_APPS_PREFERENCES_NAME);
	
	        final File moreAppsBannersDir = new File(ctx.getFilesDir(), MORE_APPS_BANNERS_DIRECTORY_NAME);
	       
	        // Adds a download keyed "banner" whose files go into the banners directory; the saved
	        // path of each file is persisted under the "banner_filepath" label.
	        moreAppsDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", moreAppsBannersDir, true) {
				@Override
				public String getDownloadFilePersistanceLabel() {
					return "banner_filepath";
				}
			});
		}
		
		return moreAppsDataManager;
	}
	
	/**
	 * Takes given Application context and creates a DataManager for more_apps configuration. A ConfigDataListener can also be passed.
	 * 
	 * @param application
	 * @param listener
	 * @return true if download was started with given configuration or false if there is already download in progres, in which case given listener will not include in download.
	 */
	public static boolean downloadMoreAppsAsync(Application application, ConfigDataManager.ConfigDataListener listener) {
		return downloadMoreAppsAsync(createMoreAppsDataManager(application), listener);
	}
	
	private static boolean downloadMoreAppsAsync(ConfigDataManager manager, ConfigDataManager.ConfigDataListener listener) {
		if (!manager.isDownloadInProgress()) {
			manager.downloadConfigurationAsync(listener);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @deprecated Use {@link #downloadMoreAppsAsync} instead
	 * @param context
	 */
	@Deprecated
	public static void downloadData(Context context) {
		// Ignores the result and passes no listener, so the caller cannot tell whether a download
		// started.
		downloadMoreAppsAsync(createMoreAppsDataManager(context), null);
	}
	
	/**
	 * Starts the intent only if some activity resolves it; with none, a tap does nothing instead
	 * of throwing ActivityNotFoundException.
	 */
	private void showPage(String pageAddress) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageAddress));
		if(getPackageManager().queryIntentActivities(intent, 0).size() > 0)
			startActivity(intent);
	}
	
	protected List<DefaultAppData> createDefaultMoreAppsData() {
		return createDefaultMoreAppsData(this);
	}

	/**
	 * Fallback entries with ids 0 to 2, empty names, store links and bundled banner drawables.
	 */
	static List<DefaultAppData> createDefaultMoreAppsData(Activity activity) {
		ArrayList<DefaultAppData> defaultMoreAppsData = new ArrayList<DefaultAppData>();		
		defaultMoreAppsData.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.karamba.labs.et", com.mobile.bizo.applibrary.R.drawable.eteacher));
		defaultMoreAppsData.add(new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=bizo.eye.colorBooth", com.mobile.bizo.applibrary.R.drawable.eyecolor));
		defaultMoreAppsData.add(new DefaultAppData(2, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.coloreffect", com.mobile.bizo.applibrary.R.drawable.coloreffect));
		return defaultMoreAppsData;
	}
	
	protected List<AppData> createDownloadedMoreAppsData() {
		// Goes through getApplication so it gets the same manager that downloadMoreAppsAsync
		// filled, with this app's own package as the filter set.
		return AppData.fromConfigDataManager(createMoreAppsDataManager(getApplication()), createMoreAppsFilterPackages());
	}
	
	public static List<AppData> createDownloadedMoreAppsData(Activity activity) {
		return AppData.fromConfigDataManager(createMoreAppsDataManager(activity.getApplication()), createMoreAppsFilterPackages(activity));
	}
	
	protected Set<String> createMoreAppsFilterPackages() {
		return createMoreAppsFilterPackages(this);
	}
	
	/**
	 * Filter set handed to AppData.fromConfigDataManager, holding just the running app's package
	 * name.
	 */
	static Set<String> createMoreAppsFilterPackages(Activity activity) {
		HashSet<String> result = new HashSet<String>();

		result.add(activity.getPackageName());
		
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		setContentView(com.mobile.bizo.applibrary.R.layout.more_apps);
				
		mainLayout = (LinearLayout) findViewById(com.mobile.bizo.applibrary.R.id.more_apps_layout);
		
		String title = null;
		
		// Check if we have title passed in bundle
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			title = extras.getString(MORE_APPS_TITLE_KEY);
		}
		
		// Title is still null, then set default
		if(title == null) {
			title = DEFAULT_MORE_APPS_TITLE;
		}
		
		titleTextView = (TextFitTextView) findViewById(com.mobile.bizo.applibrary.R.id.more_apps_title);
		titleTextView.setText(title);
		
		bannersLayout = (LinearLayout) findViewById(com.mobile.bizo.applibrary.R.id.more_apps_bannersLayout);
		
		// Downloaded entries take priority; a null or empty result switches to the three built-in
		// entries.
		List<? extends AppData> data = createDownloadedMoreAppsData();
		if(data == null || data.isEmpty()) {
			data = createDefaultMoreAppsData();
		}
		
		int orientation = getResources().getConfiguration().orientation;
		
		int p = PORTRAIT_PERCENTAGE_WIDTH;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			p = LANDSCAPE_PERCENTAGE_WIDTH;
		}
		
		
		// One centered horizontal row per entry, in list order, each holding a single banner.
		for(final AppData appData : data) {
			LinearLayout layout = new LinearLayout(this);
			
			bannersLayout.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER);
			// With a weight sum of 100, the image's width of 0 and weight p make p a direct
			// percentage of the row width.
			layout.setWeightSum(100);
			
			StrechableImageView imageView = new StrechableImageView(this);
			layout.addView(imageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, p));
			imageView.setImageDrawable(appData.getBannerDrawable(getApplicationContext()));
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Each listener captures its own final loop entry, so each banner opens its
					// own link.
					showPage(appData.getLink());
				}
			});
		}		
		
	}
}
