/*
 * All download work is inherited from ContentDownloadingService. This subclass only supplies
 * PromotionContentHelper.CREATOR and keeps the two-argument constructor WorkManager instantiates
 * workers with.
 */
package com.mobile.bizo.promotion;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

/**
 * Worker that downloads the promotion config; restores the marshalled PromotionContentHelper.
 */
public class PromotionDownloadingService extends ContentDownloadingService {

	public PromotionDownloadingService(Context appContext, WorkerParameters params) {
		super(appContext, params);
	}

	@Override
	protected Parcelable.Creator<? extends ContentHelper> getCreator() {
		return PromotionContentHelper.CREATOR;
	}
}
