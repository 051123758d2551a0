/*
 * Turns stored ad-button definitions into a list of AppAdButtonItem objects and leaves out entries
 * for excluded packages. The base ContentHelper gets a factory that supplies the
 * ConfigDataManager, plus a work name and a worker class for background downloading. getAdButtons
 * excludes the running app's own package and passes that set to loadAdButtons. loadAdButtons reads
 * each property map, parses its type and collects the localized texts. The class is also
 * Parcelable: CREATOR and the Parcel constructor hand all state to the base class.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.ListenableWorker;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Manager for downloading app advertisements definitions and icons
 */
public class AppAdButtonContentHelper extends ContentHelper implements Parcelable {
    private static final long serialVersionUID = 1L;

    public static final String KEY_ICON = "icon";
    public static final String KEY_TYPE = "type";
    public static final String KEY_LINK = "link";
    public static final String KEY_ICON_FILEPATH = "icon_filepath";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_TEXT = "text";

    public AppAdButtonContentHelper(int contentId) {
        super(contentId, new AppAdButtonManagerFactory());
    }

    /**
     * Keeps only the entries whose key starts with prefix and strips the prefix from the key. For
     * example, with prefix "text", the key "textde" becomes "de" and the key "text" becomes "",
     * which AppAdButtonItem uses as its default-language entry. Empty input gives an empty map.
     */
    private Map<String, String> filterByPrefix(String prefix, Map<String, String> items) {
        Map<String, String> filtered = new HashMap<>();
        for (Map.Entry<String, String> entry : items.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                filtered.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return filtered;
    }

    public List<AppAdButtonItem> getAdButtons(Application app) {
        Set<String> excludedApps = new HashSet<>();
        // The running app's own package is always excluded, so it is never returned as one of its
        // own ad buttons.
        excludedApps.add(app.getApplicationInfo().packageName);
        return loadAdButtons(app, excludedApps);
    }

    public List<AppAdButtonItem> loadAdButtons(Application app, Set<String> excludedPackages) {
        ConfigDataManager configDataManager = getConfigDataManager(app);

        ArrayList<AppAdButtonItem> ads = new ArrayList<>();
        List<Map<String, String>> buttonsProps = configDataManager.fromSharedPreferences();

        // The index advances only for items that are kept, so the returned list is numbered 0..n-1
        // with no gaps where excluded entries were.
        int index = 0;

        for (Map<String, String> buttonProps : buttonsProps) {
            try {
                String appIcon = buttonProps.get(KEY_ICON);
                // The type is matched case-insensitively by upper-casing it with Locale.US. A
                // missing type throws NullPointerException and an unknown name throws
                // IllegalArgumentException; the catch below handles both and the entry is skipped.
                AppData.Type appType = AppData.Type.valueOf(buttonProps.get(KEY_TYPE).toUpperCase(Locale.US));
                String appLink = buttonProps.get(KEY_LINK);
                String appIconFilepath = buttonProps.get(KEY_ICON_FILEPATH);
                String appPackage = buttonProps.get(KEY_PACKAGE);
                String appText = buttonProps.get(KEY_TEXT);
                Map<String, String> localizedTextProps = filterByPrefix(KEY_TEXT, buttonProps);

                AppAdButtonItem dlData = new AppAdButtonItem(index, appIcon, appType, appLink, appIconFilepath, appPackage, appText, localizedTextProps);

                // An entry with no package key has a null appPackage and is kept unless the set
                // contains null.
                if (!excludedPackages.contains(appPackage)) {
                    ads.add(dlData);
                    index++;
                }
            } catch (Throwable t) {
                Log.e("AppAdButtonContentHelper", "Failed to create downloaded app ad button data", t);
            }
        }

        return ads;
    }

    @Override
    protected String getWorkName() {
        // Work name passed to the base class; AppAdButtonDownloadingService below is the
        // ListenableWorker that runs this work.
        return "AppAdButtonContentHelper";
    }

    @Override
    protected Class<? extends ListenableWorker> getWorkerClass() {
        return AppAdButtonDownloadingService.class;
    }

    public static final Parcelable.Creator<AppAdButtonContentHelper> CREATOR = new Parcelable.Creator<AppAdButtonContentHelper>() {

        @Override
        public AppAdButtonContentHelper createFromParcel(Parcel src) {
            return new AppAdButtonContentHelper(src);
        }

        @Override
        public AppAdButtonContentHelper[] newArray(int size) {
            return new AppAdButtonContentHelper[size];
        }
    };

    /**
     * Restores state through ContentHelper's Parcel constructor; this class adds no fields of its
     * own.
     */
    public AppAdButtonContentHelper(Parcel src) {
        super(src);
    }
}
