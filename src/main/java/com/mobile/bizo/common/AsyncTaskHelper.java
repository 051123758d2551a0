/*
 * Tasks started here may overlap with other AsyncTasks instead of queuing behind them, and the
 * same task is returned for chaining.
 */
package com.mobile.bizo.common;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the parallel executor.
 */
public class AsyncTaskHelper {

	@SafeVarargs
	public static <P, T extends AsyncTask<P, ?, ?>> T executeAsyncTaskParallel(T task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return task;
	}
}
