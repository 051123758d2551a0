/*
 * Finds, names and relocates the app's saved images across several storage locations. getAllImages
 * merges four sources and sorts them newest first: the media store (or, before Android Q, the
 * external pictures folder), the older external app folder, app-prefixed files in the public
 * Pictures folder, and the internal files folder. New files go either to the internal folder or to
 * Pictures/<app folder>, each named with a prefix plus a timestamp. migrateImages moves older
 * files into Pictures/<app folder> and then removes the old external folder once it is empty. The
 * app folder name comes from TattooLibraryApp, so the application context must be that class.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Encapsulates app item scanning and management.
 *
 */
public class AdAppCatalog {
	private static final String JPEG_EXTENSION = ".jpg";

	/**
	 * One listed image: a file or content URI plus its modification time in milliseconds, with a
	 * natural order of newest first.
	 */
	public static class AdAppItem implements Comparable<AdAppItem> {
		public final Uri uri;
		public final long dateModified;

		public AdAppItem(Uri uri, long dateModified) {
			this.uri = uri;
			this.dateModified = dateModified;
		}

		@Override
		public int compareTo(AdAppItem rhs) {
			// Use rhs to Sort in the descending order.
			return Long.valueOf(rhs.dateModified).compareTo(dateModified);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// The exact class match means an instance of a subclass never equals an AdAppItem.
			if (o == null || AdAppItem.class != o.getClass()) return false;
            AdAppItem item = (AdAppItem) o;
            return dateModified == item.dateModified && uri.equals(item.uri);
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, so equal items share a hash;
			// dateModified is boxed as a Long.
			return Arrays.hashCode(new Object[]{uri, dateModified});
		}
	}

