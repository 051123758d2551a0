/*
 * Receives the alarm set by PromotionContentHelper.scheduleNotification and decides whether to
 * post the promotion notification. It reads the helper, promotion and notification config from the
 * app, then runs a chain of checks: the app allows it, the data exists, it was not shown before,
 * it is active by the device clock, and the saved TrueTime stamp is not past the end. Only when
 * all pass does it show the notification and then mark it shown.
 */
package com.mobile.bizo.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;

import java.util.Date;

public class PromotionNotificationPublisher extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// allows us to get contentHelper, promotionData and notificationConfig
		AppLibraryApp app = ((AppLibraryApp) context.getApplicationContext());

		PromotionContentHelper contentHelper = app.getPromotionContentHelper();
		if (contentHelper == null) {
			Log.i("PromotionNotificationPublisher", "promotion helper null, aborting");
			return;
		}
		
		PromotionData promotionData = app.getPromotionData();
		PromotionContentHelper.PromotionNotificationConfig notificationConfig = app.getPromotionNotificationData();
		
		// The app can veto the notification even when a promotion exists.
		boolean canShowNotification = app.canShowPromotionNotification();

		if (!canShowNotification) {
			Log.i("PromotionNotificationPublisher", "promotion notification disabled, aborting");
			return;
		}
		if (promotionData == null || notificationConfig == null) {
			Log.i("PromotionNotificationPublisher", "promotion data not found, aborting");
			return;
		}
		
		// Keyed by the start string, so a promotion is shown at most once per start value.
		boolean wasNotificationShown = contentHelper.wasNotificationShown(context, promotionData);
		if (wasNotificationShown) {
			Log.i("PromotionNotificationPublisher", "notification already showed, aborting");
			return;
		}
		
		boolean isPromotionActive = promotionData.isActive();
		if (!isPromotionActive) {
			Log.i("PromotionNotificationPublisher", "promotion is not active, aborting");
			return;
		}
	
		Date lastTrueTime = contentHelper.getLastTrueTime(context);
		// A second end check using the time saved by saveTrueTime, which may come from the
		// network. An unsaved stamp reads as the epoch and never counts as expired.
		boolean isPromotionExpired = lastTrueTime.after(promotionData.getEndDate());
		if (isPromotionExpired) {
			Log.i("PromotionNotificationPublisher", "promotion ended, aborting");
			return;
		}
		
		contentHelper.showNotification(context, promotionData, notificationConfig);
		// The flag is set only after the notification is posted. Later alarms, and reschedules
		// from downloads or boot, then stop at the check above.
		contentHelper.setNotificationShown(context, promotionData, true);
	}
}
