/*
 * Download work is inherited from ContentDownloadingService. This subclass only names
 * AppAdButtonContentHelper.CREATOR as its creator and keeps the two-argument worker constructor.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

/**
 * Worker that downloads the app-ad button config for {@link AppAdButtonContentHelper}.
 */
public class AppAdButtonDownloadingService extends ContentDownloadingService {

    /**
     * WorkManager builds workers through this (Context, WorkerParameters) signature, so it must
     * stay public and unchanged.
     */
    public AppAdButtonDownloadingService(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    protected Parcelable.Creator<? extends ContentHelper> getCreator() {
        return AppAdButtonContentHelper.CREATOR;
    }
}
