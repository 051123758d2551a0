/*
 * Builds the list of promoted apps from parsed config parameter maps. Each map gives a banner
 * name, link, package, text and ad type. The banner name is resolved to a downloaded file. An
 * entry is kept only if it is valid and its package is not ignored, and entries that throw are
 * logged and skipped.
 */
package com.mobile.bizo.common;

import android.content.Context;

import com.mobile.bizo.content.PromoAppManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseAppDataManager extends PromoAppManager {
	public FirebaseAppDataManager(Context context, String categoryString, String configKey) {
		super(context, categoryString, configKey);
		// Registers "banner" as a downloadable label; getData later turns each banner name into a
		// file through getDownloadableFile.
		setDownloadableLabels("banner");
	}

	public List<AppData> getData() {
		Set<String> ignoredPackages = new HashSet<String>();
		// The app's own package is excluded, so it never promotes itself.
		ignoredPackages.add(context.getApplicationInfo().packageName);
		return getData(ignoredPackages);
	}

	public List<AppData> getData(Set<String> ignoredPackages) {
		List<AppData> appDataList = new ArrayList<AppData>();

		// The id only grows for kept entries, so ids stay consecutive. If the second of three
		// entries is rejected, the ids are 0 and 1.
		int i = 0;
		for (Map<String, String> params : getParsedParams()) {
			try {
				String bannerName = params.get("banner");
				String link = params.get("link");
				AppData.Type type = getTypeFromLink(link);
				String bannerAbsolutePath = getDownloadableFile(bannerName).getAbsolutePath();

				String packageName = params.get("package");
				// A missing or empty "package" falls back to the package found in the link.
				if (packageName == null || packageName.equals(""))
					packageName = getPackageFromLink(link);

				String text = params.get("text");

				AppData appData;
				appData = new AppData(i, bannerName, type, link);
				appData.setDefaultBannerFile(bannerAbsolutePath);
				appData.setPackageName(packageName);
				appData.setDefaultText(text);
				appData.setTextPerLanguage(AppData.createLanguageMap("text", params));
				appData.setAdType(parseAdType(params.get("adtype")));

				if (appData.isValid() && !ignoredPackages.contains(packageName)) {
					appDataList.add(appData);
					i++;
				}
			} catch (Throwable e) {
				Log.e("FirebaseAppDataManager", "Failed to create downloaded app data", e);
			}
		}

		return appDataList;
	}
}
