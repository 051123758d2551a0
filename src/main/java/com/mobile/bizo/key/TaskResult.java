/*
 * Carries a task's outcome: a success flag that attach checks before delivering again, whether
 * anything was unlocked, a message text, and an untyped result code.
 */
package com.mobile.bizo.key;

public class TaskResult {

    private boolean success;
    private boolean unlocked;
    private String message;
    /**
     * KeyActivity casts failed results' values to KeyModuleResult, so any other type stored here
     * would break that cast.
     */
    private Object result;

    public TaskResult(boolean success, boolean unlocked, String message) {
        this.success = success;
        this.unlocked = unlocked;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Object getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

}
