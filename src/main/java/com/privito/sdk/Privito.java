package com.privito.sdk;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.privito.sdk.insights.AlarmScheduler;
import com.privito.sdk.insights.InsightsApi;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.Gender;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mraid.internal.MRAIDLog;
import com.privito.sdk.user.UserDataStorage;
import com.privito.sdk.vast.util.VASTLog;

import java.util.Collection;
import java.util.Date;

/**
 * <p>Entry point for SDK</p>
 *
 */
@SuppressWarnings("WeakerAccess")
public final class Privito {
    /**
     * <p>Thread name prefix</p>
     */
    public static final String THREAD_PREFIX = "Privito";

    /**
     * Static entry points only; never instantiated.
     */
    private Privito() {
    }

    /**
     * <p>Returns version of this SDK</p>
     *
     * @return the string that represents SDK version
     */
    @NonNull
    public static String sdkVersion() {
        return "4.2.1";
    }

    /**
     * <p>Sets up debug mode. In debug mode, you will get higher amount of informational messages in LogCat.</p>
     *
     * @param enable True to enable debug mode. False to disable
     */
    public static void setDebugMode(final boolean enable) {
        // The same flag is passed to all three loggers so MRAID and VAST output follow the general
        // SDK log level.
        Logger.setDebugMode(enable);
        MRAIDLog.setDebugMode(enable);
        VASTLog.setDebugMode(enable);
    }

    /**
     * <p>Specify user birthday to help to serve more suitable ads.</p>
     *
     * @param birthday User birthday
     */
    public static void setUserBirthday(final Date birthday) {
        UserDataStorage.getInstance().setUserBirthday(birthday);
    }

    /**
     * <p>Specify user gender to help to serve more suitable ads.</p>
     *
     * @param gender User gender
     */
    public static void setUserGender(final Gender gender) {
        UserDataStorage.getInstance().setUserGender(gender);
    }

    /**
     * <p>Specify user interests to help to serve more suitable ads.</p>
     *
     * @param interests User interests
     */
    public static void setUserInterests(final Collection<String> interests) {
        UserDataStorage.getInstance().setUserInterests(interests);
    }

    /**
     * <p>Adds mediation configuration to the mediation engine.</p>
     *
     * @param config Mediation configuration
     */
    public static void addMediationAdapter(@NonNull final MediationConfig config) {
        MediationAdapterRegistry.add(config);
    }

    /**
     * Start delivering insights to server.
     *
     * @param application Applications that will be monitored.
     */
    public static void onApplicationCreated(@NonNull final Application application) {
        // Only starts the insights scheduler; activity pause and resume notifications are
        // delivered separately through the two methods below.
        AlarmScheduler.getInstance().start(application);
    }

    /**
     * Notify if the activity paused.
     *
     * @param activity Activity for notifying.
     */
    public static void onActivityPaused(@NonNull final Activity activity) {
        AlarmScheduler.getInstance().notifyActivityPaused(activity);
    }

    /**
     * Notify if the activity resumed.
     *
     * @param activity Activity for notifying.
     */
    public static void onActivityResumed(@NonNull final Activity activity) {
        AlarmScheduler.getInstance().notifyActivityResumed(activity);
    }

    /**
     * Private and kept from shrinking, so it is reached only by name through reflection; renaming
     * it would break such callers without a compile error.
     */
    @Keep
    private static void setInsightsEndpoint(@NonNull final String endpoint) {
        // Every insights request passing through the scheduler gets its endpoint replaced with the
        // captured value; each call installs a new handler in place of the previous one.
        AlarmScheduler.getInstance().setUrlHandler(new AlarmScheduler.InsightsTransform<InsightsApi.InsightsRequest>() {
            @Override
            public InsightsApi.InsightsRequest apply(InsightsApi.InsightsRequest in) {
                in = in.setEndpoint(endpoint);
                return in;
            }
        });
    }

}
