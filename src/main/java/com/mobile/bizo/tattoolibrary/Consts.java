/*
 * Collects app-wide constants and static helpers for paths under the app's files directory, a
 * timestamp marker file, the store link and a pro-version flag kept in the shared preferences file
 * "preferences". Loading the class creates one shared bitmap cache and hands it to TattooItem. The
 * timestamp helpers work as a pair: createTimestampFile makes the marker file, and getTimestamp
 * later reads its modification time.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Contains global settings used by the application.
 */
@SuppressWarnings("unused")
public class Consts {
	public static final String PREFS_NAME = "preferences";
	public static final String FACEBOOK_URL = "https://facebook.com/ExampleStudio";
	/**
	 * The cache budget in bytes: 6 * 1024 * 1024 = 6291456.
	 */
	private static final int CACHE_SIZE_BYTES = 6 * 1024 * 1024; // 6MB
	public static final BitmapCache BITMAP_CACHE = new BitmapCache(CACHE_SIZE_BYTES);
	public static final int ANIMATION_DURATION_MS = 7;

	private static final String PRO_VERSION_KEY = "pro_version";

	private static final String PRO_VERSION_FLAG_KEY = "pro_version";

	private static final String TIMESTAMP_FILE_NAME = "cameraAppTimestamp";

    static {
		// Runs once, when the class is first used, so TattooItem uses the shared cache from then
		// on.
		TattooItem.setCache(BITMAP_CACHE);
    }

	public static long getTimestamp(Context context) {
		// Returns 0 if the marker file has not been created yet, because File.lastModified returns
		// 0 for a missing file.
		return Consts.getFileTimestamp(new File(context.getFilesDir(), Consts.TIMESTAMP_FILE_NAME));
	}

	public static File getExtraTattoosDir(Context context) {
		File dir = new File(context.getFilesDir(), "extraTattoos");
		// noinspection ResultOfMethodCallIgnored
		dir.mkdirs();
		return dir;
	}

	public static File getTextTattooThumbsDir(Context context) {
		File dir = new File(context.getFilesDir(), "textTattoosThumbs");
		// noinspection ResultOfMethodCallIgnored
		dir.mkdirs();
		return dir;
	}

	public static long getFileTimestamp(File file) {
		return file.lastModified();
	}

	public static String getStoreUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=" + context.getApplicationInfo().packageName;
	}

	public static File getPhotoCopyFile(Context context) {
		return new File(context.getFilesDir(), "photoCopy");
	}

	/**
	 * Returns true even when the file already exists, because the boolean from createNewFile is
	 * ignored and only an IOException counts as failure.
	 */
	public static boolean createTimestampFile(Context context) {
		File file = new File(context.getFilesDir(), TIMESTAMP_FILE_NAME);
		try {
			// noinspection ResultOfMethodCallIgnored
			file.createNewFile();
		} catch (IOException e) {
			Log.e("Consts", "Camera app timestamp could not be created");
			return false;
		}
		return true;
	}

	public static boolean isProVersion(Context context) {
		return context.getSharedPreferences(Consts.PREFS_NAME, 0).getBoolean(PRO_VERSION_KEY, false) || context.getSharedPreferences(Consts.PREFS_NAME, 0).getBoolean(PRO_VERSION_KEY, false);
	}
	public static void setProVersion(Context context, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(Consts.PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PRO_VERSION_KEY, value);
		// commit writes synchronously, and its success result is ignored.
		editor.commit();
	}
	public static void setProVersionFlag(Context context, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(Consts.PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PRO_VERSION_KEY, value);
		editor.commit();
	}
}
