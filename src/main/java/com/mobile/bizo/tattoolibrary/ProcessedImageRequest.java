/*
 * Background load that decodes an image into caller-supplied bitmaps instead of allocating new
 * ones, optionally reorients and scales it in place, and returns it as a
 * LoadImageTask.LoadedImage. The source bitmap ends up as the result, and the output bitmap serves
 * as scratch space for the transform. When built from a DoubleBitmapBuffer, the buffer's two
 * bitmaps are used and the buffer becomes the overlay of the result. A decode or transform failure
 * recycles the buffer's bitmaps and falls back to the parent task's doInBackground.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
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
import android.net.Uri;
import android.os.Build;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ProcessedImageRequest extends LoadImageTask {
    protected DoubleBitmapBuffer bitmapHolder;
    protected Bitmap sourceBitmap;
    protected Bitmap outputBitmap;
    
    protected boolean transformEnabled = true;
    
    public ProcessedImageRequest(Uri imageUri, Context context, Bitmap sourceBitmap, Bitmap outputBitmap) {
        super(imageUri, context, false);
        
        this.sourceBitmap = sourceBitmap;
        this.outputBitmap = outputBitmap;
    }

    public ProcessedImageRequest(Uri imageUri, Context context, DoubleBitmapBuffer buffer) {
        super(imageUri, context, true);
        
        this.bitmapHolder = buffer;
        // The original slot is decoded into and returned, and the scaled slot is the transform
        // scratch.
        this.sourceBitmap = buffer.getOriginal();
        this.outputBitmap = buffer.getScaled();
    }
    
    /**
     * Applies EXIF orientation, optional rotation and optional scaling to targetSize. The result
     * is drawn into tempBitmap and then copied back into sourceBitmap.
     */
    @TargetApi(19)
    private void transformBitmap(Bitmap bitmap, Uri originalUri, Bitmap tempBitmap) throws IOException, IllegalArgumentException {
        // Both bitmaps must have equal allocations, because tempBitmap and then sourceBitmap are
        // both reconfigured to the output size.
        if (bitmap.getAllocationByteCount() != tempBitmap.getAllocationByteCount()) {
            throw new IllegalArgumentException(
                        "tempBitmap should have the same size as transformed one");
        }

        RectF outputRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Exif orientation first, then the optional rotation
        Matrix localTransform = LoadImageTask.getExifRotationMatrix(context, originalUri,
                                bitmap);

        // postRotate applies after the EXIF matrix, so the extra rotation is added on top of the
        // corrected orientation.
        if (rotationAngle != null) {
            localTransform.postRotate(rotationAngle.degrees);
        }

        // The bounding box after rotation sets the scale: a 400x300 bitmap turned 90 degrees maps
        // to 300x400, and a 600x800 target then scales both axes by 2.
        if (this.targetSize != null) {
            // Map current output rect
            localTransform.mapRect(outputRect);

            // Scale so that the mapped rect matches the target size
            localTransform.postScale(targetSize.x / outputRect.width(),
                        targetSize.y / outputRect.height());
        }

        // Map once again output rect
        outputRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Remapped after scaling; its left and top can be negative after a rotation, and the
        // canvas translate below cancels that so drawing starts at the origin.
        localTransform.mapRect(outputRect);

        int outputWidth = targetSize != null ? targetSize.x : Math.round(outputRect.width());
        int outputHeight = targetSize != null ? targetSize.y : Math.round(outputRect
                    .height());

        // reconfigure throws IllegalArgumentException when the new size needs more bytes than the
        // allocation, and it leaves the pixels undefined, hence the clear below.
        tempBitmap.reconfigure(outputWidth, outputHeight, sourceBitmap.getConfig());

        final Canvas tempCanvas = new Canvas(tempBitmap);
        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        tempCanvas.translate(-outputRect.left, -outputRect.top);
        tempCanvas.concat(localTransform);
        tempCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        tempCanvas.setBitmap(null);

        // sourceBitmap takes the output size and receives a plain copy of tempBitmap, so
        // afterwards both bitmaps hold the transformed image.
        sourceBitmap.reconfigure(outputWidth, outputHeight, sourceBitmap.getConfig());
        
        final Canvas sourceCanvas = new Canvas(sourceBitmap);
        
        sourceCanvas.drawBitmap(tempBitmap, new Matrix(), null);
        sourceCanvas.setBitmap(null);
    }
    
    public static boolean supportsReconfigure() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    
    /**
     * Decodes bounds only. BitmapFactory reports -1 for width and height when the stream is not a
     * decodable image, and an IOException while opening also counts as not decodable.
     */
    public static boolean canDecodeImage(Context context, Uri imageUri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
        
            InputStream stream = openContentStream(context, imageUri);
            BitmapFactory.decodeStream(stream, null, options);

            if (options.outHeight < 0 || options.outWidth < 0) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        
        return true;
    }
    
    public void setTransformEnabled(boolean enabled) {
        this.transformEnabled = enabled;
    }
    
    protected Void handleError(Exception error, String message, Void... params) {
        Log.e("ReusableLoadImageTask", message, error);

        if (bitmapHolder != null) {
            // Both buffer bitmaps are recycled before the parent class's doInBackground runs as a
            // fallback.
            bitmapHolder.getOriginal().recycle();
            bitmapHolder.getScaled().recycle();
        }

        return super.doInBackground(params);
    }
    
    @Override
    protected Void doInBackground(Void... voids) {
        final Uri imageUri = resolveUri(sourceUri);
        // A URI that cannot be resolved, or an image that cannot be decoded, ends the task with a
        // loading-error result and no bitmap.
        if (imageUri == null) {
            result = createResult(true, false,
                        context.getString(R.string.loading_error), null);
            return null;
        }

        if (!canDecodeImage(context, imageUri)) {
            result = createResult(true, false,
                        context.getString(R.string.loading_error), null);
            return null;
        }

        try {
            BitmapHelper.loadBitmap(context, imageUri, sourceBitmap, outputBitmap);
        } catch (Exception e) {
            return handleError(e, "reusableLoading failed", voids);
        }

        // The transform writes back into sourceBitmap, so this reference stays the result whether
        // or not the transform runs.
        Bitmap resultBitmap = sourceBitmap;

        if (transformEnabled) {
            try {
                transformBitmap(sourceBitmap, imageUri, outputBitmap);
                
                if (bitmapHolder != null) {
                    // After a transform, the buffer's scaled bitmap is reshaped to the original's
                    // size with its sides exchanged.
                    bitmapHolder.swapBuffers();
                }
            } catch (Exception error) {
                return handleError(error, "reusableTransforming failed", voids);
            }
        } 
        
        Log.i("test", "loaded bitmap width=" + sourceBitmap.getWidth() + ", height=" + sourceBitmap.getHeight());
        
        BitmapOverlay buffer = bitmapHolder;

        // A standalone overlay is created only when there is no buffer and hasOverlay is set.
        if(buffer == null && hasOverlay) {
            buffer = new BitmapOverlay(resultBitmap);
        }

        File cachedFile = null;
        // The cached copy file is attached only when saveCopy returns true.
        if(saveCopy(imageUri)) {
            cachedFile = photoCopyFile;
        }

        result = createResult(true, true, null, new LoadImageTask.LoadedImage(resultBitmap, buffer, cachedFile));
        return null;
    }
    
}
