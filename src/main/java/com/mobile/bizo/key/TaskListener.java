/*
 * Callbacks through which a task reports its result, its progress and its detachment.
 */
package com.mobile.bizo.key;

public interface TaskListener {

    void onFinished(TaskResult result);
    void onProgress(String progress, Integer progressNumber);
    void onDetached();

}
