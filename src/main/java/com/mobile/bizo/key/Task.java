/*
 * A job that can be started and cancelled, and that reports to an attached listener.
 */
package com.mobile.bizo.key;

public interface Task {

    void start();
    void cancelTask(boolean mayInterruptIfRunning);
    void attach(TaskListener listener);

}
