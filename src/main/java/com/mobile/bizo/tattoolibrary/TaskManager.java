/*
 * Runs LoadedImage tasks one at a time behind a single progress dialog. enqueue and enqueueTask
 * append to a FIFO queue and start the head when nothing is running. Each task reports back here;
 * the manager then dismisses the dialog, removes the head, forwards the result with that task's
 * argument to the owner's listener and starts the next. currentTask marks the busy state, and the
 * head stays queued while it runs. With a cancel action, the dialog is cancelable and cancelling
 * it cancels the running task, then runs that action.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedList;

public class TaskManager implements ImageLoaderCallback {

	private static class QueuedTask {
		private LoadedImage task;
		private boolean cancelable;
		private Object argument;

		public QueuedTask(LoadedImage task, boolean cancelable, Object argument) {
			this.task = task;
			this.cancelable = cancelable;
			this.argument = argument;
		}

		public LoadedImage getTask() {
			return task;
		}

		public Object getArgument() {
			return argument;
		}

		public boolean isCancelable() {
			return cancelable;
		}
	}

	private Dialog dialog;
	private ImageLoaderCallback listener;
	private Runnable cancelAction;

	private LoadedImage currentTask;
	private LinkedList<QueuedTask> queue = new LinkedList<TaskManager.QueuedTask>();

	public TaskManager(Context context, ImageLoaderCallback listener) {
		this(context, listener, null);
	}

	public TaskManager(Context context, ImageLoaderCallback listener, Runnable cancelAction) {
		this.listener = listener;
		this.cancelAction = cancelAction;
		dialog = createDialog(context);
	}

	private boolean setDimBehind(boolean dim) {
		Window window = dialog.getWindow();
		if (window != null) {
			if (dim) {
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
			return true;
		} else {
			return false;
		}
	}

	private boolean startNext() {
		if (queue.isEmpty() || isBusy()) {
			return false;
		} else {
			QueuedTask task = queue.getFirst();
			currentTask = task.getTask();
			currentTask.setListener(this);
			// Cancelable tasks dim the screen behind the dialog; others leave it undimmed.
			setDimBehind(task.isCancelable());
			currentTask.start();
			return true;
		}
	}

	@Override
	synchronized public void onTaskFinished(LoadedImage task, TaskResult result, Object ignored) {
		try {
			// Any error from dismissing is swallowed so the queue still advances and the listener
			// is still called.
			dialog.dismiss();
		} catch (Throwable t) {
		}

		// Assumes the finished task is the head; a finish with an empty queue has no argument.
		QueuedTask finished = queue.pollFirst();
		currentTask = null;

		listener.onTaskFinished(task, result, finished != null ? finished.getArgument() : null);
		// The following queued task starts only after the owner has handled this result.
		startNext();
	}

	@Override
	public void onProgress(String message) {
		setMessage(message);
		if (!dialog.isShowing()) {
			try {
				dialog.show();
			} catch (Throwable t) {
				Log.e("TaskManager", "Cannot show ProgressDialog: " + t.getMessage());
			}
		}
	}

	protected Dialog createDialog(Context context) {
		// Reads the cancelAction field, so it must be assigned before this runs, as the
		// constructor does.
		boolean cancelable = cancelAction != null;
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		if (cancelable) {
			dialog.setOnCancelListener(new Dialog.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// For a BaseTask, cancellation ends in onCancelled, which reports through
					// onTaskFinished so the queue still advances.
					try {
						((AsyncTask<?, ?, ?>) currentTask).cancel(false);
					} catch (Throwable t) {
						Log.e("TaskManager", "Cancelling current task has failed", t);
					}

					cancelAction.run();
				}
			});
		}
		return dialog;
	}

	public void attachTask(LoadedImage newTask) {
		if (newTask != null) {
			newTask.setListener(this);
		}
	}

	public boolean isBusy() {
		return currentTask != null;
	}

	public void dismissDialog() {
		try {
			dialog.dismiss();
		} catch (Throwable t) {
		}
	}

	protected void setMessage(String message) {
		if (message != null && dialog instanceof ProgressDialog) {
			((ProgressDialog) dialog).setMessage(message);
		}
	}

	/**
	 * Unhooks the running task and returns it, or null when idle; attachTask can hook it up again
	 * later.
	 */
	public Object detachTask() {
		if (currentTask != null) {
			currentTask.setListener(null);
		}
		return currentTask;
	}

	synchronized public void enqueue(LoadedImage task, Object argument) {
		enqueueTask(task, true, argument);
	}

	synchronized public void enqueueTask(LoadedImage task, boolean cancelable, Object argument) {
		QueuedTask queued = new QueuedTask(task, cancelable, argument);
		queue.add(queued);
		startNext();
	}
}
