package com.mobile.bizo.tattoolibrary;

/**
 * Callers get either a loaded image or only an error message.
 */
public interface ImageLoaderCallback {
	void onSuccess(LoadedImage image, TaskResult taskResult, Object item);
	void onError(String message);
}
