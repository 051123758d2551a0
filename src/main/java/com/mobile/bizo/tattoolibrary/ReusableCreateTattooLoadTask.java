/*
 * Variant of CreateTattooLoadTask that decodes the image into two preallocated bitmaps and returns
 * them as a TattooLoadResult. An undecodable image yields an error result. A failure while loading
 * is reported to the app, then the parent's own doInBackground runs instead.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;

public class ReusableCreateTattooLoadTask extends CreateTattooLoadTask {
    protected Bitmap sourceBitmap;
    protected Bitmap targetBitmap;
    
    public ReusableCreateTattooLoadTask(Context context, Uri imageUri, Bitmap sourceBitmap, Bitmap targetBitmap) {
        super(context, imageUri);
        
        this.sourceBitmap = sourceBitmap;
        this.targetBitmap = targetBitmap;
    }
    
    @Override
    @TargetApi(19)
    protected Void doInBackground(Void... params) {
        if(!ProcessedImageRequest.canDecodeImage(context, imageUri)) {
            result = new TaskResult(true, false, "Error while decoding bitmap");
            return null;
        }

        try {
            BitmapHelper.loadBitmap(context, imageUri, sourceBitmap, targetBitmap);
            // Reshapes targetBitmap to the source's size and config so both bitmaps match; the new
            // size must fit its allocation.
            targetBitmap.reconfigure(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        } catch (Exception e) {
            ((TattooLibraryApp)context.getApplicationContext()).reportException(e, null);
            Log.e("ReusableCreateTattooLoadTask", "reusableLoading failed", e);
            return super.doInBackground(params);
        }

        result = new TaskResult(true, true, null);
        result.setPayload(new CreateTattooLoadTask.TattooLoadResult(sourceBitmap, targetBitmap, imageUri, false));
        
        return null;
    }
}
