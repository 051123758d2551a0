package com.mobile.bizo.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and media helpers: the file path behind a Uri, and moving saved images to a new folder.
 */
public class FileHelper {

	/**
	 * The path of a file: Uri, or the DATA column of a content: Uri. Null when the Uri has no
	 * file path that can be read.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file: Uri carries its path, so no query is needed.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				// Only the DATA column is asked for. A provider without it yields -1 below or
				// throws, and both give null.
				cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (column >= 0) {
						return cursor.getString(column);
					}
				}
			} catch (Exception e) {
				// Any provider error is logged and treated as no path.
				Log.w("FileHelper", "Cannot get path from uri " + uri);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Deletes the directory only when it holds nothing.
	 */
	public static boolean deleteDirIfEmpty(File dir) {
		// list() is null for a non-directory or on an I/O error. isDirectory is checked too, so a
		// plain file is never deleted.
		String[] content = dir.list();
		return dir.isDirectory() && content != null && content.length == 0 && dir.delete();
	}

	/**
	 * Moves the file behind a file: Uri into outDir (copying when a rename is not possible) and
	 * lets the media scanner know of the new file.
	 */
	public static boolean migrateMediaNoScoped(Context context, File outDir, Uri uri) {
		String path = getPathFromUri(context, uri);
		if (path == null) {
			return false;
		}
		File source = new File(path);
		File target = new File(outDir, source.getName());
		// The result is ignored because an existing folder also returns false.
		outDir.mkdirs();
		// renameTo can fail, for example across mount points; the copy below covers that case.
		boolean moved = source.renameTo(target);
		if (!moved) {
			try {
				copyFile(source, target);
				// If the source can't be deleted after the copy, the file is in both places and
				// false is returned.
				moved = source.delete();
			} catch (IOException e) {
				Log.e("FileHelper", "Cannot move " + source + " to " + outDir, e);
				return false;
			}
		}
		// Both paths are scanned, so the media store drops the old entry and adds the new one.
		MediaScannerConnection.scanFile(context, new String[] {source.getAbsolutePath(), target.getAbsolutePath()}, null, null);
		return moved;
	}

	/**
	 * Moves the MediaStore items of collection whose RELATIVE_PATH matches likeArg (a LIKE
	 * pattern) to relativePath. Returns the number of items moved.
	 */
	public static int migrateMediaScoped(Context context, Uri collection, String likeArg, String relativePath) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		try {
			// RELATIVE_PATH exists from API 29. In LIKE, % matches any run of characters, so
			// "Pictures/Old%" also matches its subfolders.
			return context.getContentResolver().update(collection, values, MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[] {likeArg});
		} catch (Exception e) {
			Log.e("FileHelper", "Cannot migrate media to " + relativePath, e);
			return 0;
		}
	}

	private static void copyFile(File source, File target) throws IOException {
		InputStream input = new FileInputStream(source);
		try {
			OutputStream output = new FileOutputStream(target);
			try {
				// Copies in 10240-byte chunks until read returns -1.
				byte[] buffer = new byte[10240];
				int count;
				while ((count = input.read(buffer)) > 0) {
					output.write(buffer, 0, count);
				}
			} finally {
				// Output closes before input, and both close even if a write throws.
				output.close();
			}
		} finally {
			input.close();
		}
	}
}
