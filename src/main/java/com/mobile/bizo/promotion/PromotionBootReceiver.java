/*
 * Reschedules the promotion notification alarm when the boot broadcast arrives, since the alarm
 * set by PromotionContentHelper.scheduleNotification is lost on reboot. It runs the base
 * receiver's work first, then looks up the app-wide helper and current promotion, and schedules
 * only when both exist.
 */
package com.mobile.bizo.promotion;

import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.content.AbstractContentBootReceiver;
import com.mobile.bizo.content.ContentHelper;

public class PromotionBootReceiver extends AbstractContentBootReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class gets its boot handling before this receiver adds the alarm.
		super.onReceive(context, intent);
		
		ContentHelper contentHelper = getContentHelper(context);
		PromotionData promotionData = ((AppLibraryApp) context.getApplicationContext()).getPromotionData();
		
		// The cast assumes the helper returned by getContentHelper() is a PromotionContentHelper, which
		// getPromotionContentHelper provides.
		if (contentHelper != null && promotionData != null) {
			((PromotionContentHelper) contentHelper).scheduleNotification(context, promotionData);
		}
	}

	@Override
	public ContentHelper getContentHelper(Context context) {
		// Supplies the helper that both the base class and onReceive use.
		return ((AppLibraryApp) context.getApplicationContext()).getPromotionContentHelper();
	}
}
