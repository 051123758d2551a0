package com.nornera.android.core.communication;

/**
 * Async request object containing access methods for handling the request state.
 */
public final class Request {

  private RequestTask task;

  private Request(RequestTask task) {
    this.task = task;
  }

  /**
   * Gets the request object handle to being able to access and manipulate its stats.
   *
   * @param task request task
   * @return request handle
   */
  public static Request get(RequestTask task) {
    // Each call wraps the same task; every handle controls that single request.
    return new Request(task);
  }

  /**
   * Cancel an enqueued request to prevent it from being executed
   */
  public final void cancel() {
    // A null task makes cancel a no-op.
    if (this.task != null) {
      task.cancel();
    }
  }

  /**
   * Check if the request execution has been finished, meaning
   * it has been completed, canceled or failed.
   *
   * @return The request termination status
   */
  public final boolean isTerminated() {
    // This reads task without the null check that cancel performs.
    return !task.isActive();
  }

}
