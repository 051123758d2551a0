/*
 * Records one request's parameters, response and execution time, plus a creation timestamp, and
 * derives sizes and error details from them. Each derived getter returns null when the part it
 * reads is missing, so callers must handle null rather than expect zero or false.
 */
package com.nornera.android.core.communication;

import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.responses.UrlResponse;

public class RequestOverview {

  private HttpRequestParams requestParams;

  private UrlResponse response;

  /**
   * Communication fills this with elapsed realtime in milliseconds, measured from the start of the
   * request.
   */
  private Long duration;

  /**
   * Set from wall-clock time when the object is built, unlike duration, which the caller supplies.
   */
  private long timestamp = System.currentTimeMillis();

  public RequestOverview(HttpRequestParams requestParams, UrlResponse response, long duration) {
    this.requestParams = requestParams;
    this.response = response;
    this.duration = duration;
  }

  public String getRequestUrl() {
    return requestParams != null ? requestParams.getUrl() : null;
  }

  public Integer getRequestBodySize() {
    return requestParams != null && requestParams.getBody() != null ?
        requestParams.getBody().length : null;
  }

  public Integer getResponseBodySize() {
    return response != null && response.getData() != null ? response.getData().length : null;
  }

  public Boolean hasRequestError() {
    return response != null ? response.getErrorReceived() != null : null;
  }

  public String requestErrorMessage() {
    return response != null ? response.getErrorReceived() != null ?
        response.getErrorReceived().getFormattedMessage() : null : null;
  }

  public Long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
