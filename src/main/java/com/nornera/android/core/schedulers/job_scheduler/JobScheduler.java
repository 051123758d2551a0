package com.nornera.android.core.schedulers.job_scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.nornera.android.core.CoreReceiver;
import com.nornera.android.core.annotations.AccessedByTests;
import com.nornera.android.core.annotations.VisibleForTesting;
import com.nornera.android.core.data.local.SharedPreferencesManager;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.schedulers.alarm.AlarmHelper;
import com.nornera.android.core.schedulers.alarm.AlarmInfo;
import com.nornera.android.core.util.TimeUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Persists jobs by key in shared preferences and drives them through alarms. Status 0 never
 * scheduled, 1 waiting, 2 in progress. Alarm id 1 is reserved for the recovery alarm, so job ids
 * should not use it.
 */
public class JobScheduler
{

	private static final String TAG = Logger.makeTag(JobScheduler.class);

	@VisibleForTesting
	static final long RECOVERY_INTERVAL = TimeUnit.MINUTES.toMillis(10);

	private Context context;

	@AccessedByTests
	private Map<String, Job> jobs;

	@AccessedByTests
	private ControlsView jobStarter;

	private static JobScheduler instance;

	@VisibleForTesting
	protected JobScheduler(Context context)
	{
		// Store application context
		this.context = context.getApplicationContext();

		// Initialize state controller
		jobStarter = new ControlsView();

		// Restore jobs state
		restoreJobs(loadJobKeys());

		// Check jobs state / last execution
		retryPendingJobs();
	}

	/**
	 * Load {@link JobScheduler} for the given context.
	 *
	 * @param context A {@link Context} instance.
	 * @return {@link JobScheduler} instance.
	 */
	public synchronized static JobScheduler getInstance(Context context)
	{
		if (instance == null)
		{
			// Create new JobScheduler instance
			instance = new JobScheduler(context);
		}
		return instance;
	}

	@VisibleForTesting
	public static void reset(Context context)
	{
		if (instance != null)
		{
			JobScheduler.cancelAll(context);
			// jobs is nulled after cancelAll has already cleared and unpersisted everything. Any
			// later call on this old instance would fail.
			instance.jobs = null;
		}

		// Reset wrapped instances
		AlarmHelper.reset();

		// Reset singleton instance
		instance = null;
	}

	public static void onReceive(Context context, Intent intent)
	{
		JobScheduler.getInstance(context).onReceive(intent);
	}

	public static void onReceiveRecovery(Context context)
	{
		JobScheduler.getInstance(context).onReceiveRecovery();
	}

	@VisibleForTesting
	public void onReceive(Intent intent)
	{
		if (intent != null)
		{
			String key = intent.getAction();

			// Ensure this action is handled by JobScheduler
			if (!jobs.containsKey(key))
			{
				return;
			}

			Job job = jobs.get(key);
			if (job != null)
			{
				// Ensure the job can be started now
				if (jobStarter.canStart(context, job))
				{
					// Schedule next check in 10 minutes
					scheduleRecoveryAlarm();

					if (invokeOnStartJob(job.getJobClass(), job))
					{
						if (job.isPeriodic())
						{
							// Reschedule job
							job.mNextAlarm = TimeUtils.convertElapsedIntervalToDate(SystemClock.elapsedRealtime() + job.getInterval());
						}

						// Update job state to in progress
						setJobStatus(job, 2);
					}
					else
					{
						// onStartJob returned false or failed: periodic jobs
						// are reset, other jobs are cancelled
						handleAlarm(job.getId());
					}
				}
				else
				{
					// The job cannot start at the moment. Retry job in a
					// while
					retryJob(job);
				}
			}
		}
	}

	@VisibleForTesting
	public void onReceiveRecovery()
	{
		retryPendingJobs();
	}

	static void cancelAll(Context context)
	{
		JobScheduler scheduler = JobScheduler.getInstance(context);
		scheduler.cancelAllJobs();
	}

	public static void cancel(Context context, int id)
	{
		JobScheduler scheduler = JobScheduler.getInstance(context);
		scheduler.cancelJob(id);
	}

	private void cancelAllJobs()
	{
		Set<String> keys = jobs.keySet();
		for (String key : keys)
		{
			Job job = jobs.get(key);
			if (job != null)
			{
				// Cancel current job
				AlarmHelper.disableAlarm(context, job.getId());
				// Remove job from persisted list
				job.clear(context);
			}
		}
		// Disable recovery alarm
		disableRecoveryAlarm();

		// Reset jobs
		jobs.clear();

		// Remove jobs preferences
		clearPreferences();
	}

	private void handleAlarm(int type)
	{
		String key = Job.keyOf(type);
		if (jobs.containsKey(key))
		{
			Job job;
			job = jobs.get(key);
			if (job != null)
			{
				if (job.isPeriodic())
				{
					// Reset number of tries
					job.mNumTries = 0;
					// Reset job state to waiting
					setJobStatus(job, 1);
				}
				else
				{
					// Cancel execution
					cancelJob(job.getId());
				}
			}
		}

		// Schedule next verification in 'x' minutes
		if (hasJobInProgress())
		{
			scheduleRecoveryAlarm();
		}
		else
		{
			disableRecoveryAlarm();
		}
	}

	@VisibleForTesting
	boolean rescheduleJob(Job job)
	{
		boolean scheduled = false;

		// Increment number of tries
		job.mNumTries++;

		// Retrieve retry delay; backoff policy 0 is linear
		long delay;
		if (job.getBackoffPolicy() == 0)
			delay = getLinearBackoff(job);
		else
			delay = getExponentialBackoff(job);

		// A cap of 0 or less means no cap.
		if (job.getMaxBackoffDelay() > 0 && delay > job.getMaxBackoffDelay())
			delay = job.getMaxBackoffDelay();

		// If scheduling fails, the try count stays increased but the status and next alarm are
		// left unchanged.
		if (scheduleJobAlarm(job, delay))
		{
			// Update next alarm
			job.mNextAlarm = TimeUtils.convertElapsedIntervalToDate(delay + SystemClock.elapsedRealtime());

			// Update job state to waiting
			setJobStatus(job, 1);

			scheduled = true;
		}
		return scheduled;
	}

