/*
 * Wraps a ProgressDialog around one Task at a time. The manager is itself the task's listener: it
 * shows the dialog on progress and dismisses it on finish, then forwards each callback to the
 * listener it wraps. controller holds the current task, and hasTask reports whether one is
 * attached and has not finished.
 */
package com.mobile.bizo.key;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.mobile.bizo.common.Log;

public class ProgressTaskManager implements TaskListener {

    private Task controller;
    private TaskListener listener;
    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Set by the Cancel button and reset by runTask. While it is true, onProgress does nothing.
     */
    private boolean cancelled;

    private ProgressTaskManager(Activity context, TaskListener listener, int progressTotal,
                               boolean indeterminate, boolean cancelable) {
        this.listener = listener;
        this.activity = context;

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER
                : ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(progressTotal);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be closed by Back or by a touch outside it. Only the optional Cancel
        // button ends it early.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setMessage("");

        if(cancelable) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Setting the flag first keeps late progress reports from showing the dialog
                    // again.
                    cancelled = true;
                    if(controller != null) {
                        controller.cancelTask(true);
                    }
                    progressDialog.setProgress(0);
                }
            });
        }
    }

    @Override
    public void onDetached() {
        listener.onDetached();
        // After this, hasTask returns false.
        controller = null;
    }

    @Override
    public void onFinished(TaskResult result) {
        // The dialog is dismissed before forwarding, and controller is cleared after it, so
        // hasTask is false once this returns.
        progressDialog.dismiss();
        progressDialog.setProgress(0);
        listener.onFinished(result);
        controller = null;
    }

    @Override
    public void onProgress(String progress, Integer progressNumber){
        if(cancelled)
            return;

        // A null argument leaves that part of the dialog unchanged, so onProgress(null, null) only
        // shows the dialog.
        if(progress != null) {
            progressDialog.setMessage(progress);
        }
        if(progressNumber != null) {
            progressDialog.setProgress(progressNumber);
        }

        if(!progressDialog.isShowing()) {
            try {
                // After release, activity is null, so this throws and the error is only logged.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.setOwnerActivity(activity);
                        progressDialog.show();
                    }
                });
            } catch (Throwable e) {
                Log.e("TaskManager", "Cannot show ProgressDialog: " + e.getMessage());
            }
        }
    }

    public ProgressTaskManager(Activity context, TaskListener listener) {
        // A spinner with a maximum of 100 and no Cancel button.
        this(context, listener, 100, true, false);
    }

    public ProgressTaskManager(Activity context, TaskListener listener, int progressTotal) {
        // A horizontal bar with a Cancel button.
        this(context, listener, progressTotal, false, true);
    }

    public ProgressTaskManager(Activity context, TaskListener listener, int progressTotal, boolean cancelable) {
        this(context, listener, progressTotal, false, cancelable);
    }

    public void dismissDialog() {
        progressDialog.dismiss();
    }

    public void attachTask(Task task) {
        controller = task;
        if(task != null) {
            task.attach(this);
        }
    }

    public boolean hasTask() {
        return controller != null;
    }

    public void release() {
        try {
            // Errors from dismissing are ignored so that teardown goes on. The activity reference
            // is dropped afterwards.
            dismissDialog();
        } catch (Throwable t) {
            //ignore
        }
        activity = null;
    }

    public Object detachTask() {
        if (controller != null) {
            // attach(null) stops the task from delivering to this manager. controller is kept, so
            // hasTask stays true.
            controller.attach(null);
        }
        return controller;
    }

    public void runTask(Task task) {
        controller = task;
        cancelled = false;
        // Attaching before start means the dialog is showing and the task has a listener before
        // any result arrives.
        task.attach(this);
        task.start();
    }

}
