package com.mobile.bizo.ads;

/**
 * Ordering ad helper, tries to show the first available ad in order in parameters
 */
public class AdHelper {
    /**
     * Null managers are skipped. Stops at the first manager that shows an ad; returns false if
     * none does.
     */
    public static boolean showFirstAvailableAd(IAdManager... ads) {
        if(ads != null) {
            for(IAdManager ad : ads) {
                if(ad != null && ad.showFullscreenAd()) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean showFirstAvailableAd(final AdCallback callback, IAdManager... ads) {
        if(ads != null) {
            for(IAdManager ad : ads) {
                if(ad != null && ad.showFullscreenAd(callback)) {
                    return true;
                }
            }
        }

        return false;
    }
}
