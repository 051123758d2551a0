/*
 * Shared state and error mapping for a single HTTP request run. A request starts INACTIVE;
 * subclasses implement run() and set the state as they go, while cancel() switches it to CANCELED,
 * which subclasses poll. Failures reach createError() either as a non-successful response or as a
 * thrown error. They come back as a NorneRaException chosen by status, response body or exception
 * type. The class also checks the response content type against the request's Accept header and
 * can drop the request's cached entry.
 */
package com.nornera.android.core.communication.requests;

import android.util.Log;

import com.nornera.android.core.communication.cache.CacheManager;
import com.nornera.android.core.communication.exception.NetworkException;
import com.nornera.android.core.communication.exception.NetworkUnavailableException;
import com.nornera.android.core.communication.exception.TimeoutException;
import com.nornera.android.core.communication.exception.UnauthorizedException;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.responses.UrlResponse;
import com.nornera.android.core.communication.util.HttpUtils;
import com.nornera.android.core.communication.util.LoadState;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.exception.NorneRaUnhandledException;
import com.nornera.android.core.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequest {

    private static final String tag = Logger.makeTag(HttpRequest.class.getSimpleName());

    protected final HttpRequestParams mParams;
    private final ErrorHandlerManager errorHandlerManager;
    /**
     * Package-private so request implementations in this package can set it, as run() does when it
     * completes.
     */
    LoadState state;

    HttpRequest(HttpRequestParams mParams, ErrorHandlerManager errorHandlerManager) {
        this.mParams = mParams;
        this.state = LoadState.INACTIVE;
        this.errorHandlerManager = errorHandlerManager;
    }

    public abstract UrlResponse run();

    private NorneRaException createError(String url, UrlResponse response, Throwable e) {

        NorneRaException etraError = null;

        if (response != null) {

            // An unauthorized response goes straight to UnauthorizedException; the error handler
            // never sees its body.
            if (response.isUnauthorized()) {
                etraError = new UnauthorizedException("Unauthorized: " + response.getStatusCode());

            } else {

                // When an error handler is configured, a JSON error body is offered to it first; a
                // non-null result wins, otherwise the generic status error below is used.
                if (errorHandlerManager != null) {
                    try {
                        JSONObject jsonResponse = parseJsonResponse(response);
                        if (jsonResponse != null) {
                            etraError = errorHandlerManager.responseHandler(jsonResponse);
                            if (etraError != null) {
                                return etraError;
                            }
                        }

                    } catch (JSONException | IOException e1) {
                        // A body that claims to be JSON but cannot be decoded or parsed becomes a
                        // NetworkException wrapping the parse failure, in place of the status
                        // error.
                        return new NetworkException(e1, url);
                    }

                }


                etraError = new NetworkException(response.getStatusMessage(), response.getStatusCode(), url);
            }

        } else if (e != null) {

            // Thrown errors are sorted in order. Timeouts become TimeoutException, and an existing
            // NetworkUnavailableException passes through unchanged. Other IOExceptions become
            // NetworkException with the URL in the message, and anything else is wrapped as
            // NorneRaUnhandledException.
            if (e instanceof ConnectTimeoutException
                    || e instanceof SocketTimeoutException) {
                etraError = new TimeoutException(NorneRaException.getFormattedMessage(e), url, e);

            } else if (e instanceof NetworkUnavailableException) {
                etraError = (NetworkUnavailableException) e;

            } else if (e instanceof IOException) {
                String message = NorneRaException.getFormattedMessage(e) + " at url " + url;
                etraError = new NetworkException(message, e);

            } else {
                etraError = new NorneRaUnhandledException(NorneRaException.getFormattedMessage(e), e);
            }

        } else {
            // Reached only when both the response and the error are null.
            etraError = new NetworkException("An unexpected flow occurred. No HttpResponse nor error was received");
        }

        return etraError;
    }

    private JSONObject parseJsonResponse(UrlResponse response) throws IOException, JSONException {
        JSONObject jsonResponse = null;

        // Returns null for an empty body or for a content type that does not contain
        // 'application/json', so the caller falls back to the status error.
        if (response.getData() != null && response.getData().length != 0) {
            String contentType = response.getContentType();
            if (contentType != null && contentType.contains("application/json")) {
                // Decoded as UTF-8 whatever charset the server declared.
                String responseMessage = new String(response.getData(), "UTF-8");
                jsonResponse = new JSONObject(responseMessage);
            }
        }

        return jsonResponse;
    }

    void validateContentType(UrlResponse response) {
        // With no Accept header nothing is checked. Otherwise a mismatch, as judged by HttpUtils,
        // does not throw; it attaches a NetworkException naming both types to the response.
        String expectedContentType = getParams().getHeaders().get("Accept");
        if (expectedContentType != null) {
            String receivedContentType = response.getContentType();
            if (!HttpUtils.isAcceptableContentType(expectedContentType, receivedContentType)) {
                response.setErrorReceived(new NetworkException(
                        "Incompatible data received. Expected '" + expectedContentType + "' but received '" + receivedContentType + "'",
                        response.getRequestedUrl()));
            }
        }
    }

    public void cancel() {
        // Only records the cancellation; work in progress stops at the subclass's next
        // isCanceled() check.
        this.state = LoadState.CANCELED;
    }

    public HttpRequestParams getParams() {
        return mParams;
    }

    public LoadState getState() {
        return state;
    }

    protected NorneRaException handleError(String url, UrlResponse response) {
        return createError(url, response, null);
    }

    protected NorneRaException handleError(String url, Throwable e) {
        return createError(url, null, e);
    }

    public boolean isCanceled() {
        return state == LoadState.CANCELED;
    }

    public boolean isFinished() {
        return state == LoadState.FINISHED;
    }

    public boolean isRunning() {
        return state == LoadState.RUNNING;
    }

    protected void print() throws UnsupportedEncodingException {
        Log.d(tag, "Request " + mParams.getMethod() + " at " + mParams.getUrl());
        Log.d(tag, "Request Headers: " + mParams.getHeaders());
        if (mParams.getBody() != null) {
            String content = "";
            // Body text is logged only when the params report it readable; otherwise only its byte
            // count appears.
            if (mParams.isBodyReadable()) {
                content = "bytes, Content:  " + mParams.getBodyAsString();
            }
            Log.d(tag, "Request Body: Size: " + mParams.getBody().length + content);
        }
    }

    public void removeCached() {
        // Does nothing when caching is disabled for these params.
        if (mParams.getCacheConfig().isEnabled()) {
            CacheManager.getInstance(mParams.getContext()).clear(mParams.getCacheConfig().getKey());
        }
    }

    /**
     * The default has nothing to release; subclasses override it to close their connections.
     */
    public void shutdown() {
    }
}
