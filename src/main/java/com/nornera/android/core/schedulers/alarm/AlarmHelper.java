package com.nornera.android.core.schedulers.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.nornera.android.core.AppContext;
import com.nornera.android.core.annotations.VisibleForTesting;
import com.nornera.android.core.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton that keeps one AlarmInfo per alarm id and schedules it with AlarmManager,
 * using ELAPSED_REALTIME_WAKEUP timing.
 */
public class AlarmHelper
{
	private static final String TAG = Logger.makeTag(AlarmHelper.class);

	public static final int ALARM_CODE_GEOFENCE_TRANSITION = 0;

	private static AlarmHelper instance;
	/**
	 * Concurrent map, because alarms can be enabled and disabled from different threads. An entry
	 * must exist here before a PendingIntent can be built for its id.
	 */
	private Map<Integer, AlarmInfo> alarms;

	private AlarmHelper(Context context)
	{
		AppContext.set(context);
		alarms = new ConcurrentHashMap<>();
	}

	private PendingIntent getPendingIntent(int alarmId)
	{
		return createPendingIntent(alarmId, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Returns null when no AlarmInfo is registered for the id. The request code is the alarm id,
	 * so each id maps to its own PendingIntent. The same id with the same action and receiver
	 * matches an existing PendingIntent.
	 */
	private PendingIntent createPendingIntent(final int alarmId, final int flag)
	{
		PendingIntent pitPendingIntent = null;
		AlarmInfo info = alarms.get(alarmId);
		if (info != null)
		{
			Intent broadcastIntent = new Intent(AppContext.get(),
					info.getReceiver());
			broadcastIntent.setAction(info.getAction());
			broadcastIntent.setPackage(AppContext.get().getPackageName());
			pitPendingIntent = PendingIntent.getBroadcast(AppContext.get(), alarmId,
					broadcastIntent, flag);
		}
		return pitPendingIntent;

	}

	private static PendingIntent getPendingIntentFor(Context context,
													 int alarmId)
	{
		AlarmHelper helper = getInstance(context);
		return helper.getPendingIntent(alarmId);
	}

	private void onAlarmScheduled(long nextLatency, AlarmInfo info)
	{
		// Intentionally empty
	}

	/**
	 * FLAG_NO_CREATE only looks up an existing PendingIntent. This reports true only when the id
	 * is in the map and the system still holds a matching intent.
	 */
	private boolean isAlarmSet(int alarmId)
	{
		return createPendingIntent(alarmId, PendingIntent.FLAG_NO_CREATE) != null;
	}
	/**
	 * Cancel an existing alarm, if one is set. This method will remove the
	 * alarm from the alarm queue, so it will not be sent anymore.
	 *
	 * @param context A {@link Context}
	 * @param alarmId An integer that identifies an alarm.
	 */
	public static void disableAlarm(Context context, int alarmId)
	{
		getInstance(context).disableAlarm(alarmId);
	}

	/**
	 * Enable a new alarm, schedule it to be sent after a period of time. If an
	 * alarm with the same ID already exists it will be replaced.
	 *
	 * @param context   Application context
	 * @param alarmId   An integer that identifies this alarm.
	 * @param alarmInfo A {@link AlarmInfo} that describes this alarm.
	 * @return true for successfully scheduled alarms or false otherwise.
	 */
	public static boolean enableAlarm(Context context, int alarmId, AlarmInfo alarmInfo)
	{
		return getInstance(context).enableAlarm(alarmId, alarmInfo);
	}

	/**
	 * Method to obtain an instance of this class. The instances are not
	 * persisted through device restarts.
	 *
	 * @param context A {@link Context}
	 * @return An instance of {@link AlarmHelper}
	 */
	public synchronized static AlarmHelper getInstance(Context context)
	{
		// Only the first caller's context is kept. Later calls reuse the instance and ignore their
		// context argument.
		if (instance == null)
		{
			instance = new AlarmHelper(context);
		}
		return instance;
	}

	/**
	 * Reset singleton instance
	 */
	@VisibleForTesting
	public static void reset()
	{
		instance = null;
	}

	/**
	 * Cancel an existing alarm, if one is set. This method will remove the
	 * alarm from the alarm queue, so it will not be sent anymore.
	 *
	 * @param alarmId An integer that identifies an alarm.
	 */
	@VisibleForTesting
	public void disableAlarm(int alarmId)
	{
		// When the id is not registered, or its PendingIntent is gone, nothing is cancelled and
		// the map entry stays.
		if (isAlarmSet(alarmId))
		{
			PendingIntent pitPendingIntent = getPendingIntentFor(AppContext.get(),
					alarmId);
			AlarmManager alarmManager = (AlarmManager) AppContext.get()
					.getSystemService(Context.ALARM_SERVICE);
			// Cancelling in AlarmManager stops delivery. Cancelling the PendingIntent as well
			// makes later FLAG_NO_CREATE lookups return null.
			alarmManager.cancel(pitPendingIntent);
			pitPendingIntent.cancel();
			alarms.remove(alarmId);
		}
	}

	/**
	 * Enable a new alarm, schedule it to be sent after a period of time. If an
	 * alarm with the same ID already exists it will be replaced.
	 *
	 * @param alarmId   An integer that identifies this alarm.
	 * @param alarmInfo A {@link AlarmInfo} that describes this alarm.
	 * @return true for successfully scheduled alarms or false otherwise.
	 */
	@VisibleForTesting
	public boolean enableAlarm(int alarmId, AlarmInfo alarmInfo)
	{
		boolean scheduled = false;
		// The info is stored before scheduling because getPendingIntent reads it back from the
		// map. Storing it under an existing id replaces the old alarm.
		alarms.put(alarmId, alarmInfo);
		// The trigger time is absolute elapsed time. For example, a latency of 600000 with
		// elapsedRealtime at 1000 gives 601000.
		long now = SystemClock.elapsedRealtime();
		long nextLatency = alarmInfo.getLatency() + now;
		// This is false only for a negative latency, or when the sum overflows, and then the alarm
		// is disabled instead. A latency of 0 fires immediately.
		if (nextLatency >= now)
		{
			AlarmManager alarmManager = (AlarmManager) AppContext.get()
					.getSystemService(Context.ALARM_SERVICE);
			// A positive interval makes the alarm repeat every interval milliseconds after the
			// first trigger.
			if (alarmInfo.isRepeating())
			{
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						nextLatency, alarmInfo.getInterval(),
						getPendingIntent(alarmId));
			} else
			{
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						nextLatency, getPendingIntent(alarmId));
			}
			onAlarmScheduled(nextLatency, alarmInfo);
			scheduled = true;
		} else
		{
			disableAlarm(alarmId);
		}
		return scheduled;
	}
}
