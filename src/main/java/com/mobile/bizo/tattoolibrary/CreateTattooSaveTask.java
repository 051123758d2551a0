/*
 * Runs in the background to cut a region out of an image, keep only the pixels where a mask is
 * opaque, and write the result as a PNG file. doInBackground calls saveTattoo, which converts the
 * fractional crop rectangle to pixels, gets a target bitmap from createSaveBitmap, draws and masks
 * into it, saves it and then releases memory. A bitmap passed to setSavedBitmap before the task
 * runs is reused as the drawing target when it can be, and this task never recycles that bitmap.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;

public class CreateTattooSaveTask extends BaseTask {
	public static class SaveParams {
		public final Bitmap image;
		public final Bitmap mask;
		public final RectF cropRect;
		public SaveParams(Bitmap image, Bitmap mask, RectF cropRect) {
			this.image = image;
			this.mask = mask;
			this.cropRect = cropRect;
		}
	}
	
	protected SaveParams params;
	protected Bitmap savedBitmap;

	public CreateTattooSaveTask(Context c, SaveParams params) {
		super(c, c.getString(AppResources.StringRes.save_wait));
		this.params = params;	
	}
	
	@Override
	protected Void doInBackground(Void... params_void) {
		File tattooFile = saveTattoo(this.params);
		
		// Success is reported only when a file came back; the file, or null on failure, is
		// attached as the payload.
		result = new TaskResult(true, tattooFile != null, tattooFile != null ? null : "Error while saving tattoo");
		result.setPayload(tattooFile);
		
		return null;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected Bitmap createSaveBitmap(Rect cropRect) {
		Bitmap saveBitmap = null;
		
		// Try to reuse the saved bitmap
		if (savedBitmap != null && Build.VERSION.SDK_INT >= 19) {
			// getAllocationByteCount / 4 is how many ARGB_8888 pixels fit in the existing
			// allocation. Dividing by the crop area, capping at 1 and taking the square root gives
			// a per-side scale: room for 250,000 pixels with a 1000x1000 crop gives sqrt(0.25) =
			// 0.5, so the bitmap becomes 500x500.
			double memoryEfficiency = Math.sqrt(Math.min(savedBitmap.getAllocationByteCount() / 4 / (cropRect.width() * 1f * cropRect.height()), 1f));
			try {
				// If reconfigure rejects the new size, saveBitmap stays null and a fresh bitmap of
				// the full crop size is created below.
				savedBitmap.reconfigure((int)(cropRect.width() * memoryEfficiency), (int)(cropRect.height() * memoryEfficiency), Bitmap.Config.ARGB_8888);
				saveBitmap = savedBitmap;
			} catch(IllegalArgumentException e) {
				Log.e("CreateTattooSaveTask", "Failed to use save bitmap", e);
			}
		}
		return saveBitmap != null ? saveBitmap : Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888);
	}
	
	protected File saveTattoo(SaveParams params) {
		// Calculates crop in image in pixels
		int bitmapWidth = params.image.getWidth();
		int bitmapHeight = params.image.getHeight();
		// The crop rectangle holds fractions of the image size, so each edge is scaled to pixels;
		// a left of 0.25 on an 800 px wide image gives 200.
		Rect cropRect = new Rect(
				(int)(params.cropRect.left * bitmapWidth),
				(int)(params.cropRect.top * bitmapHeight),
				(int)(params.cropRect.right * bitmapWidth),
				(int)(params.cropRect.bottom * bitmapHeight));

		// Draws the cropped image part, masked, into the result bitmap
		Bitmap resultBitmap = createSaveBitmap(cropRect);
		
		Rect resultBitmapRect = new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());

		Canvas tempCanvas = new Canvas(resultBitmap);
		// The crop is stretched over the whole target, so a downscaled reused bitmap receives a
		// shrunk copy of the region.
		tempCanvas.drawBitmap(params.image, cropRect, resultBitmapRect, null);

		Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the image already drawn only where the mask has alpha, scaling the image's
		// alpha by the mask's. The mask is read with the same pixel rectangle, which was computed
		// from the image size.
		imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		tempCanvas.drawBitmap(params.mask, cropRect, resultBitmapRect, imagePaint);
		
		// Saves result to file
		File savedFile = PicturesManager.createCustomTattooFile(this.context);
		try {
			SaveImageTask.saveBitmapToFile(context, resultBitmap, savedFile, Bitmap.CompressFormat.PNG, false);
		} catch (IOException e) {
			Log.e("CreateTattooSaveTask", "Failed to save tattoo", e);
			// On a failed write the partial file is removed and null is returned, which
			// doInBackground reports as failure.
			savedFile.delete();
			savedFile = null;
		}
		
		// Frees memory
		try {
			// Detaches the bitmap from the canvas; any error here is ignored so that the recycle
			// step and the return still run.
			tempCanvas.setBitmap(null);
		} catch(Throwable th) {}
		
		// Recycle result bitmap only if it is not the reused saved bitmap
		if(resultBitmap != savedBitmap) {
			// A reused bitmap belongs to whoever supplied it through setSavedBitmap, so only a
			// freshly created one is recycled here.
			resultBitmap.recycle();
		}
		
		return savedFile;
	}
	
	public void setSavedBitmap(Bitmap savedBitmap) {
		this.savedBitmap = savedBitmap;
	}
}
