/*
 * Downloads an http or https URL and hands the response body to MediaStorage, keeping the string
 * the storage returns as the content. load runs the request through RequestExecutor with
 * StringParser, whose ParsedString stores the stream only for 2xx responses. Any other outcome
 * leaves content null, and load then throws IOException. getContent is meant to be read after load
 * has returned normally.
 */
package com.privito.sdk.network;

import android.net.Uri;
import android.support.annotation.Keep;

import com.privito.sdk.network.http.Request;
import com.privito.sdk.network.http.RequestExecutor;
import com.privito.sdk.network.http.Response;
import com.privito.sdk.network.http.ResponseParser;
import com.privito.sdk.utils.MediaStorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Loadable that handles caching file.
 */
@Keep
public class MediaStorageLoadable implements Loader.Loadable {

    private final MediaStorage storage;
    private final String sourceUrl;
    /**
     * Volatile because load may run on a loader thread while getContent is read from another
     * thread.
     */
    private volatile String content;
    private volatile boolean cancelled;

    public MediaStorageLoadable(MediaStorage storage, String sourceUrl) {
        this.storage = storage;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public final void cancelLoad() {
        // Only sets the flag that isLoadCanceled reports.
        cancelled = true;
    }

    @Override
    public final boolean isLoadCanceled() {
        return cancelled;
    }

    @Override
    public final void load() throws IOException, InterruptedException {
        Uri request = Uri.parse(sourceUrl);
        String protocol = request.getScheme();
        // Scheme matching is case-sensitive. A file or content URI, or a URI with no scheme, skips
        // the request, so content stays null and the check below throws.
        boolean isHttpSource = "http".equals(protocol) || "https".equals(protocol);
        if (isHttpSource) {
            RequestExecutor executor = new RequestExecutor(false);
            String uri = request.toString();
            Request requestObject = new Request.Builder().url(uri).build();
            content = (String) executor.execute(requestObject, new StringParser(storage, uri)).getResult();
        }
        if (content == null) {
            throw new IOException("Failed to decode stream.");
        }
    }

    public final String getContent() {
        return content;
    }

    static final class StringParser implements ResponseParser<String> {
        private final MediaStorage storage;
        private final String url;

        StringParser(MediaStorage storage, String url) {
            this.storage = storage;
            this.url = url;
        }

        @Override
        public final Response<String> parse(int responseStatusCode, InputStream stream) throws IOException {
            return new ParsedString(storage, url, responseStatusCode, stream);
        }

        static final class ParsedString implements Response {

            private final String value;

            private ParsedString(MediaStorage storage, String url, int responseStatusCode, InputStream is) throws IOException {
                // Accepts 200 through 299, from HTTP_OK up to but not including HTTP_MULT_CHOICE.
                // A 204 stores the stream, while a 304 or 404 yields null and load then fails with
                // IOException.
                this.value = responseStatusCode >= HttpURLConnection.HTTP_OK && responseStatusCode < HttpURLConnection.HTTP_MULT_CHOICE ?
                        storage.store(is, url) : null;
            }

            @Override
            public final Object getValue() {
                return value;
            }
        }
    }
}
