/*
 * Shows a full-screen ad dialog over the activity and limits how often it appears, using display
 * timestamps kept in private preferences. showFullscreenAd or showAdsWindow first checks
 * isAdsEnabled and canAdBeShowed, then records a timestamp and calls showDialog. onCreateDialog
 * builds the views once, and onPrepareDialog picks an ad and lays it out each time the dialog is
 * shown. Candidate ads come from one ConfigDataManager shared by the whole process, which
 * createAdsDataManager sets up with extra banner downloads, followed by the entries from
 * createDefaultAdsData. An optional AdCallback stored by showFullscreenAd is attached to the
 * dialog's show and dismiss events and then cleared, so it covers a single display.
 */
package com.mobile.bizo.ads;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AdsWindowActivity extends RateActivity implements IAdManager {
    
    protected static final String ADS_BANNERS_DIR_NAME = "ads";
    
    /**
     * Identifies the managed ad dialog in showDialog, dismissDialog, onCreateDialog and
     * onPrepareDialog.
     */
    protected static final int ADS_DIALOG_ID = 1723948104;
    
    /**
     * Bundle key; when it is true, onPrepareDialog skips the downloaded ads and uses only the
     * createDefaultAdsData entries.
     */
    private static final String ADS_DIALOG_ONLY_DEFAULT_KEY = "ads_dialog_only_default";

    protected static final String ADS_PREFERENCES_NAME = "ads_preferences_2";
    
    private static final String ADS_SETTINGS_PREFERENCES_NAME = "ads_settings";
    
    /**
     * Holds the display timestamps in milliseconds as one comma-separated string, oldest first.
     */
    private static final String ADS_SETTINGS_HISTORY_KEY = "history";
    
    /**
     * Shared by all instances: the first createAdsDataManager call sets it and later calls return
     * it unchanged, so config addresses passed later have no effect.
     */
    private static ConfigDataManager adsDataManager;
    
    public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] { "https://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/ads_config.txt" };

    /**
     * Rate limit that allows fewer than frequency displays within the last timeValue units of the
     * Calendar field timeField.
     */
    public static class AdsSettings {
        public final int frequency;
        public final int timeField;
        public final int timeValue;
        
        public AdsSettings(int frequency, int timeField, int timeValue) {
            this.frequency = frequency;
            this.timeField = timeField;
            this.timeValue = timeValue;
        }
    }
    
    private Dialog adDialog;
    private LinearLayout adDialogAdContentContainer;
    private ImageView adDialogImageView;
    private TextFitTextView adDialogTextView;
    private ViewGroup adDialogMainLayout;
    /**
     * By default a third ad is refused while two were shown in the last 10 minutes. Setting this
     * to null removes the limit: canAdBeShowed returns true and no history is written.
     */
    private AdsSettings adsSettings = new AdsSettings(2, Calendar.MINUTE, 10);
    /**
     * Set by showFullscreenAd and cleared by the next onPrepareDialog that attaches it to the
     * dialog.
     */
    private AdCallback adCallback;
    
    /**
     * Rewrites the history as the newest frequency-1 entries plus the current time, which is all
     * canAdBeShowed needs. For example, frequency 2 and history [a,b,c] give start index 3-2+1=2,
     * so the stored value is "c,now". A frequency of zero or less keeps only the new timestamp.
     */
    private void addAdsSettingsHistoryEntry(int frequency) {
        Long[] history = getAdsSettingsHistoryEntries();
        
        StringBuilder builder = new StringBuilder();
        for(int i = Math.max(0, history.length - frequency + 1); i < history.length; ++i) {
            builder.append(history[i]);
            builder.append(",");
        }
        builder.append(System.currentTimeMillis());
        getAdsSettingsSharedPreferences().edit().putString(ADS_SETTINGS_HISTORY_KEY, builder.toString()).apply();
    }
    
    /**
     * Uses the application's own address list when it is an AppLibraryApp, otherwise
     * DEFAULT_CONFIG_ADDRESSES. Either way, only the list from the first creation takes effect.
     */
    private static ConfigDataManager createAdsDataManager(Application application) {
        String[] configAddresses;
        
        if(application instanceof AppLibraryApp) {
            configAddresses = ((AppLibraryApp) application).getAdsConfigAddresses();
        } else {
            configAddresses = DEFAULT_CONFIG_ADDRESSES;
        }
        
        return createAdsDataManager(application.getApplicationContext(), configAddresses);
    }
    
    /**
     * Starts downloading ads data.
     * @param application application used to create the ads data manager
     * @param listener listener notified about the download
     * @return {@code true} if the download was started, {@code false} if one is already in progress
     */
    public static boolean downloadAdsAsync(Application application, ConfigDataManager.ConfigDataListener listener) {
        return downloadAdsAsync(createAdsDataManager(application), listener);
    }
    
    /**
     * Starts downloading ads data.
     * @param context context used to create the ads data manager
     */
    @Deprecated
    public static void downloadData(Context context) {
        // Goes through the Context overload, which always passes DEFAULT_CONFIG_ADDRESSES, and
        // drops the started/not-started result.
        downloadAdsAsync(createAdsDataManager(context), null);
    }
    
    private Long[] getAdsSettingsHistoryEntries() {
        // An unset preference yields "", which splits into one empty token. That token fails to
        // parse and is logged, so the result is an empty array; any other malformed token is
        // dropped the same way.
        String rawEntries = getAdsSettingsSharedPreferences().getString(ADS_SETTINGS_HISTORY_KEY, "");
        String[] split = rawEntries.split(",");
        
        LinkedList<Long> result = new LinkedList<Long>();
        for(int i = 0; i < split.length; ++i) {
            try {
                result.add(Long.parseLong(split[i]));
            } catch(NumberFormatException ex) {
                Log.e("AdsWindowActivity", "Invalid ads settings history entry: " + split[i]);
            }
        }
        
        return result.toArray(new Long[result.size()]);
    }
    
    private SharedPreferences getAdsSettingsSharedPreferences() {
        return getSharedPreferences(ADS_SETTINGS_PREFERENCES_NAME, MODE_PRIVATE);
    }
    
    private boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not on the
            // device, and that is the only way to get false.
            packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
    
    /**
     * Counts the history entries newer than now minus timeValue of timeField, and refuses once the
     * count reaches frequency. With the default 2 per 10 minutes, entries from 3 and 8 minutes ago
     * give a count of 2, so the result is false; entries from 3 and 12 minutes ago give 1, so it
     * is true.
     */
    protected boolean canAdBeShowed(AdsSettings adsSettings) {
        if(adsSettings == null) {
            return true;
        }
        
        Long[] history = getAdsSettingsHistoryEntries();
            
        Calendar intervalCalendar = Calendar.getInstance();
        intervalCalendar.add(adsSettings.timeField, -adsSettings.timeValue);
        
        int count = 0;
        for(long entry : history) {
            if(entry > intervalCalendar.getTimeInMillis()) {
                count += 1;
                if(count >= adsSettings.frequency) {
                    return false;
                }
            }
        }
        // Matters only when frequency is zero or less and no entry is recent; in every other
        // refusing case the loop has already returned.
        if(count >= adsSettings.frequency) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Packages left out of the downloaded ads. It starts with this app's own package so the app
     * never advertises itself, and subclasses may add more.
     */
    protected Set<String> createAdsFilterPackages() {
        Set<String> result = new HashSet<String>();
        result.add(getPackageName());
        return result;
    }
    
    /**
     * Fallback ads with bundled drawables. onPrepareDialog appends them after the downloaded ones,
     * so a banner can be found even when nothing was downloaded.
     */
    protected List<DefaultAppData> createDefaultAdsData() {
        List<DefaultAppData> result = new ArrayList<DefaultAppData>();
        
        result.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.karamba.labs.et", com.mobile.bizo.applibrary.R.drawable.et));
        
        return result;
    }
    
    /**
     * Creates ads data AppData objects.
     * Called before showing the ad Dialog.
     * 
     * @return downloaded ads data without the filtered packages
     */
    protected List<AppData> createDownloadedAdsData() {
        // Built again on every dialog preparation from the data the shared manager has already
        // stored.
        return AppData.fromConfigDataManager(createAdsDataManager(getApplication()), createAdsFilterPackages());
    }
    
    public AdsSettings getAdsSettings() {
        return adsSettings;
    }
    
    @Override
    public boolean isAdReady() {
        // Reflects only the rate limit; showFullscreenAd checks isAdsEnabled separately.
        return canAdBeShowed(adsSettings);
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if(id == ADS_DIALOG_ID) {
            // Managed dialogs are created once per id, so these views are kept in fields and
            // onPrepareDialog reconfigures them before each display.
            adDialogMainLayout = (ViewGroup) getLayoutInflater().inflate(com.mobile.bizo.applibrary.R.layout.ads_window, null);
            adDialogAdContentContainer = (LinearLayout) adDialogMainLayout.findViewById(com.mobile.bizo.applibrary.R.id.ads_content_container);
            adDialogImageView = (ImageView) adDialogMainLayout.findViewById(com.mobile.bizo.applibrary.R.id.ads_image);
            adDialogTextView = (TextFitTextView) adDialogMainLayout.findViewById(com.mobile.bizo.applibrary.R.id.ads_text);
            
            ImageView buttonView = (ImageView) adDialogMainLayout.findViewById(com.mobile.bizo.applibrary.R.id.ads_close_button);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(ADS_DIALOG_ID);
                }
            });
            
            // Uses a full-screen theme so the content container can be centered with margins
            // computed from the display size.
            adDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            return this.adDialog;
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // dismissDialog throws when this dialog id was never shown. The error is ignored so
            // that super.onDestroy is always reached.
            dismissDialog(ADS_DIALOG_ID);
        } catch (Throwable e) {
            // ignore
        }
        super.onDestroy();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if(id == ADS_DIALOG_ID) {
            boolean appsImagesOnly = false;
            if (args != null) {
                appsImagesOnly = args.getBoolean(ADS_DIALOG_ONLY_DEFAULT_KEY, false);
            }
            
            // Puts the shuffled downloaded ads first and the shuffled defaults after them, so a
            // default is chosen only when the downloaded ads offer no usable banner.
            List<AppData> ads = null;
            if (appsImagesOnly) {
                ads = new ArrayList<AppData>();
            } else {
                ads = createDownloadedAdsData();
            }
            Collections.shuffle(ads);
            
            List<DefaultAppData> defaultAppsData = createDefaultAdsData();
            Collections.shuffle(defaultAppsData);
            ads.addAll(defaultAppsData);
            
            AppData ad = null;
            Drawable adDrawable = null;
            
            // Takes the first ad with a loadable banner whose package is not installed. If every
            // ad with a banner is installed, the last one with a banner stays selected.
            for (AppData tempAd : ads) {
                Drawable tempAdDrawable = tempAd.getBannerDrawable(this);
                if (tempAdDrawable != null) {
                    ad = tempAd;
                    adDrawable = tempAdDrawable;
                    
                    if (!isAppInstalled(this, ad.getPackageName())) {
                        break;
                    }
                }
            }
            
            
            final String appLink = ad.getLink();
            
            String adText = ad.getText(this);
            boolean hasText = adText != null;
            
            
            // The container may use at most 80% of the screen width and 90% of its height, or 70%
            // of the height when text is shown below the image.
            float screenX = 0.8f * getResources().getDisplayMetrics().widthPixels;
            float screenY = 0.9f;
            if(hasText) {
                screenY = 0.7f;
            }
            screenY *= getResources().getDisplayMetrics().heightPixels;
            
            // The container is also capped at twice the drawable's size. For example, a 400x300
            // banner on a 1080x1920 screen without text gives limits of 800 and 600, so both
            // ratios and the aspect are 2.
            float containerMaxX = Math.min(screenX, adDrawable.getIntrinsicWidth() * 2);
            float containerMaxY = Math.min(screenY, adDrawable.getIntrinsicHeight() * 2);
            
            // scale factor fitting the drawable into the container
            float aspectX = containerMaxX / adDrawable.getIntrinsicWidth();
            float aspectY = containerMaxY / adDrawable.getIntrinsicHeight();
            float aspect = Math.min(aspectX, aspectY);

            // In that example the container is 800x600 pixels; with text the height becomes
            // 300*2*1.25=750.
            int containerX = (int) (aspect * adDrawable.getIntrinsicWidth());
            float containerAspectY =  aspect;
            if(hasText) {
                // Text adds a quarter of the scaled image height, giving the text view room under
                // the image.
                containerAspectY *= 1.25f;
            }
            int containerY = (int) ((adDrawable.getIntrinsicHeight() * containerAspectY) );
            
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) adDialogAdContentContainer.getLayoutParams();
            // Centers the container with equal margins. In the example this gives (1080-800)/2=140
            // on the sides and (1920-600)/2=660 at top and bottom, or 585 with text.
            params.leftMargin = (getResources().getDisplayMetrics().widthPixels - containerX) / 2;
            params.rightMargin = params.leftMargin;
            params.topMargin = (getResources().getDisplayMetrics().heightPixels - containerY) / 2;
            params.bottomMargin = params.topMargin;
            adDialogAdContentContainer.setLayoutParams(params);
            
            adDialogImageView.setImageDrawable(adDrawable);
            adDialogMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
                    // Starts the activity only when something can handle the link, then dismisses
                    // the dialog in either case.
                    if(getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                        startActivity(intent);
                    }
                    dismissDialog(ADS_DIALOG_ID);
                }
            });
            
            final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Releases the banner from the reused image view while the dialog is hidden.
                    adDialogImageView.setImageDrawable(null);
                }
            };
            dialog.setOnDismissListener(dismissListener);
            // Removes any show listener a previous callback display left on the reused dialog.
            dialog.setOnShowListener(null);
            
            final AdCallback callback = adCallback;
            if(callback != null) {
                final Dialog finalDialog = dialog;
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        callback.onAdOpened(AdsWindowActivity.this);
                    }
                });
                
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.onAdClosed(AdsWindowActivity.this);
                        // After reporting the close, restores the plain listener so later
                        // dismissals don't report to this callback again.
                        finalDialog.setOnDismissListener(dismissListener);
                    }
                });
                
                // Cleared so that a later display without a callback does not report to this one.
                adCallback = null;
            }
            
            adDialogTextView.setMaxSize(TextFitHelper.DEFAULT_MAX_SIZE);
            adDialogTextView.setText(adText);
            adDialogTextView.setVisibility(adText == null ? View.GONE : View.VISIBLE);
            
            dialog.setContentView(adDialogMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
        super.onPrepareDialog(id, dialog, args);
    }
    
    public void setAdsSettings(AdsSettings adsSettings) {
        this.adsSettings = adsSettings;
    }
    
    /**
     * Requests ads window to be shown.
     * @return {@code true} if ads window was shown, {@code false} otherwise
     */
    public boolean showAdsWindow() {
        return showAdsWindow(false);
    }
    
    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }
    
    public boolean showAdsWindow(boolean appsImagesOnly) {
        Bundle bundle = new Bundle();
        // onPrepareDialog reads this flag from the bundle that showDialog passes along.
        bundle.putBoolean(ADS_DIALOG_ONLY_DEFAULT_KEY, appsImagesOnly);
        return showAdsWindow(bundle);
    }
    
    @Override
    public boolean showFullscreenAd(AdCallback callback) {
        // A disabled state is reported as onAdsDisabled and the rate limit as onAdFailedToLoad. In
        // both cases the method returns false without storing the callback.
        if(!isAdsEnabled()) {
            if(callback != null) callback.onAdsDisabled(this);
            return false;
        }
        if(!isAdReady()) {
            if(callback != null) callback.onAdFailedToLoad(this);
            return false;
        }
        adCallback = callback;
        
        // showAdsWindow checks both conditions again and records the display in the history.
        return showAdsWindow();
    }

    private static ConfigDataManager createAdsDataManager(Context context) {
        return createAdsDataManager(context, DEFAULT_CONFIG_ADDRESSES);
    }
    
    private static boolean downloadAdsAsync(ConfigDataManager dataManager, ConfigDataManager.ConfigDataListener listener) {
        // Returns false without starting anything when a download is already running.
        if(dataManager.isDownloadInProgress() == false) {
            dataManager.downloadConfigurationAsync(listener);
            return true;
        }
        return false;
    }
    
    private static ConfigDataManager createAdsDataManager(Context context, String[] configAddresses) {
        if(adsDataManager == null) {
            adsDataManager = new ConfigDataManager(context, configAddresses, ADS_PREFERENCES_NAME);
            // Banner files are stored in the "ads" folder under the app's files directory.
            final File filesDir = new File(context.getFilesDir(), ADS_BANNERS_DIR_NAME);

            // default banner image
            final String bannerDownloadLabel = "banner";
            final boolean throwExceptionOnError = true;
            adsDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration(bannerDownloadLabel, filesDir, throwExceptionOnError) {
                @Override
                public String getDownloadFilePersistanceLabel() {
                    return "banner_filepath";
                }
            });
            
            // banner image for the current language, stored with the language as file name prefix
            final String lang = LocaleHelper.getCurrentLanguage();
            // Joins the label and the language code with no separator.
            final String langBannerDownloadLabel = bannerDownloadLabel+lang;
            adsDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration(langBannerDownloadLabel, filesDir, throwExceptionOnError) {
                @Override
                public File getDownloadDestinationFile(String rawData) {
                    File dest = super.getDownloadDestinationFile(rawData);
                    if(dest == null) {
                        return null;
                    } else {
                        // Puts the language and an underscore in front of the base file name, in
                        // the same directory; stays null when the base class gives no destination.
                        return new File(dest.getParentFile(), lang+"_"+dest.getName());
                    }
                }
                
                @Override
                public String getDownloadFilePersistanceLabel() {
                    return "banner_filepath"+lang;
                }
                
                @Override
                public boolean onDownloadingError(Map<String, String> data) {
                    // Returns true for any download error of the language banner, while the
                    // default banner keeps the base class's behavior.
                    return true;
                }
            });
        }
        return adsDataManager;
    }
    
    private boolean showAdsWindow(Bundle adsDialogBundle) {
        // Both checks run again here because showAdsWindow(boolean) reaches this method without
        // going through showFullscreenAd.
        if(!isAdsEnabled() || !canAdBeShowed(adsSettings)) {
            return false;
        }
        
        if(this.adsSettings != null) {
            // Recorded before the dialog is shown, so the very next canAdBeShowed call already
            // counts this display.
            addAdsSettingsHistoryEntry(adsSettings.frequency);
        }
        
        AdsWindowActivity.this.showDialog(ADS_DIALOG_ID, adsDialogBundle);
        return true;
    }
    
    /**
     * Subclasses override this to turn ads off; showFullscreenAd then reports onAdsDisabled.
     */
    protected boolean isAdsEnabled() {
        return true;
    }

    @Override
    public boolean loadAd() {
        // There is no separate loading step; readiness comes only from isAdReady.
        return false;
    }

}
