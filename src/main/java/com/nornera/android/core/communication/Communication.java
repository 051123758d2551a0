package com.nornera.android.core.communication;

import android.content.Context;
import android.os.SystemClock;

import com.nornera.android.core.communication.builders.BaseAuthenticationRequestBuilder;
import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.responses.UrlResponse;
import com.nornera.android.core.communication.util.HttpClientFactory;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.exception.NorneRaUnhandledException;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Implements client side logic (webservice requests)
 */
public final class Communication {

  private Communication() {
  }

  /**
   * Always returns the task, even if submission failed, so callers can still cancel it. The
   * listener gets a result or a failure once, unless the task was cancelled.
   */
  private static <T> RequestTask<T> executeInternal(
      HttpRequestBuilder<T> requestBuilder,
      RequestListener<T> listener,
      final long timeout,
      boolean useLimitedThreadPool
  ) {
    final RequestTask<T> requestTask = new RequestTask<>(requestBuilder);
    try {
      final Future<T> future = ThreadPool.submit(new Callable<T>() {
        @Override
        public T call() throws Exception {
          T data = null;
          NorneRaException exception = null;
          try {
            data = executeRequest(requestTask);
          } catch (NorneRaException e) {
            exception = wrapException(e);
          }

          // Notify result instantly if request has no timeout
          if (timeout == 0 && requestTask.isNotCancelled() && listener != null) {
            if (exception == null) {
              listener.onRequestFinished(data);
            } else {
              listener.onRequestFailed(exception);
            }
          }

          // Rethrow so the future completes with the failure
          if (exception != null) {
            // Throwing completes the future exceptionally, so a timeout watcher sees the failure
            // through future.get.
            throw exception;
          }

          return data;
        }
      }, useLimitedThreadPool);

      requestTask.setFuture(future);

      // Add timeout handling if required
      if (timeout > 0) {
        // Takes a second pool thread to wait on the future. A TimeoutException here is reported as
        // a timeout failure, but the request itself keeps running.
        ThreadPool.execute(new Runnable() {
          @Override
          public void run() {
            try {
              // Wait for execution up to the timeout
              T result = future.get(timeout, TimeUnit.MILLISECONDS);
              if (requestTask.isNotCancelled() && listener != null) {
                listener.onRequestFinished(result);
              }
            } catch (Throwable e) {
              if (requestTask.isNotCancelled() && listener != null) {
                NorneRaException exception = wrapException(e);
                listener.onRequestFailed(exception);
              }
            }
          }
        });
      }
    } catch (Throwable t) {
      // Covers rejection by the pool; the listener is told of the failure instead of the caller
      // getting an exception.
      if (requestTask.isNotCancelled() && listener != null) {
        NorneRaException exception = wrapException(t);
        listener.onRequestFailed(exception);
      }
    }
    return requestTask;
  }

  /**
   * A timeout of 0 runs the request on the calling thread and blocks with no limit.
   */
  static <T> T runBlocking(
      final HttpRequestBuilder<T> requestBuilder,
      final long timeout
  ) throws NorneRaException {
    // Create request task to be used internally
    final RequestTask<T> requestTask = new RequestTask<>(requestBuilder);

    // Create callable item
    Callable<T> callable = new Callable<T>() {
      @Override
      public T call() throws Exception {
        return executeRequest(requestTask);
      }
    };

    // Execute block code
    try {
      T result;
      if (timeout == 0) {
        // Run on calling thread if no timeout required
        result = callable.call();
      } else {
        // Submit request if timeout is required
        Future<T> future = ThreadPool.submit(callable);
        result = future.get(timeout, TimeUnit.MILLISECONDS);
      }

      // Released on both success and failure paths.
      requestTask.release();
      return result;
    } catch (Throwable t) {
      requestTask.release();
      throw wrapException(t);
    }
  }

  /**
   * Perform authentication
   *
   * @param element authentication builder
   * @param task    requesting task
   * @throws NorneRaException
   */
  private static <T> void authenticate(AuthRequestBuilder<T> element, RequestTask<?> task)
      throws NorneRaException {
    // The auth request shares the caller's error handler so failures are handled the same way.
    element.setErrorHandlerManager(task.getBuilder().getErrorHandler());
    T result = executeRequest(new RequestTask<>(element));
    // Auth is turned off on the original builder before its request is retried. The retry in
    // executeRequest then cannot trigger another authentication, which prevents an endless loop.
    task.getBuilder().disableAuth();
    element.onAuthCompleted(result);
  }

  private static NorneRaException wrapException(Throwable t) {
    NorneRaException result;
    if (t instanceof RejectedExecutionException) {
      result = new NorneRaException("Communication ThreadPool rejected request", t);
    } else if (t instanceof TimeoutException | t instanceof InterruptedException) {
      result = new com.nornera.android.core.communication.exception.TimeoutException(
          "Request reached timeout");
    } else if (t instanceof NorneRaException) {
      result = (NorneRaException) t;
    } else if (t instanceof ExecutionException) {
      // Unwraps the failure thrown inside the pool task so callers see the original
      // NorneRaException where there is one.
      Throwable type = t.getCause() != null ? t.getCause() : t;
      result = type instanceof NorneRaException ?
          (NorneRaException) type : new NorneRaUnhandledException(type);
    } else {
      result = new NorneRaUnhandledException(t);
    }
    return result;
  }

