package com.mobile.bizo.tattoolibrary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves an edited photo as a JPEG in the app's pictures folder: through MediaStore under
 * Pictures/<folder> on Android 10 and later, as a file in that folder on older versions, and in
 * the app's own files folder when neither works. The payload is the Uri of the saved photo.
 */
public class SaveImageTask extends BaseTask {
	private static final String JPEG_MIME_TYPE = "image/jpeg";
	private static final int JPEG_QUALITY = 95;

	protected Bitmap bitmap;

	public SaveImageTask(Context context, Bitmap bitmap) {
		super(context, context.getString(AppResources.StringRes.save_wait));
		this.bitmap = bitmap;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Any exception, runtime ones included, ends as a failed result carrying its message
			// instead of crashing the task.
			Uri photoUri = saveImage(context, bitmap);
			result = new TaskResult(true, true, null);
			result.setPayload(photoUri);
		} catch (Exception e) {
			Log.e("SaveImageTask", "Saving photo has failed", e);
			result = new TaskResult(true, false, e.getMessage());
		}
		return null;
	}

	public static Uri saveImage(Context context, Bitmap bitmap) throws IOException {
		// On Android 10 and later, a null MediaStore result falls through to the app's own folder
		// below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Uri mediaUri = saveToMediaStore(context, bitmap);
			if (mediaUri != null) {
				return mediaUri;
			}
		} else {
			File externalFile = AdAppCatalog.createExternalFile(context, ".jpg");
			if (externalFile != null) {
				try {
					externalFile = getUnusedFile(externalFile);
					saveBitmapToFile(context, bitmap, externalFile, Bitmap.CompressFormat.JPEG, true);
					return Uri.fromFile(externalFile);
				} catch (IOException e) {
					Log.e("SaveImageTask", "Saving to " + externalFile + " has failed", e);
					// The partly written file is removed before falling back to the app's folder.
					externalFile.delete();
				}
			}
		}
		File file = getUnusedFile(AdAppCatalog.createJpegFile(context));
		saveBitmapToFile(context, bitmap, file, Bitmap.CompressFormat.JPEG, false);
		return Uri.fromFile(file);
	}

	/**
	 * File names have a one second resolution, so a second save within the same second gets a
	 * numbered name instead of overwriting the first photo.
	 */
	private static File getUnusedFile(File file) {
		String name = file.getName();
		// The name must contain a dot, since the number goes before the extension: photo.jpg
		// becomes photo_1.jpg, then photo_2.jpg.
		int dot = name.lastIndexOf('.');
		File result = file;
		for (int i = 1; result.exists(); i++) {
			result = new File(file.getParentFile(), name.substring(0, dot) + "_" + i + name.substring(dot));
		}
		return result;
	}

	private static Uri saveToMediaStore(Context context, Bitmap bitmap) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, AdAppCatalog.createJpegFile(context).getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, JPEG_MIME_TYPE);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, AdAppCatalog.getRelativePicturesPath(context));
		// MediaStore dates are in seconds, hence the division.
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		// IS_PENDING 1 hides the entry from other apps until the JPEG is fully written.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		Uri uri = null;
		try {
			uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				return null;
			}
			OutputStream output = resolver.openOutputStream(uri);
			try {
				if (output == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)) {
					throw new IOException("Cannot write " + uri);
				}
			} finally {
				if (output != null) {
					output.close();
				}
			}
			// After clearing, the update carries only IS_PENDING 0, which publishes the finished
			// image.
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			resolver.update(uri, values, null, null);
			return uri;
		} catch (Exception e) {
			Log.e("SaveImageTask", "Saving to MediaStore has failed", e);
			// The half-made entry is removed so that no empty image is left behind.
			if (uri != null) {
				try {
					resolver.delete(uri, null, null);
				} catch (Exception ignored) {
				}
			}
			return null;
		}
	}

	/**
	 * Writes the bitmap to file; with scanMedia the media scanner is told of the new file, so it
	 * shows in gallery apps.
	 */
	public static void saveBitmapToFile(Context context, Bitmap bitmap, File file, Bitmap.CompressFormat format, boolean scanMedia) throws IOException {
		File dir = file.getParentFile();
		if (dir != null) {
			// Creates the folder if it is missing; a failure here shows up as the stream's
			// exception.
			dir.mkdirs();
		}
		OutputStream output = new FileOutputStream(file);
		try {
			// Lossless formats such as PNG ignore the quality.
			if (!bitmap.compress(format, JPEG_QUALITY, output)) {
				throw new IOException("Cannot compress bitmap to " + file);
			}
			output.flush();
		} finally {
			output.close();
		}
		if (scanMedia) {
			MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, null, null);
		}
	}
}
