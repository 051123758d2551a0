package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Class handling content-update logic such as work scheduling and last download time storage.<br/><br/>
 * Usage is as follows:
 * <li>Create instance of ContentHelper and set appropriate config data manager factory and various settings</li>
 * <li>Create class that extends {@link AbstractContentBootReceiver}</li>
 * <li>Make receiver's method {@link AbstractContentBootReceiver#getContentHelper(Context)} return ContentHelper instance (eg. with static variable)</li>
 * <li>Optionally create class that extends {@link AbstractContentWifiReceiver} and register it in the similar way</li>
 * <li>Optionally call {@link ContentHelper#requestDownload(Context)} from code</li>
 */
public class ContentHelper implements Parcelable {
    /**
     * Default minimum time between successful downloads: 24 hours.
     */
    public static final long DOWNLOADING_TIME = 86400000L; // 1000 * 60 * 60 * 24

    /**
     * Default delay before the next attempt after a failed or not-due run: 8 hours.
     */
    public static final long RETRY_INTERVAL = 28800000L; // 1000 * 60 * 60 * 8

    public static final int DEFAULT_JOB_ID = 123421;

    /**
     * The contentId is appended so each content keeps its own last download time, e.g.
     * contentPreferences_3.
     */
    public static final String PREFERENCES_NAME = "contentPreferences_";

    private static final String LAST_DOWNLOAD_TIME_KEY = "lastDownloadTime";

    private long downloadIntervalMillis = DOWNLOADING_TIME;

    private long retryIntervalMillis = RETRY_INTERVAL;

    private int jobId = DEFAULT_JOB_ID;

    private IContentDataManagerFactory dataManagerFactory;

    private ContentDataListener listener;

    protected int contentId;

    private static final long VERSION = 1;

    public ContentHelper(int id, IContentDataManagerFactory factory) {
        contentId = id;
        dataManagerFactory = factory;
    }

    private SharedPreferences getPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(PREFERENCES_NAME + contentId, 0);
    }

    private void saveLastDownloadTime(Context context, long time) {
        SharedPreferences prefs = getPreferences(context);
        // commit() writes synchronously, so the time is stored before the next work is enqueued.
        prefs.edit().putLong(LAST_DOWNLOAD_TIME_KEY, time).commit();
    }

    public int getJobId() {
        return jobId;
    }

    /**
     * Returns false when the app has been unused for at least the inactivity limit. Otherwise
     * returns true once downloadIntervalMillis has passed since the last stored success. With
     * nothing stored, the default of 0 makes the first check due.
     */
    public boolean isDownloadDue(Context context) {
        long timeNow = System.currentTimeMillis();

        Long inactivityLimit = getInactivityLimit();

        if (inactivityLimit != null && context.getApplicationContext() instanceof AppLibraryApp) {
            AppLibraryApp app = (AppLibraryApp) context.getApplicationContext();

            // With the default limit, an app last used 432000000 ms or more ago gets no download
            // until it is used again.
            if (timeNow - app.getLastAppUseMillis() >= inactivityLimit) {
                return false;
            }
        }

        SharedPreferences prefs = getPreferences(context);
        long lastDownloadTime = prefs.getLong(LAST_DOWNLOAD_TIME_KEY, 0);

        // If the clock is set before the stored time, this is negative. The download is then not
        // due until the clock passes the stored time by the full interval.
        long downloadInterval = timeNow - lastDownloadTime;

        return downloadInterval >= downloadIntervalMillis;
    }

    /**
     * Schedules the next run and stores the time only on success. With the defaults, the next run
     * comes 24 h after a success and 8 h after a failure or not-due run.
     */
    public void onDownloadFinished(Context context, boolean success) {
        long time = System.currentTimeMillis();
        long delay = success ? downloadIntervalMillis : retryIntervalMillis;
        if (success) {
            saveLastDownloadTime(context, time);
        }
        enqueueWork(context, delay, false);
    }

    /**
     * Sets an optional listener which will receive callbacks from content download task and obtained data handling.
     *
     * @param l Listener to set.
     */
    public void setListener(ContentDataListener l) {
        listener = l;
    }

    /**
     * Sets job id (default value is {@link #DEFAULT_JOB_ID}).
     *
     * @param id Job id value to set.
     */
    public void setJobId(int id) {
        jobId = id;
    }

    /**
     * Sets time after which to download content again if last download failed or wasn't due.<br/>
     * Default value is {@link #RETRY_INTERVAL}.
     */
    public void setRetryIntervalMillis(long val) {
        retryIntervalMillis = val;
    }

    /**
     * Sets the minimal time between successful content downloads.<br/>
     * Default value is {@link #DOWNLOADING_TIME}.
     */
    public void setDownloadIntervalMillis(long val) {
        downloadIntervalMillis = val;
    }

    /**
     * Requests download (i.e. enqueue download work).
     *
     * @param context Any context (can be application context).
     */
    public void requestDownload(Context context) {
        enqueueDownload(context, false);
    }

    /**
     * Enqueues download work, in which the worker from {@link #getWorkerClass()} downloads content.<br/>
     * It can be used to manually request download from code (e.g. button in options view).
     *
     * @param context Any context (can be application context).
     * @param disableNotification <code>true</code>if content update should be without notification, <code>false</code> if notification message should appear.
     */
    public void enqueueDownload(Context context, boolean disableNotification) {
        // Uses the one-second minimum delay and replaces any pending run with this work name.
        enqueueWork(context, 1000, disableNotification);
    }

    protected WorkRequest.Builder createWorkRequestBuilder(Context context, boolean disableNotification) {
        Data.Builder dataBuilder = new Data.Builder();

        // The whole helper, including factory and listener, is parcelled into the work data and
        // must survive marshalling. WorkManager Data has a size limit.
        dataBuilder.putString(ContentDownloadingService.EXTRA_CONTENT_HELPER, Base64.encodeToString(ParcelableUtil.marshall(this), 0));
        dataBuilder.putBoolean(ContentDownloadingService.EXTRA_DISABLE_NOTIFICATION, disableNotification);

        Data data = dataBuilder.build();

        Constraints.Builder constraintsBuilder = new Constraints.Builder();

        // The worker runs only once a network connection is available.
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);

        Constraints constraints = constraintsBuilder.build();

        return new OneTimeWorkRequest.Builder(getWorkerClass()).setInputData(data).addTag(getWorkName()).setConstraints(constraints);
    }

    protected boolean enqueueWork(Context context, long delay, boolean disableNotification) {
        WorkRequest.Builder builder = createWorkRequestBuilder(context, disableNotification);

        // Delays under one second, including zero or negative ones, are raised to 1000 ms.
        builder.setInitialDelay(Math.max(1000, delay), TimeUnit.MILLISECONDS);

        OneTimeWorkRequest work = (OneTimeWorkRequest) builder.build();

        try {
            WorkManager workManager = WorkManager.getInstance(context);

            // REPLACE under one name per helper class leaves only the latest request. It cancels a
            // scheduled retry, the next regular run, or a running one.
            workManager.enqueueUniqueWork(getWorkName(), ExistingWorkPolicy.REPLACE, Collections.singletonList(work));
        } catch (IllegalStateException e) {
            // WorkManager.getInstance throws IllegalStateException when WorkManager is not
            // initialized. The request is then dropped and false is returned.
            Log.e("ContentHelper", getClass().getSimpleName() + ": dispatchDownloadingJob failed", e);

            return false;
        }

        return true;
    }

    /**
     * Returns {@link Long} instance (i.e. object having non-<code>null</code> value) in case download shouldn't happen when
     * app wasn't used for that long time.<br/>
     * By default five days are returned.
     */
    public Long getInactivityLimit() {
        // 432000000 ms is 5 days. An override returning null disables the inactivity check.
        return 432000000L;
    }

    public ContentDataListener getListener() {
        return listener;
    }

    @SuppressWarnings("rawtypes")
    public ConfigDataManager getConfigDataManager(Application application) {
        return dataManagerFactory.createConfigDataManager(application);
    }

    /**
     * <b>Implementation from Parcelable interface.</b>
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * <b>Implementation from Parcelable interface.</b>
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field by field, since both sides read
        // sequentially.
        dest.writeInt(contentId);
        // Written with Java serialization, so the factory class must stay serialization-compatible
        // with work that is already enqueued.
        dest.writeSerializable(dataManagerFactory);
        dest.writeLong(downloadIntervalMillis);
        dest.writeLong(retryIntervalMillis);
        dest.writeInt(jobId);
        dest.writeParcelable(listener, 0);
    }

    /**
     * <b>Implementation from Parcelable interface.</b>
     */
    public static final Parcelable.Creator<ContentHelper> CREATOR = new Parcelable.Creator<ContentHelper>() {
        @Override
        public ContentHelper createFromParcel(Parcel in) {
            return new ContentHelper(in);
        }

        @Override
        public ContentHelper[] newArray(int size) {
            return new ContentHelper[size];
        }
    };

    /**
     * Returns class of worker associated with this Helper
     *
     * @return Worker class.
     */
    protected Class<? extends ListenableWorker> getWorkerClass() {
        return ContentDownloadingService.class;
    }

    /**
     * Returns unique name of this work
     *
     * @return canonicalName of Helper's class.
     */
    protected String getWorkName() {
        // Different helper subclasses don't replace each other's work. Two instances of the same
        // class with different contentId share one name.
        return getClass().getCanonicalName();
    }

    /**
     * <b>Instance creation by Parcelable.</b>
     */
    protected ContentHelper(Parcel in) {
        contentId = in.readInt();
        dataManagerFactory = (IContentDataManagerFactory) in.readSerializable();
        downloadIntervalMillis = in.readLong();
        retryIntervalMillis = in.readLong();
        jobId = in.readInt();
        listener = in.readParcelable(ContentDataListener.class.getClassLoader());
    }

}