  private static <T> T executeRequest(RequestTask<T> task) throws NorneRaException {
    try {
      long time = SystemClock.elapsedRealtime();

      T object = null;

      // mark task as started
      task.markStarted();

      // The auth builder may be null; the first auth check assumes it is set whenever auth is
      // enabled.
      AuthRequestBuilder<?> authBuilder = task.getBuilder().getAuthenticationBuilder();

      // Try to authenticate
      if (task.getBuilder().isAuthEnabled() && task.getBuilder().getAuthenticationBuilder()
          .getAuthenticationToken() != null &&
          Validator.isNullOrEmpty(
              task.getBuilder().getAuthenticationBuilder().getAuthenticationToken().getToken())) {
        // Without a token, authentication runs first and the whole request is started again with
        // auth now disabled.
        authenticate(authBuilder, task);
        return executeRequest(task);
      }

      // Build http request parameters
      HttpRequestParams requestParams = task.getBuilder().build();

      // Add authentication token to request parameters if needed
      if (authBuilder != null) {
        authBuilder.addTokenToRequest(requestParams);
      }

      // Create http client request
      task.setClientRequest(HttpClientFactory
          .newHttpClientRequest(requestParams, task.getBuilder().getErrorHandler()));

      // Execute request
      UrlResponse response = task.getClientRequest().run();

      // Try to authenticate again in case of unauthorized
      if (response.isUnauthorized() && authBuilder != null && authBuilder.isAuthEnabled()) {
        // A 401 triggers one fresh authentication and a retry; the overview is recorded only by
        // that retry.
        authenticate(authBuilder, task);
        object = executeRequest(task);
      } else {
        // Try to convert to object if the response status is success
        if (response.isSuccessful()) {
          try {
            object = task.getBuilder().convert(response.getData());
          } catch (Throwable throwable) {
            // If the body cannot be converted, the cached copy is dropped and the call is turned
            // into an error.
            task.getClientRequest().removeCached();
            response.setErrorReceived(new NorneRaUnhandledException(throwable));
          }
        }

        // Handle overview
        long executionTime = SystemClock.elapsedRealtime() - time;
        RequestOverview overview = new RequestOverview(requestParams, response, executionTime);
        task.getBuilder().handleRequestOverview(overview);

        // Throw any received error
        if (!response.isSuccessful()) {
          // Thrown after the overview is recorded, so failures are still reported to
          // handleRequestOverview.
          throw response.getErrorReceived();
        }
      }

      return object;
    } catch (NorneRaException e) {
      throw e;
    } catch (Throwable t) {
      // Wrap exception as NorneRaException to handle at upper level
      throw new NorneRaUnhandledException(t);
    }
  }

  /**
   * Performs an async request execution.
   *
   * @param requestBuilder The {@link HttpRequestBuilder}
   *                       object specifying request parameters
   * @param listener       The {@link RequestListener}
   *                       callback receiving request result
   * @return The {@link RequestTask} if needed to cancel execution
   */
  public static <T> RequestTask<T> executeAsync(
      HttpRequestBuilder<T> requestBuilder,
      RequestListener<T> listener
  ) {
    return executeInternal(requestBuilder, listener, 0, false);
  }

  /**
   * Performs an async request execution with a timeout.
   *
   * @param requestBuilder The {@link HttpRequestBuilder}
   *                       object specifying request parameters
   * @param listener       The {@link RequestListener}
   *                       callback receiving request result
   * @param timeout        The request timeout in milliseconds
   * @return The {@link RequestTask} if needed to cancel execution
   */
  public static <T> RequestTask<T> executeAsync(
      HttpRequestBuilder<T> requestBuilder,
      RequestListener<T> listener,
      long timeout
  ) {
    return executeInternal(requestBuilder, listener, timeout, false);
  }

  /**
   * Performs an async request execution with a timeout.
   *
   * @param requestBuilder The {@link HttpRequestBuilder}
   *                       object specifying request parameters
   * @param listener       The {@link RequestListener}
   *                       callback receiving request result
   * @param timeout        The request timeout in milliseconds
   * @param timeUnit       The {@link TimeUnit} of the timeout
   * @return The {@link RequestTask} if needed to cancel execution
   */
  public static <T> RequestTask<T> executeAsync(
      HttpRequestBuilder<T> requestBuilder,
      RequestListener<T> listener,
      long timeout,
      TimeUnit timeUnit
  ) {
    // Converted here because the lower overloads take only milliseconds.
    if (timeUnit != TimeUnit.MILLISECONDS) {
      timeout = timeUnit.toMillis(timeout);
    }

    return executeAsync(requestBuilder, listener, timeout);
  }

  /**
   * Performs an async request execution with a thread belonging to limited pool.
   *
   * @param requestBuilder The {@link HttpRequestBuilder}
   *                       object specifying request parameters
   * @param listener       The {@link RequestListener}
   *                       callback receiving request result
   * @return The {@link RequestTask} if needed to cancel execution
   */
  public static <T> RequestTask executeWithThreadLimit(HttpRequestBuilder<T> requestBuilder,
                                                       RequestListener<T> listener) {
    // Uses the limited pool and has no timeout, so the listener is called from the worker thread.
    return executeInternal(requestBuilder, listener, 0, true);
  }

  /**
   * Executes the request synchronously.
   *
   * @param requestBuilder The {@link HttpRequestBuilder}
   *                       object specifying request parameters
   * @return The resulting object, specified by {@link DataConverter}
   * @throws NorneRaException
   */
  public static <T> T executeSync(HttpRequestBuilder<T> requestBuilder)
      throws NorneRaException {
    // Runs on the caller's thread; must not be called where blocking network I/O is not allowed.
    return runBlocking(requestBuilder, 0);
  }

  /**
   * Gets the base authentication builder.
   *
   * @return the base authentication builder
   */
  public static AuthRequestBuilder<JSONObject> getBaseAuthenticationBuilder(Context context,
                                                                             AuthenticationToken model) {
    return new BaseAuthenticationRequestBuilder(context, model);
  }
  
}