	/**
	 * Returns the app folder at the external storage root, or null when storage is not mounted or
	 * the folder does not exist; unlike the other directory getters, it never creates the folder.
	 */
	public static File getExternalAppDir(Context ctx) {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), getAppFolderName(ctx));
		if (dir.exists()) {
			return dir;
		} else {
			return null;
		}
	}

	/**
	 * Builds prefix + RFC 2445 local timestamp + extension; the app-specific prefix (folder name
	 * plus underscore) is used only when isExternal is true, and otherwise the fixed "photo"
	 * prefix is used.
	 */
	private static String buildFileName(Context ctx, boolean isExternal, String extension) {
		String filePrefix = isExternal ? getFilePrefix(ctx) : getDefaultFilePrefix();

        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
		return filePrefix + now.format2445() + extension;
	}

	/**
	 * Creates the folder under the app's private files directory if needed, and returns it whether
	 * or not mkdirs succeeded.
	 */
	private static File getInternalImagesDir(Context ctx) {
		File dir = new File(ctx.getFilesDir(), getAppFolderName(ctx));
		dir.setReadable(true, false);
		dir.setWritable(true);
		dir.setExecutable(true, false);
		dir.mkdirs();
		return dir;
	}

	private static String getAppFolderName(Context ctx) {
		return ((TattooLibraryApp) ctx.getApplicationContext()).getImagesFolderName();
	}

	/**
	 * Each source returns an empty list when its folder is missing or storage is unmounted, so the
	 * result can be empty but never null; Collections.sort uses AdAppItem.compareTo, which puts
	 * the largest dateModified first.
	 */
	public static List<AdAppItem> getAllImages(Context ctx) {
		List<AdAppItem> files = new LinkedList<AdAppItem>();

		files.addAll(queryMediaStoreImages(ctx));

		// The old external folder is listed without a prefix filter, so every file in it is
		// included.
		files.addAll(listImagesIn(getExternalAppDir(ctx), null));

		files.addAll(listImagesIn(getPicturesDir(ctx), getFilePrefix(ctx)));

		files.addAll(listImagesIn(getInternalImagesDir(ctx), getDefaultFilePrefix()));

		// Sort in the descending order.
		Collections.sort(files);

		return files;
	}

	/**
	 * A null dir gives an empty list, as does an unreadable dir whose listFiles returns null;
	 * entries are matched only by name prefix, not by extension, and dateModified is
	 * File.lastModified in milliseconds.
	 */
	private static List<AdAppItem> listImagesIn(File dir, String filePrefix) {
		List<AdAppItem> result = new LinkedList<>();
        if (dir == null) {
            return result;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (filePrefix == null || file.getName().startsWith(filePrefix)) {
                    Uri fileUri = Uri.fromFile(file);
                    result.add(new AdAppItem(fileUri, file.lastModified()));
                }
            }
        }

		return result;
	}

	/**
	 * Returns a new, not yet created, timestamped .jpg path in the internal images folder; no file
	 * is written.
	 */
	public static File createJpegFile(Context ctx) {
		return createInternalFile(ctx, JPEG_EXTENSION);
	}

	public static File createInternalFile(Context ctx, String extension) {
		File dir = getInternalImagesDir(ctx);
		return dir == null ? null : new File(dir, buildFileName(ctx, false, extension));
	}

	/**
	 * The target is Pictures/<app folder> on external storage, or null when storage is not
	 * mounted; because false is passed, the name uses the "photo" prefix.
	 */
	public static File createExternalFile(Context ctx, String extension) {
        File picturesAppDir = getExternalAppPicturesDir(ctx);
        return picturesAppDir == null ? null : new File(picturesAppDir, buildFileName(ctx, false, extension));
	}

    /**
     * On Android Q and later, queries MediaStore for images whose RELATIVE_PATH starts with the
     * app's pictures path, turning each row ID into a content URI; earlier versions list the
     * external pictures folder directly. A null cursor gives an empty list.
     */
    private static List<AdAppItem> queryMediaStoreImages(Context context) {
		ArrayList<AdAppItem> images = new ArrayList<>();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		    final String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATE_MODIFIED};
		    final String selection = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
		    // The trailing % makes the LIKE match any path that starts with the folder path: for a
		    // folder X, "Pictures/X" matches "Pictures/X/" and also "Pictures/Xyz/".
		    final String[] selectionArgs = new String[]{getRelativePicturesPath(context) + "%"};

		    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
		    if (cursor == null) {
			    return images;
		    }

			final int columnId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		    final int columnDisplayName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
		    final int columnRelativePath = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH);
		    final int columnDateModified = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);

		    while (cursor.moveToNext()) {
			    final long id = cursor.getLong(columnId);
			    final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			    // DATE_MODIFIED is in seconds; File.lastModified of the other sources is in
			    // milliseconds, and both are sorted together.
			    long dateModified = cursor.getLong(columnDateModified) * 1000L;
			    images.add(new AdAppItem(uri, dateModified));
		    }
			cursor.close();

	    }
		else {
		    images.addAll(listImagesIn(getExternalAppPicturesDir(context), null));
	    }
		return images;
    }

	/**
	 * Returns the shared Pictures folder, creating it if needed, or null when storage is unmounted
	 * or the folder could not be created.
	 */
	private static File getPicturesDir(Context ctx) {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        if (dir.exists()) {
            return dir;
        } else {
            return null;
        }
    }

    private static String getFilePrefix(Context ctx) {
        return getAppFolderName(ctx) + '_';
    }

    private static String getDefaultFilePrefix() {
        return "photo";
    }

    /**
     * Makes sure Pictures/<app folder> exists at the external storage root and returns it even if
     * mkdirs failed; it returns null only when storage is unmounted.
     */
    public static File getExternalAppPicturesDir(Context ctx) {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File pictureAppDir = new File(Environment.getExternalStorageDirectory(), getRelativePicturesPath(ctx));
        pictureAppDir.mkdirs();
        return pictureAppDir;
    }

    /**
     * Gives a relative path such as "Pictures/X" for an app folder named X; it serves both as the
     * MediaStore RELATIVE_PATH filter and to build the external folder.
     */
    public static String getRelativePicturesPath(Context ctx) {
        return new File(Environment.DIRECTORY_PICTURES, getAppFolderName(ctx)).getPath();
    }

    /**
     * The name is fixed, so every caller gets the same path in the private files directory, and
     * later writes replace earlier ones.
     */
    public static File getTempFile(Context ctx) {
        return new File(ctx.getFilesDir(), "temp" + JPEG_EXTENSION);
    }

    /**
     * Picks the migration by platform level; cleanup runs after either path, and the old folder
     * reaches FileHelper.deleteDirIfEmpty only when storage is mounted and the folder exists.
     */
    public static void migrateImages(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            migrateScopedImages(context);
        }
	    else {
		    migrateLegacyImages(context);
	    }

	    // remove old directory when empty
	    File dir = getExternalAppDir(context);
	    if (dir != null) {
		    FileHelper.deleteDirIfEmpty(dir);
	    }
    }

	/**
	 * Gathers every file from the old external app folder plus the app-prefixed files from public
	 * Pictures, then hands each URI to FileHelper.migrateMediaNoScoped with Pictures/<app folder>
	 * as the target; with storage unmounted, both lists are empty and the method returns early.
	 */
	private static void migrateLegacyImages(Context context) {
		List<AdAppItem> list = new LinkedList<>();
		list.addAll(listImagesIn(getExternalAppDir(context), null));
		list.addAll(listImagesIn(getPicturesDir(context), getFilePrefix(context)));

		File outputDir = AdAppCatalog.getExternalAppPicturesDir(context);
		if (outputDir == null) {
			return;
		}
		for (AdAppItem adAppItem : list) {
			FileHelper.migrateMediaNoScoped(context, outputDir, adAppItem.uri);
		}
	}

	private static void migrateScopedImages(Context context) {
	    // Builds the pattern passed to FileHelper: the app folder name followed by the SQL LIKE
	    // wildcard.
	    final String selectionArgs = getAppFolderName(context) + "%";
	    FileHelper.migrateMediaScoped(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selectionArgs, AdAppCatalog.getRelativePicturesPath(context));
    }


}
