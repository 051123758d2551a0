package com.mobile.bizo.tattoolibrary;

/**
 * Callers get the progress message of a task and then its finished result.
 */
public interface ImageLoaderCallback {
	void onTaskFinished(LoadedImage task, TaskResult taskResult, Object item);
	void onProgress(String message);
}
