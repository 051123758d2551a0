/*
 * Holds a background task's outcome: whether it finished, whether it succeeded, an optional
 * message and an untyped payload. Every field can be changed through a setter.
 */
package com.mobile.bizo.tattoolibrary;

public class TaskResult {
    private Object payload;
    private boolean finished;
    private String message;
    private boolean success;

    public TaskResult(boolean finished, boolean success, String message) {
        this.finished = finished;
        this.success = success;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * The payload is untyped, so callers must cast it. LoadImageTask stores a LoadedImage on
     * success and null on failure.
     */
    public Object getPayload() {
        return this.payload;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