	private void cancelJob(int type)
	{
		String key = Job.keyOf(type);
		if (jobs.containsKey(key))
		{
			Job job = jobs.get(key);
			if (job != null)
			{
				// Cancel job
				AlarmHelper.disableAlarm(context, type);
				// Remove job from persisted list
				job.clear(context);

				// Remove job from alive list
				jobs.remove(key);

				// Persist updated keys
				saveJobKeys();
			}
		}
	}

	private void setJobStatus(Job job, int status)
	{
		job.mStatus = status;
		job.save(context);
	}

	private boolean invokeOnStartJob(Class<?> clazz, Job job)
	{
		boolean accepted = false;
		try
		{
			Method method = clazz.getDeclaredMethod("onStartJob", new Class[]{Job.class});

			method.setAccessible(true);

			// A static method is required because the receiver argument is null. A null return
			// throws when unboxed, and that is caught below.
			accepted = (Boolean) method.invoke(null, new Object[]{job});
		} catch (Throwable e)
		{
			// Any failure counts as not started
		}
		return accepted;
	}

	private void retryJob(Job job)
	{
		if (!rescheduleJob(job))
		{
			// Cancel this job. We cannot retry it
			cancelJob(job.getId());
		}
	}

	private static SharedPreferencesManager.Entry getPreferencesEntry(Context context)
	{
		return SharedPreferencesManager.getInstance(context)
				.getEntry("com.nornera.android.core.schedulers.job_scheduler.JobScheduler");
	}

	// Schedule alarm to flag a recovery check
	private void scheduleRecoveryAlarm()
	{
		AlarmInfo alarmInfo = new AlarmInfo.Builder()
				.setAction("com.nornera.android.O4B3O4NJHA6745W3VSFO")
				.setReceiver(CoreReceiver.class)
				.setDescription("Recovery Alarm")
				.setLatency(RECOVERY_INTERVAL)
				.setInterval(RECOVERY_INTERVAL)
				.build();

		// Alarm id 1 is reserved for the recovery alarm
		AlarmHelper.enableAlarm(context, 1, alarmInfo);
	}

	private void disableRecoveryAlarm()
	{
		AlarmHelper.disableAlarm(context, 1);
	}

	private void restoreJobs(Set<String> keys)
	{
		// Restore jobs
		jobs = new ConcurrentHashMap<>();
		for (String key : keys)
		{
			Job job = new Job(context, Job.idOf(key));
			jobs.put(key, job);
		}
	}

	private boolean scheduleJobAlarm(Job job, long delay)
	{
		// Schedule alarm for this job
		AlarmInfo.Builder alarmInfoBuilder = new AlarmInfo.Builder()
				.setAction("com.nornera.android.9YYWSTGWKXE6QF8UUAYJ")
				.setDescription(job.getDescription())
				.setReceiver(CoreReceiver.class)
				.setLatency(delay);

		if (job.isPeriodic())
			alarmInfoBuilder.setInterval(job.getInterval());

		return AlarmHelper.enableAlarm(context, job.getId(), alarmInfoBuilder.build());
	}

	private long getExponentialBackoff(Job job)
	{
		long delay = 0;
		if (job.mNumTries > 0)
		{
			// With a backoff delay of 1000, tries 1, 2 and 3 give 1000, 2000 and 4000. Large try
			// counts can exceed the range of long, which is why the later cap matters.
			delay = (long) (job.getBackoffDelay() * (Math.pow(2, job.mNumTries - 1)));
		}
		return delay;
	}

	private long getLinearBackoff(Job job)
	{
		long delay = 0;
		if (job.mNumTries > 0)
		{
			// With a backoff delay of 1000, tries 1, 2 and 3 give 1000, 2000 and 3000.
			delay = (job.getBackoffDelay() * job.mNumTries);
		}
		return delay;
	}

	private boolean hasJobInProgress()
	{
		Set<String> keys = jobs.keySet();
		for (String key : keys)
		{
			Job job = jobs.get(key);
			if (job != null)
			{
				// Status 2: job in progress
				if (job.mStatus == 2)
				{
					return true;
				}
			}
		}
		return false;
	}

	// Retry jobs that never ran or whose alarm was missed
	private void retryPendingJobs()
	{
		// Verify that jobs were executed within the time interval
		Set<String> keys = jobs.keySet();
		for (String key : keys)
		{
			Job job = jobs.get(key);
			if (job != null)
			{
				// Check execution status
				if (job.mStatus == 0)
				{
					retryJob(job);
				}
				else
				{
					// Job is scheduled, validate next execution
					if (job.mNextAlarm < System.currentTimeMillis())
					{
						retryJob(job);
					}
				}
			}
		}
	}

	private void saveJobKeys()
	{
		SharedPreferencesManager.Entry preferences = getPreferencesEntry(context);
		// Only the key set is stored here. Each job saves its own state through Job.save.
		preferences.put("key_set", jobs.keySet()).commit();
	}

	private Set<String> loadJobKeys()
	{
		SharedPreferencesManager.Entry preferences = getPreferencesEntry(context);
		return preferences.getStringSet("key_set", new HashSet<String>());
	}

	private void clearPreferences()
	{
		SharedPreferencesManager.Entry preferences = getPreferencesEntry(context);
		preferences.clear();
	}

}
