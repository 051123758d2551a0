/*
 * Receives broadcasts and starts ScheduleAlarmService with its execute action when the action is
 * the SDK's own collect action or a boot, power-connected, date, time or time-zone change. Null
 * intents and any other action are ignored. createCollectIntent builds the explicit intent that
 * carries the collect action.
 */
package com.privito.sdk.insights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privito.sdk.logger.Logger;

public class ScheduleAlarmReceiver extends BroadcastReceiver {

    static Intent createCollectIntent(Context context) {
        return new Intent(context, ScheduleAlarmReceiver.class).setAction("com.privito.sdk.COLLECT");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logPrivate("Insights | receive " + (intent == null ? "null" : intent.toUri(0)));
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        // The collect string must match the one set in createCollectIntent exactly, or alarm
        // intents are ignored.
        boolean startService = "com.privito.sdk.COLLECT".equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_POWER_CONNECTED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action);
        if (startService) {
            context.startService(ScheduleAlarmService.createExecuteIntent(context));
        }
    }

}
