/*
 * Reads the advertising id and the limit-ad-tracking flag from the Google Play services
 * AdvertisingIdClient. It does this through reflection on a class name given as a string. Both
 * public getters go through loadAdInfo. That method fills the one process-wide AdvertisingIdInfo
 * on the first lookup and returns it unchanged afterwards.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.support.annotation.Keep;

import com.privito.sdk.utils.ReflectionMethodBuilderFactory;

@Keep
public class AdvertisingIdInfoRetriever {

    private static String advertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private final Context appContext;

    public AdvertisingIdInfoRetriever(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held here.
        appContext = context.getApplicationContext();
    }

    /**
     * Looks up only while limitAdTracking is still null; once it is set, later calls return the
     * cached values with no new lookup.
     */
    private AdvertisingIdInfo loadAdInfo() {
        AdvertisingIdInfo info = InfoHolder.instance;
        if (info.limitAdTracking == null) {
            try {
                // Any exception in the reflective calls, including the class being absent, lands
                // in the catch below.
                Object adInfo = ReflectionMethodBuilderFactory.create(null, "getAdvertisingIdInfo")
                        .setStatic(Class.forName(advertisingIdClientClassName))
                        .addParam(Context.class, appContext)
                        .execute();

                info.limitAdTracking = (Boolean) ReflectionMethodBuilderFactory.create(adInfo, "isLimitAdTrackingEnabled")
                        .execute();

                info.advertisingId = (String) ReflectionMethodBuilderFactory.create(adInfo, "getId").execute();
            } catch (Exception ignored) {
                // On failure, tracking counts as not limited and the id as null; because the flag
                // is now non-null, this result is kept for the life of the process.
                info.limitAdTracking = false;
                info.advertisingId = null;
            }
        }
        return info;
    }

    public final String getAdvertisingId() {
        return loadAdInfo().advertisingId;
    }

    public final boolean isAdTrackingLimited() {
        AdvertisingIdInfo adInfo = loadAdInfo();
        // The null check keeps the primitive return from unboxing a null flag.
        return adInfo.limitAdTracking != null ? adInfo.limitAdTracking : false;
    }

    static final class InfoHolder {
        public static AdvertisingIdInfo instance = new AdvertisingIdInfo();
    }

}
