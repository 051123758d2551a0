/*
 * Decodes an image from a content Uri off the main thread, downsampled by a sample size that
 * BitmapHelper derives from the image bounds and maxPixels, and forces the result into ARGB_8888
 * when its config is unknown. doInBackground runs decodeBitmap, then allocates an empty ARGB_8888
 * bitmap of the same size. It stores both bitmaps with the Uri as the payload of the task result,
 * and marks success by whether decoding produced a bitmap.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;

import java.io.FileNotFoundException;

public class CreateTattooLoadTask extends BaseTask {
    public static final int MAX_WIDTH = 1280;
    public static final int MAX_HEIGHT = 540;
    /**
     * 1280 × 540 = 691,200 pixels; this is the limit the two-argument constructor passes on.
     */
    public static final long DEFAULT_MAX_PIXELS = MAX_WIDTH * MAX_HEIGHT;

    public static class TattooLoadResult {
        public final Bitmap decodedBitmap;
        public final Bitmap argbBitmap;
        public final Uri uri;
        public final boolean success;

        public TattooLoadResult(Bitmap decodedBitmap, Bitmap argbBitmap, Uri uri, boolean success) {
            this.decodedBitmap = decodedBitmap;
            this.argbBitmap = argbBitmap;
            this.uri = uri;
            this.success = success;
        }
    }

    protected Uri imageUri;
    protected long maxPixels;

    public CreateTattooLoadTask(Context context, Uri imageUri) {
        this(context, imageUri, DEFAULT_MAX_PIXELS);
    }

    public CreateTattooLoadTask(Context context, Uri imageUri, long maxPixels) {
        super(context, context.getString(AppResources.StringRes.loading_wait));

        this.imageUri = imageUri;
        this.maxPixels = maxPixels;
    }

    /**
     * Decodes in two passes and opens the stream twice, because the bounds-only pass consumes the
     * first stream; inScaled false keeps the size free of density scaling.
     */
    @SuppressLint("NewApi")
    private Bitmap decodeBitmap() throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null,
                options);

        options.inJustDecodeBounds = false;

        // The bounds pass filled outWidth and outHeight, so the sample size is chosen before any
        // pixels are allocated.
        options.inSampleSize = BitmapHelper.getMaxSizeSampleSize(options.outWidth, options.outHeight,
                maxPixels);

        Bitmap loadedBitmap = BitmapFactory.decodeStream(
                context.getContentResolver().openInputStream(imageUri), null, options);

        // A null config means the pixel format has no public Config value; it is converted to
        // ARGB_8888 in place through reconfigure on API 19 and up, and by copying on older
        // versions or when reconfigure throws.
        if (loadedBitmap != null && loadedBitmap.getConfig() == null) {
            Log.i("CreateTattooLoadTask", "bitmap config null");
            boolean success = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    loadedBitmap.reconfigure(loadedBitmap.getWidth(), loadedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                } catch (Throwable t) {
                    success = false;
                    Log.i("CreateTattooLoadTask", "bitmap reconfigure failed");
                }
            } else {
                success = false;
                Log.i("CreateTattooLoadTask", "bitmap reconfigure not available");
            }

            if (!success) {
                // The copy is immutable and the original is recycled to free its pixels; if copy
                // returns null, doInBackground sees a failed load.
                Bitmap newBitmap = loadedBitmap.copy(Bitmap.Config.ARGB_8888, false);
                loadedBitmap.recycle();
                loadedBitmap = newBitmap;
            }
        }

        return loadedBitmap;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Bitmap loadedBitmap = null;
        Bitmap argbBitmap = null;
        try {
            loadedBitmap = decodeBitmap();
            if (loadedBitmap != null) {
                argbBitmap = Bitmap.createBitmap(loadedBitmap.getWidth(), loadedBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
            }
        } catch (FileNotFoundException fnfe) {
            Log.e("CreateTattooLoadTask", "loading failed", fnfe);
        }

        // A missing file and undecodable data both leave loadedBitmap null and give the error
        // message.
        boolean success = loadedBitmap != null;
        String errorMessage = success ? null : "Error while decoding bitmap";

        result = new TaskResult(true, success, errorMessage);
        result.setPayload(new TattooLoadResult(loadedBitmap, argbBitmap, imageUri, true));

        return null;
    }
}
