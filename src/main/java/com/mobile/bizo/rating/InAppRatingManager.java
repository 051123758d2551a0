/*
 * Shows the Play in-app review at most once per prepared request. prepareAsync fetches a
 * ReviewInfo in the background and stores it under reviewInfoLock. launchRating uses it, clears it
 * and records the launch time in private preferences. So prepareAsync must complete before each
 * launch, including after an earlier launch.
 */
package com.mobile.bizo.rating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

public class InAppRatingManager {
	protected static final String PREFERENCES_NAME = "inapprating_preferences";
	protected static final String RATING_LAST_SHOWN_TIME_KEY = "inapprating_last_shown_time";

	protected ReviewInfo reviewInfo;
	/**
	 * Guards reviewInfo between the async completion listener and launchRating.
	 */
	protected final Object reviewInfoLock = new Object();

	protected SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	protected long getRateLastShownTime(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// Returns -1 if a rating was never launched.
		return preferences.getLong(RATING_LAST_SHOWN_TIME_KEY, -1L);
	}

	public boolean isPrepared() {
		return reviewInfo != null;
	}

	public void launchRating(Activity activity) {
		synchronized (reviewInfoLock) {
			// Does nothing when no ReviewInfo has arrived yet or the last one was already used.
			if (isPrepared()) {
				ReviewManager reviewManager = ReviewManagerFactory.create(activity);

				Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
				flow.addOnCompleteListener(task -> {
				});

				// Reset review so that it can not be launched again
				reviewInfo = null;
				// The time is stored when the flow is launched, not when it finishes.
				updateRateLastShownTime(activity);
			}
		}
	}

	public void prepareAsync(Context context) {
		ReviewManager reviewManager = ReviewManagerFactory.create(context);
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			synchronized (reviewInfoLock) {
				if (task.isSuccessful()) {
					reviewInfo = task.getResult();
				} else {
					// A failed request also drops any ReviewInfo kept from before.
					reviewInfo = null;
				}
			}
		});
	}

	protected void updateRateLastShownTime(Context context) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(RATING_LAST_SHOWN_TIME_KEY, System.currentTimeMillis());
		// commit writes to storage synchronously before returning.
		editor.commit();
	}
}
