/*
 * Started service that hands each execute request to the shared AlarmScheduler. It stops itself
 * when the scheduler calls onTaskComplete. A null intent, or one with any other action, stops the
 * service at once. START_NOT_STICKY keeps the system from recreating the service after it is
 * killed.
 */
package com.privito.sdk.insights;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.privito.sdk.logger.Logger;

public class ScheduleAlarmService extends Service implements AlarmScheduler.CompletionCallback {

    private int startId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logPrivate("Insights | start " + (intent == null ? "null" : intent.toUri(0)));
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_EXECUTE.equals(action)) {
            // Stored so that onTaskComplete can pass it to stopSelf; a later request overwrites it
            // with the newer id.
            this.startId = startId;
            AlarmScheduler.InstanceHolder.instance.schedule(this, this);
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskComplete() {
        stopSelf(startId);
    }

    static final String ACTION_EXECUTE = "com.privito.sdk.insights.ACTION_EXECUTE";

    static Intent createExecuteIntent(Context context) {
        return new Intent(context, ScheduleAlarmService.class).setAction(ACTION_EXECUTE);
    }
}
