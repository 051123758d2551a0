/*
 * Background worker for the extra tattoos download; it adds only the creator that rebuilds the
 * ExtraTattoosContentHelper it was given.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

/**
 * Worker that downloads the extra tattoos' config; restores the marshalled ExtraTattoosContentHelper.
 */
public class ExtraTattoosDownloadingService extends ContentDownloadingService {

	public ExtraTattoosDownloadingService(Context appContext, WorkerParameters params) {
		super(appContext, params);
	}

	@Override
	protected Parcelable.Creator<? extends ContentHelper> getCreator() {
		return ExtraTattoosContentHelper.CREATOR;
	}
}
