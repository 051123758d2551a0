/*
 * Loads an image from a URI on a background thread into a mutable bitmap that fits the available
 * heap. doInBackground first resolves the URI, downloading http and https sources to a file. It
 * then decodes with a bounds pass followed by subsampling, and transforms the bitmap by EXIF
 * orientation, an optional extra rotation and an optional target size. Finally it can copy the
 * source bytes to photoCopyFile. The outcome is stored in result as a TaskResult carrying a
 * LoadedImage, or as a failure with the loading_error text. The fields set by the setters are read
 * during doInBackground, so set them before the task starts.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LoadImageTask extends BaseTask {
    /**
     * Only a sixth of the pixel budget from computeMaxPixels is given to the decoded image.
     */
    private static final double MEMORY_FRACTION_DIVISOR = 6.0d;
    /**
     * Payload of a successful result. overlay is present only when hasOverlay was set, and file
     * only when the copy was actually written.
     */
    public static class LoadedImage {
        public final Bitmap bitmap;
        public final File file;
        public final BitmapOverlay overlay;

        public LoadedImage(Bitmap bitmap, BitmapOverlay overlay, File file) {
            this.bitmap = bitmap;
            this.overlay = overlay;
            this.file = file;
        }
    }

    protected File photoCopyFile;
    protected RotateBitmapTask.RotationAngle rotationAngle;
    /**
     * When set, the output bitmap has exactly these dimensions, and the aspect ratio may change.
     */
    protected Point targetSize;

    /**
     * Null means the public Downloads directory is used.
     */
    private File downloadDir;
    protected boolean hasOverlay;
    protected Uri sourceUri;

    public LoadImageTask(Uri uri, Context context, boolean hasOverlay) {
        super(context, context.getString(AppResources.StringRes.loading_wait));
        this.sourceUri = uri;
        this.hasOverlay = hasOverlay;
    }

    /**
     * Reads the EXIF orientation from the file path behind the URI and builds the matching matrix.
     * Any exception, such as a URI with no file path, leaves the identity matrix.
     */
    protected static Matrix getExifRotationMatrix(Context context, Uri uri, Bitmap sourceBitmap) {
        int orientation = 1;
        Matrix transformMatrix = new Matrix();
        try {
            context.getContentResolver().notifyChange(uri, null);

            String path = FileHelper.getPathFromUri(context, uri);
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);

            // Orientation 1, 0 and unlisted values keep the identity matrix. Post-concatenation
            // applies the rotation before the mirror, so TRANSPOSE is a 90° rotation followed by a
            // horizontal flip.
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED: ; // fall-through
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    transformMatrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    transformMatrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    transformMatrix.postScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    transformMatrix.postRotate(90);
                    transformMatrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    transformMatrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    transformMatrix.postRotate(270);
                    transformMatrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    transformMatrix.postRotate(270);
                    break;
            }
            Log.i("test", "Exif orientation: " + orientation);
        } catch (Exception ex) {
            Log.e("LoadImageTask", "Failed to obtain photo rotation", ex);
        }
        return transformMatrix;
    }

    /**
     * The cancel callback polls isCancelled, so cancelling the task aborts the download. An
     * IOException returns null, which resolveUri reports as failure.
     */
    private Uri downloadToFile(Uri sourceUri) {
        File downloadDir = this.downloadDir;
        if (downloadDir == null) {
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        if (downloadDir.isDirectory()) {
            downloadDir.mkdirs();
        } else {
            File parentDir = downloadDir.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
        }

        File downloadedFile;
        try {
            downloadedFile = ImageDownloader.downloadFileCancellable(this.context, sourceUri, downloadDir, new ImageDownloader.CancelCallback() {
                @Override
                public boolean cancel(Uri uri, File file, int progressPercent) {
                    return LoadImageTask.this.isCancelled();
                }
            });
        } catch (IOException e) {
            Log.e("LoadImageTask", "Bitmap downloading has failed", e);
            return null;
        }

        return Uri.fromFile(downloadedFile);
    }

    /**
     * A SecurityException is counted through SecurityHelper and turned into null. Every caller
     * treats null as "cannot read".
     */
    protected static InputStream openContentStream(Context ctx, Uri uri) throws FileNotFoundException {
        try {
            return ctx.getContentResolver().openInputStream(uri);
        } catch(SecurityException ex) {
            SecurityHelper.incrementSecurityExceptionOccurrences(ctx);
            return null;
        }
    }

    /**
     * Computes a pixel budget. Used memory is the heap in use plus 2 MiB. The reserve is
     * max(maxMemory/10, 4 MiB). What remains, but at least 6 MiB, is divided by 4. Example:
     * maxMemory 256 MiB with 50 MiB in use gives 256 − 52 − 25.6 = 178.4 MiB, which is about 46.8
     * million.
     */
    private long computeMaxPixels() {
        final long MIN_HEAP_SIZE = 4 * 1024 * 1024;
        final long MIN_IMAGE_SIZE = 6 * 1024 * 1024;
        final long OTHER_IMAGE_BYTES = 2 * 1024 * 1024;

        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() + OTHER_IMAGE_BYTES;
        long heapRemain = Math.max(Runtime.getRuntime().maxMemory() / 10, MIN_HEAP_SIZE);
        long memoryAfterImage = Math.max(MIN_IMAGE_SIZE, Runtime.getRuntime().maxMemory() - usedMemory - heapRemain);
        return memoryAfterImage / 4; // TODO magic number
    }

    /**
     * Returns the linear factor that brings width×height down to the budget. Example: 4000×3000
     * (12M) against a budget of 3M gives sqrt(4) = 2. Images under budget get 1.
     */
    private double computeScale(long maxPixels, int width, int height) {
        double scale = 1.0d;
        double totalPixels = (double) maxPixels;
        if (width * height >= totalPixels) {
            scale = Math.sqrt((((double) width) * 1.0d * ((double) height)) / totalPixels);
        }
        return scale;
    }

    /**
     * Each attempt closes the current stream and reopens it, because a partly consumed stream
     * cannot be decoded again. It then doubles inSampleSize (for example 1, then 2, then 4) until
     * a decode does not throw OutOfMemoryError. If the stream cannot be reopened, it returns null.
     */
    private Bitmap decodeWithRetry(Uri uri, InputStream is, BitmapFactory.Options options) {
        Bitmap retryBitmap = null;
        InputStream input = is;
        while (true) {
            try {
                input.close();
                input = openStream(uri);
            } catch (IOException e) {}
            if (input != null) {
                try {
                    options.inSampleSize = options.inSampleSize * 2;
                    retryBitmap = BitmapFactory.decodeStream(input, null, options);
                    break;
                } catch (OutOfMemoryError error) {
                    // retry with a larger sample size
                }
            } else {
                break;
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {}
        }
        return retryBitmap;
    }

    /**
     * Returns the same bitmap when the orientation needs no change, and otherwise a new
     * transformed bitmap. The input is not recycled.
     */
    public static Bitmap applyExifOrientation(Context context, Uri uri, Bitmap bitmap) {
        Matrix matrix = getExifRotationMatrix(context, uri, bitmap);
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * The outcome is stored in this.result, and the method itself returns null.
     */
    @Override
    protected Void doInBackground(Void... params) {
        Uri downloadedUri;
        Bitmap bitmap;

        downloadedUri = resolveUri(this.sourceUri);
        if (downloadedUri == null) {
            this.result = createResult(true, false, this.context.getString(AppResources.StringRes.loading_error), null);
            return null;
        }
        bitmap = decodeSampledBitmap(downloadedUri);
        if (bitmap == null) {
            this.result = createResult(true, false, this.context.getString(AppResources.StringRes.loading_error), null);
            return null;
        }

        bitmap = transformBitmap(bitmap, downloadedUri);
        Log.i("test", "transformed bitmap isMutable=" + bitmap.isMutable());
        // Makes sure the loaded bitmap is mutable. A bitmap with a null config is copied as
        // ARGB_8888. The immutable original is recycled.
        if (!bitmap.isMutable()) {
            Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = mutableBitmap;
        }
        Log.i("test", "loaded bitmap width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
        // The copy is made from the resolved URI, so a downloaded file is copied rather than
        // downloaded again.
        boolean copyCreated = saveCopy(downloadedUri);
        LoadedImage li = new LoadedImage(
                bitmap,
                this.hasOverlay ? new BitmapOverlay(bitmap) : null,
                copyCreated ? photoCopyFile : null
        );
        this.result = createResult(true, true, null, li);
        return null;
    }

    /**
     * Every decode path opens its streams here, so a subclass can supply streams by overriding
     * this method.
     */
    protected InputStream openStream(Uri uri) throws FileNotFoundException {
        return openContentStream(this.context, uri);
    }

    /**
     * Decodes in two passes. The bounds pass consumes the stream, so the stream is reopened. If
     * the image fits the budget, it is decoded directly. Otherwise it is decoded with a
     * power-of-two inSampleSize and then scaled exactly. Example: scale 3 on 4000×3000 uses
     * inSampleSize 2 (2000×1500) and then scales to 1333×1000.
     */
    public Bitmap decodeSampledBitmap(Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = openStream(uri);
        } catch (FileNotFoundException fe) {
        }
        if (inputStream == null) {
            return null;
        }
        Bitmap finalBmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // Non-positive bounds mean the header could not be decoded, and null is returned.
            if (options.outWidth > 0 && options.outHeight > 0) {
                try {
                    inputStream.close();
                    inputStream = openStream(uri);
                } catch (IOException ex) {
                }
                if (inputStream == null) {
                    return null;
                }
                long maxPixels = computeMaxPixels();
                double scale = computeScale((long) (((double) maxPixels) / MEMORY_FRACTION_DIVISOR), options.outWidth, options.outHeight);
                if (scale == 1.0d) {
                    try {
                        Bitmap oomTestBmp = BitmapFactory.decodeStream(inputStream);
                        try {
                            inputStream.close();
                        } catch (IOException ex) {
                        }
                        return oomTestBmp;
                    } catch (OutOfMemoryError error) {
                        Log.i("LoadImageTask debug", "oom with scale=1.0", error);
                        // After running out of memory at full size, the image is retried at half
                        // size. Scale 2 still gives prescale 1, so any further OutOfMemoryError
                        // falls through to decodeWithRetry.
                        scale = 2.0d;
                        try {
                            inputStream.close();
                        } catch (IOException ex) {
                        }
                        try {
                            inputStream = openStream(uri);
                        } catch (FileNotFoundException ex) {
                            inputStream = null;
                        }
                        if (inputStream == null) {
                            return null;
                        }
                    }
                }
                options.inJustDecodeBounds = false;
                int dstWidth = (int) (((double) options.outWidth) / scale);
                int dstHeight = (int) (((double) options.outHeight) / scale);
                int prescale = powerOfTwoBelow(scale);
                Log.i("LoadImageTask debug", "maxPixelsNumber=" + maxPixels + ", scale=" + scale + ", outWidth=" + options.outWidth + ", outHeight=" + options.outHeight);
                Log.i("LoadImageTask debug", "dstWidth=" + dstWidth + ", dstHeight=" + dstHeight + ", prescale=" + prescale);
                Log.i("LoadImageTask debug", "maxMemory=" + Runtime.getRuntime().maxMemory() + ", totalMemory=" + Runtime.getRuntime().totalMemory() + ", freeMemory=" + Runtime.getRuntime().freeMemory());
                Bitmap decoded = null;
                try {
                    options.inSampleSize = prescale;
                    decoded = BitmapFactory.decodeStream(inputStream, null, options);
                    if (decoded == null) {
                        return finalBmp;
                    }
                    finalBmp = Bitmap.createScaledBitmap(decoded, dstWidth, dstHeight, false);
                } catch (OutOfMemoryError error) {
                    // The retried bitmap is returned at its subsampled size and is not scaled to
                    // dstWidth×dstHeight.
                    Bitmap retryBmp = decodeWithRetry(uri, inputStream, options);
                    if (finalBmp != null && finalBmp != retryBmp) {
                        finalBmp.recycle();
                    }
                    finalBmp = retryBmp;
                } finally {
                    // Recycles the intermediate decode unless createScaledBitmap returned that
                    // same object.
                    if (decoded != null && decoded != finalBmp) {
                        decoded.recycle();
                    }
                }
            }
            return finalBmp;
        } finally {
            // Closes whichever stream is current, including one reopened by the fallback paths.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Returns the largest power of two strictly below scale, with 1 as the minimum. Examples: 3
     * gives 2, 4 gives 2, 4.1 gives 4, and anything up to 2 gives 1. This keeps the subsampled
     * image at least as large as the destination, so createScaledBitmap only shrinks it.
     */
    private int powerOfTwoBelow(double scale) {
        int result;

        result = 1;
        while (2 * result < scale) {
            result *= 2;
        }

        return result;
    }

    /**
     * Copies the raw bytes in 10 KiB chunks through the ContentResolver. Both streams are closed
     * whether the copy succeeds or throws, and any Throwable is rethrown.
     */
    protected void copyToFile(Uri uri, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[10240];
            inputStream = this.context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(file);
            while (true) {
                int count = inputStream.read(buffer);
                // read returns -1 at end of stream. A zero count also ends the copy.
                if (count <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, count);
            }
            outputStream.flush();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                }
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                }
            }
            throw th;
        }
    }

    /**
     * Builds one matrix from the EXIF transform, then rotationAngle, then the target-size scale.
     * The output size is the bounding rectangle of the transformed source. Example: 400×300 with
     * ROTATE_90 maps to (-300,0)-(0,400), giving a 300×400 output.
     */
    private Bitmap transformBitmap(Bitmap sourceBitmap, Uri uri) {
        RectF originSrcRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

        Matrix matrix = getExifRotationMatrix(this.context, uri, sourceBitmap);

        if (rotationAngle != null) {
            matrix.postRotate(rotationAngle.degrees);
        }

        if (targetSize != null) {
            // Maps the rectangle to get the rotated dimensions. The scale then makes those bounds
            // equal targetSize. Example: rotated 300×400 with a 600×800 target scales by 2 in each
            // direction.
            matrix.mapRect(originSrcRect);
            matrix.postScale(targetSize.x / originSrcRect.width(), targetSize.y / originSrcRect.height());
        }

        // mapRect changed the rectangle in place, so it is reset and mapped again with the final
        // matrix.
        originSrcRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        matrix.mapRect(originSrcRect);

        int width = targetSize != null ? targetSize.x : Math.round(originSrcRect.width());
        int height = targetSize != null ? targetSize.y : Math.round(originSrcRect.height());

        Bitmap transformedBitmap = null;
        // The output bitmap serves only as a drawing surface of the right size and config, because
        // it is cleared before drawing. For the same size a mutable copy is made instead of a
        // scaled one.
        if ((sourceBitmap.getWidth() == width) && (sourceBitmap.getHeight() == height)) {
            transformedBitmap = sourceBitmap.copy(sourceBitmap.getConfig() != null ? sourceBitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
        } else {
            transformedBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
        }

        Canvas transformedCanvas = new Canvas(transformedBitmap);
        transformedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Shifts the content so that coordinates which became negative, such as the -300 left edge
        // after a 90° rotation, land at the origin.
        transformedCanvas.translate(-originSrcRect.left, -originSrcRect.top);
        transformedCanvas.concat(matrix);
        transformedCanvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), null);

        try {
            transformedCanvas.setBitmap(null);
        } catch (NullPointerException e) {
        }

        // The source is recycled once drawn, so callers must not use the bitmap they passed in.
        if (transformedBitmap != sourceBitmap) {
            sourceBitmap.recycle();
        }
        return transformedBitmap;
    }

    protected boolean saveCopy(Uri src) {
        boolean saveCopyImage = photoCopyFile != null && !Uri.fromFile(photoCopyFile).equals(src);
        if (saveCopyImage) {
            try {
                copyToFile(src, photoCopyFile);
                return true;
            } catch (Throwable th) {
                Log.e("test", "failed to create photoCopy", th);
            }
        }
        return false;
    }

    protected TaskResult createResult(boolean finished, boolean success, String message, Object payload) {
        TaskResult result = new TaskResult(finished, success, message);
        result.setPayload(payload);
        return result;
    }

    /**
     * Only http and https are downloaded. Other schemes, and a URI with a null scheme, are
     * returned unchanged.
     */
    protected Uri resolveUri(Uri sourceUri) {
        Uri uri;
        String scheme = sourceUri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            uri = sourceUri;
        } else {
            uri = downloadToFile(sourceUri);
            if (uri == null) {
                return null;
            }
        }
        return uri;
    }

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    public void setPhotoCopyFile(File photoCopyFile) {
        this.photoCopyFile = photoCopyFile;
    }

    public void setRotationAngle(RotateBitmapTask.RotationAngle rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public void setTargetSize(int width, int height) {
        this.targetSize = new Point(width, height);
    }
}
