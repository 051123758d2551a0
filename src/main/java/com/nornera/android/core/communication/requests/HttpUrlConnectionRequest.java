/*
 * Runs an HTTP request through HttpURLConnection and serves it from the shared cache when it can.
 * run() builds the URL and tries the cache first. On a miss it checks that the network is
 * available, opens and configures the connection, writes any body, connects, and reads status,
 * headers and body into a response. A failed status gets an error from handleError, while a
 * successful response may be cached and has its content type checked. Any thrown error becomes an
 * error response, the connection is disconnected on every exit path, and a cancelled request
 * returns null.
 */
package com.nornera.android.core.communication.requests;

import android.util.Log;

import com.nornera.android.core.Environment;
import com.nornera.android.core.communication.cache.CacheManager;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.responses.HttpUrlConnectionResponse;
import com.nornera.android.core.communication.responses.UrlResponse;
import com.nornera.android.core.communication.util.CacheConfig;
import com.nornera.android.core.communication.util.LoadState;
import com.nornera.android.core.communication.util.NetworkAccessTools;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.OperationTimer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

public class HttpUrlConnectionRequest extends HttpRequest {

    private static final String tag = Logger.makeTag(HttpUrlConnectionRequest.class.getSimpleName());

    /**
     * Set by run() and read by readResponse() and shutdown(); stays null when the response came
     * from the cache.
     */
    private HttpURLConnection connection;

    public HttpUrlConnectionRequest(HttpRequestParams params, ErrorHandlerManager errorHandlerManager) {
        super(params, errorHandlerManager);
    }

    private HttpUrlConnectionResponse loadFromCache() throws IOException {

        CacheConfig config = mParams.getCacheConfig();

        CacheManager cacheManager = CacheManager.getInstance(mParams.getContext());

        HttpUrlConnectionResponse response = null;
        // Returns null when no entry exists, which sends run() to the network; a hit is wrapped as
        // a response holding only the cached bytes, with no status or headers set here.
        if (cacheManager.isCached(config.getKey())) {
            byte[] cachedData = cacheManager.get(config.getKey());

            if (Environment.isCommunicationDebug()) {
                Log.d(tag, "Request at " + mParams.getUrl() + " finished with cached value");
            }

            response = new HttpUrlConnectionResponse(cachedData);
        }

        return response;
    }

    private HttpUrlConnectionResponse readResponse(HttpURLConnection connection) throws IOException {

        // Starts empty; headers, content type, status and body are filled in below from the open
        // connection.
        HttpUrlConnectionResponse response = new HttpUrlConnectionResponse((byte[]) null);

        // Reads the field rather than the parameter; run() passes the same object, so both refer
        // to one connection.
        response.setHeaders(this.connection.getHeaderFields());

        String receivedContentType = this.connection.getContentType();
        if (receivedContentType != null) {
            // Keep only the part of the content type header before the first ';'
            receivedContentType = receivedContentType.split(";")[0].trim();
            // Example: 'application/json; charset=utf-8' is stored as 'application/json', which is
            // the value the Accept check and JSON parsing compare against.
            response.setContentType(receivedContentType);
        }
        try {
            response.setStatusCode(connection.getResponseCode());
            response.setStatusMessage(connection.getResponseMessage());

        } catch (IOException e) {
            // A missing authentication challenge is reported as an IOException; treat it as 401
            if (e.getMessage() != null
                    && e.getMessage().contains("No authentication challenges")) {

                response.setStatusCode(401);
                response.setStatusMessage("Unauthorized");

            } else {
                // Any other failure while reading the status propagates to run(), which turns it
                // into an error response.
                throw e;
            }
        }
        InputStream inputStream = null;
        // The error body is only available through getErrorStream(), which can return null;
        // readStream() then yields null data.
        if (response.isSuccessful()) {
            inputStream = connection.getInputStream();
        } else {
            inputStream = connection.getErrorStream();
        }

        byte[] responseBytes = readStream(inputStream);
        response.setData(responseBytes);
        return response;
    }

    private void cacheResponse(HttpURLConnection connection, byte[] responseBytes) {

        boolean isCacheForbidden = false;
        // Caching is skipped when the server's Cache-Control contains no-cache or no-store,
        // compared case-insensitively; other directives such as max-age are not consulted.
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            cacheControl = cacheControl.toLowerCase(Locale.US);

            if (cacheControl.contains("no-cache") ||
                    cacheControl.contains("no-store")) {
                isCacheForbidden = true;
            }
        }

