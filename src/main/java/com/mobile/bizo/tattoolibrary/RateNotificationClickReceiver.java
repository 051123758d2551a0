package com.mobile.bizo.tattoolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the tap on the rate reminder: opens the app and asks it to show the rate flow.
 */
public class RateNotificationClickReceiver extends BroadcastReceiver {
  public static final String EXTRA_SHOW_RATE = "rateNotificationClicked";

  @Override
  public void onReceive(Context context, Intent intent) {
    // The application must be a TattooLibraryApp, or this cast throws.
    Intent appIntent = ((TattooLibraryApp) context.getApplicationContext()).getMainActivityIntent();
    // Starting an activity from a receiver's context needs NEW_TASK; CLEAR_TOP reuses an open main
    // screen instead of stacking another.
    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    appIntent.putExtra(EXTRA_SHOW_RATE, true);
    context.startActivity(appIntent);
  }
}
