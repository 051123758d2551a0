/*
 * Runs a parameterless background task that reports to one ImageLoaderCallback: start executes it,
 * and completion or cancellation sends onTaskFinished with a null argument. A listener set later
 * sees the progress message and any result already marked finished.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BaseTask extends AsyncTask<Void, Void, Void> implements LoadedImage {
	protected Context context;
	protected ImageLoaderCallback listener;
	protected String message;
	protected TaskResult result;

	public BaseTask(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	@Override
	public void setListener(ImageLoaderCallback listener) {
		this.listener = listener;
		if (listener != null) {
			listener.onProgress(message);
			if (result != null && result.isFinished()) {
				listener.onTaskFinished(this, result, null);
			}
		}
	}

	protected void notifyListener() {
		if (listener != null) {
			listener.onTaskFinished(this, result, null);
			// Clearing both references makes the report one-shot per listener.
			listener = null;
			result = null;
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		notifyListener();
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		notifyListener();
		super.onCancelled();
	}

	@Override
	public void start() {
		execute((Void) null);
	}
}