        if (!isCacheForbidden) {

            if (Environment.isCommunicationDebug()) {
                Log.d(tag, "Caching response for url " + mParams.getUrl());
            }

            // Stored under the configured key, the same one loadFromCache() and removeCached()
            // use.
            CacheManager.getInstance(mParams.getContext()).put(mParams.getCacheConfig().getKey(), responseBytes);
        }
    }

    private byte[] readStream(InputStream is) throws IOException {
        byte[] responseBytes = null;
        // A null stream yields null bytes, not an empty array.
        if (is != null) {
            ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int len = 0;
                // Cancellation is checked before each 4096-byte read, so a cancelled request stops
                // early with whatever was buffered; the stream is closed either way.
                while (isCanceled() == false) {
                    len = is.read(buffer);
                    if (-1 == len) {
                        break;
                    }
                    byteArrayBuffer.write(buffer, 0, len);
                }
                responseBytes = byteArrayBuffer.toByteArray();
            } finally {
                is.close();
            }
        }
        return responseBytes;
    }

    @Override
    public UrlResponse run() {

        HttpUrlConnectionResponse response = null;
        try {
            // A request cancelled before it starts returns null without touching cache or network,
            // though finally still calls shutdown().
            if (isCanceled()) {
                return null;
            }

            // The URL is built first, because getUrl() is used below and again in the catch block
            // for error messages.
            mParams.buildUrl();

            // ===================================================== Step 1 - Check Cache
            if (mParams.isCacheEnabled()) {
                response = loadFromCache();
            }

            if (response == null) {
                // ====================================================== Step 2 - Create Connection
                String url = mParams.getUrl();

                // Fails before any connection is opened; the thrown error is mapped in the catch
                // block below.
                NetworkAccessTools.validateNetworkAvailable(mParams.getContext());

                String method = mParams.getMethod();
                connection = (HttpURLConnection) new URL(url).openConnection();

                // Read and connect timeouts of 15 seconds each; hitting either throws
                // SocketTimeoutException, which createError turns into TimeoutException.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod(method);

                for (Map.Entry<String, String> entry : mParams.getHeaders().entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }

                connection.setDoInput(true);

                // getOutputStream() connects implicitly, so when there is a body the connect()
                // call below is ignored.
                if (mParams.getBody() != null) {
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(mParams.getBody());
                }

                // ====================================================== Step 3 - Print
                if (Environment.isCommunicationDebug()) {
                    print();
                }

                // ====================================================== Step 4 - Execute Connection
                OperationTimer timer = new OperationTimer();
                if (isCanceled()) {
                    return null;
                }

                connection.connect();

                // Each cancellation check after a step discards the work by returning null;
                // finally still disconnects.
                if (isCanceled()) {
                    return null;
                }

                // ====================================================== Step 5 - Read Response
                response = readResponse(connection);

                if (isCanceled()) {
                    return null;
                }

                // The URL is recorded before validation because validateContentType() reads it
                // back from the response to build its error.
                response.setRequestedUrl(url);

                // ====================================================== Step 6 - Validate Response
                if (response.isSuccessful() == false) {
                    // A non-successful status is not thrown: the mapped error is attached and the
                    // response is still returned.
                    response.setErrorReceived(handleError(url, response));

                } else {
                    // ================================================= Step 7 - Cache Results
                    if (mParams.isResponseCacheable()) {
                        // Only successful responses are cached, and only when both the params and
                        // the server's Cache-Control allow it.
                        cacheResponse(connection, response.getData());
                    }

                    // ================================================= Step 8 - Validate Content Type
                    validateContentType(response);
                }

                // ====================================================== Step 9 - Print Response
                if (Environment.isCommunicationDebug()) {
                    Log.d(tag, "Request at " + mParams.getUrl() + " finished in " + timer.getDuration() + " milliseconds.");
                    response.print();
                }
            }

        } catch (Throwable e) {
            // Any thrown error, including ones from the cache lookup, URL parsing or the network
            // check, becomes a response carrying the mapped error instead of propagating.
            NorneRaException errorReceived = handleError(mParams.getUrl(), e);
            response = new HttpUrlConnectionResponse(errorReceived);

        } finally {
            shutdown();
        }

        // ====================================================== Step 10 - Set Request Finished
        if (!isCanceled()) {
            state = LoadState.FINISHED;
        } else {
            // Cancellation detected after the try block still discards the response, error
            // responses included, and the state stays CANCELED.
            response = null;
        }

        return response;

    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Null when the response came from the cache or the run failed before a connection was
        // opened.
        if (connection != null) {
            connection.disconnect();
        }
    }

}
