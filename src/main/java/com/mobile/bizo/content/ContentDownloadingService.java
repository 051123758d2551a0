/*
 * Rebuilds a ContentHelper from the work's Base64 input data, then either skips or runs the data
 * manager's asynchronous config download, passing each callback on to the helper's optional
 * listener. The returned future is completed later, from whichever callback ends the run. Every
 * path except a missing helper sets success and calls onDownloadFinished. That call records the
 * time on success and enqueues the next run with either the download or the retry delay.
 */
package com.mobile.bizo.content;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.BadParcelableException;
import android.os.Parcelable;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;

import java.io.InvalidClassException;
import java.util.List;
import java.util.Map;

/**
 * Worker used for downloading content configs.<br/><br/>
 * The {@link ContentHelper} is passed marshalled in the input data.
 */
public class ContentDownloadingService extends ListenableWorker {

    /**
     * Key for the Base64 string of the marshalled helper, written by
     * ContentHelper.createWorkRequestBuilder.
     */
    public static final String EXTRA_CONTENT_HELPER = "contentHelper";

    /**
     * Key for a boolean flag, read as false when absent.
     */
    public static final String EXTRA_DISABLE_NOTIFICATION = "disableNotification";
    protected Data inputData;


    public ContentDownloadingService(Context appContext, WorkerParameters params) {
        super(appContext, params);
        // Cached so that startWork and extractContentHelper read the same input data.
        inputData = params.getInputData();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public ListenableFuture<Result> startWork() {
        final Context context = getApplicationContext();

        // The future is returned at once and set only later, by a download callback or one of the
        // early branches.
        final SettableFuture<Result> future = SettableFuture.create();

        final ContentHelper helper = extractContentHelper(inputData);

        // Null when the input data is absent, cannot be unmarshalled, or holds a factory that
        // cannot build a manager.
        if (helper == null) {
            Log.e("ContentDownloadingService", "No ContentHelper in job's extras, aborting");
            // Ends without onDownloadFinished, so this run schedules no follow-up work.
            future.set(Result.failure());
            return future;
        }
        final ConfigDataManager manager = helper.getConfigDataManager((Application) getApplicationContext());
        manager.setDisableNotification(inputData != null ? inputData.getBoolean(EXTRA_DISABLE_NOTIFICATION, false) : false);

        // When a download is not due or already in progress, onDownloadFinished(false) enqueues
        // the work again after the retry interval, so the schedule keeps running.
        if (!helper.isDownloadDue(context) || manager.isDownloadInProgress()) {
            future.set(Result.success());
            helper.onDownloadFinished(context, false);
        } else {
            final ContentDataListener dataListener = helper.getListener();

            manager.downloadConfigurationAsync(new ConfigDataManager.ConfigDataListener() {
                @Override
                public void onConfigDownloadingFailed(ConfigDataManager dataManager) {
                    Log.i("test","ContentDownloadingService onConfigDownloadingFailed");

                    if (dataListener != null) {
                        dataListener.onDownloadingFailed(getApplicationContext(), dataManager);
                    }

                    // The result is set before onDownloadFinished enqueues replacement work under
                    // the same unique name.
                    future.set(Result.success());

                    helper.onDownloadFinished(context, false);
                }

                @Override
                public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager dataManager,
                                                                         List<Map<String, String>> entries) {
                    Log.i("test","ContentDownloadingService onConfigEntriesObtained");
                    if (dataListener != null) {
                        // The listener's returned list goes back to the data manager in place of
                        // the raw entries.
                        return dataListener.onEntriesObtained(getApplicationContext(), dataManager, entries);
                    }
                    return entries;
                }

                @Override
                public void onConfigEntriesPersisted(ConfigDataManager dataManager, List<Map<String, String>> entries) {
                    Log.i("test","ContentDownloadingService onConfigEntriesPersisted");

                    if (dataListener != null) {
                        dataListener.onEntriesPersisted(getApplicationContext(), dataManager, entries);
                    }

                    future.set(Result.success());

                    // Passing true stores the current time as the last download and delays the
                    // next run by the full download interval.
                    helper.onDownloadFinished(context, true);
                }
            });
        }

        return future;
    }


    protected ContentHelper extractContentHelper(Data i) {
        ContentHelper contentHelper = null;
        if (i != null) {
            try {
                String marshalledContentHelper = i.getString(EXTRA_CONTENT_HELPER);

                // Flag 0 is Base64.DEFAULT; getCreator lets a subclass unmarshall its own helper
                // type.
                contentHelper = ParcelableUtil.unmarshall(Base64.decode(marshalledContentHelper != null ? marshalledContentHelper : "", 0), getCreator());
            } catch (RuntimeException e) {
                // Only class-resolution failures and bad parcels are logged and yield null; any
                // other runtime exception is rethrown.
                if (e.getCause() instanceof InvalidClassException || e.getCause() instanceof ClassNotFoundException ||
                        e instanceof BadParcelableException) {
                            Log.e("ContentDownloadingService", "extractContentHelperFromExtras exception", e);
                        } else {
                    throw e;
                }
            } finally {
                // Building a manager here turns a helper whose factory throws into null, so
                // startWork's single null check also covers that case.
                if (contentHelper != null) {
                    try {
                        contentHelper.getConfigDataManager((Application) getApplicationContext());
                    } catch (Throwable e) {
                        contentHelper = null;
                        Log.e("ContentDownloadingService", "extractContentHelperFromExtras exception", e);
                    }
                }
            }
        }
        return contentHelper;
    }

    /**
     * A ContentHelper subclass needs its matching worker to override this with its own CREATOR.
     */
    protected Parcelable.Creator<? extends ContentHelper> getCreator() {
        return ContentHelper.CREATOR;
    }
}
