/*
 * Loads one bitmap from a URL for the Loader. Http and https URLs are fetched through
 * RequestExecutor and decoded by ImageResponseParser, while content and file URIs are decoded
 * through the content resolver. The result is read afterwards with getBitmap.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Keep;

import com.privito.sdk.network.http.InputStreamWrapper;
import com.privito.sdk.network.http.RequestExecutor;
import com.privito.sdk.network.http.RequestParams;

import java.io.IOException;

@Keep
public class ImageLoadable implements Loader.Loadable {

    private final Context context;
    private final String url;

    /**
     * Volatile, so values written on the thread that runs load are visible to other threads
     * reading them.
     */
    private volatile boolean cancelled;
    private volatile Bitmap bitmap;

    public ImageLoadable(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public final void cancelLoad() {
        // Only sets the flag that isLoadCanceled returns.
        cancelled = true;
    }

    @Override
    public final boolean isLoadCanceled() {
        return cancelled;
    }

    @Override
    public final void load() throws IOException, InterruptedException {
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();

        final boolean isHttpProtocol = "http".equals(scheme) || "https".equals(scheme);
        final boolean isFileProtocol = "content".equals(uri.getScheme()) || "file".equals(uri.getScheme());

        if (isHttpProtocol) {
            final RequestExecutor requestExecutor = new RequestExecutor(false);
            final InputStreamWrapper<Bitmap> wrapper = requestExecutor.execute(new RequestParams.Builder().url(uri.toString()).build(),
                    new ImageResponseParser());
            bitmap = wrapper.getValue();
        } else if (isFileProtocol) {
            bitmap = ImageResponseParser.decodeUri(context, uri);
        }

        // Any other scheme, or a decode that yields null, ends the load with an IOException.
        if (bitmap == null) {
            throw new IOException("Failed to decode stream.");
        }
    }


    public final Bitmap getBitmap() {
        return bitmap;
    }
}
