/*
 * Static network helpers for reading a URL's response as text, streaming a URL into a local file,
 * checking the active network, and building and opening page addresses through a view intent.
 * Every download overload ends in the five-argument version. That version resolves the target
 * file, copies the stream in 10240-byte chunks, calls the progress and cancel hooks around each
 * write, and deletes the file unless the copy completes. The two address builders return an app
 * form or a web form depending on whether a package is installed, and showPage can open either
 * one.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class NetHelper {

	/**
	 * The size argument is the expected length, which can be -1 or Integer.MAX_VALUE when the
	 * server sends no length.
	 */
	public interface DownloadProgressCallback {
		public abstract void onProgress(Uri remoteUri, File localFile,
				long writtenSoFar, long size);
	}

	/**
	 * Called after each chunk is written; returning true aborts the download with an IOException
	 * and deletes the partial file.
	 */
	public interface DownloadCancelListener {
		public abstract boolean cancel(Uri remoteUri, File localFile,
				int writtenSoFar);
	}

	public static String connectForAnswer(String urlString) throws IOException {
		// Uses a 5000 ms timeout for connecting and for reading.
		return connectForAnswer(urlString, 5000);
	}

	/**
	 * Lines are rejoined with \n and no trailing break, so the lines a and b give "a\nb".
	 */
	public static String connectForAnswer(String urlString, int timeout)
			throws IOException {
		final StringBuffer result = new StringBuffer();
		BufferedReader r = null;
		try {
			URL url = new URL(urlString);
			boolean first = true;
			URLConnection urlConn = url.openConnection();
			urlConn.setConnectTimeout(timeout);
			urlConn.setReadTimeout(timeout);
			urlConn.connect();
			r = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			String in;
			while ((in = r.readLine()) != null) {
				if (!first) {
					result.append("\n");
				} else {
					first = false;
				}
				result.append(in);
			}
		} finally {
			try {
				r.close();
			} catch (final Throwable t) {
			}
		}
		return result.toString();
	}

	public static File download(Context context, Uri remoteUri, File targetFile)
			throws IOException {
		return download(context, remoteUri, targetFile, null);
	}

	public static File download(Context context, Uri remoteUri,
			File targetFileParam, DownloadCancelListener cancelListener)
			throws IOException {
		return download(context, remoteUri, targetFileParam, cancelListener,
				null);
	}

	public static File download(Context context, Uri remoteUri,
			File targetFileParam, DownloadCancelListener cancelListener,
			DownloadProgressCallback progressCallback) throws IOException {
		File targetFile = targetFileParam;
		if (targetFile.isDirectory()) {
			targetFile = new File(targetFile, remoteUri.getLastPathSegment());
		}

		byte[] data = new byte[1024 * 10];
		long totalRead = 0;
		long size = -1;
		int read = 0;
		InputStream is = null;
		OutputStream os = null;
		boolean success = false;
		try {
			URL url = new URL(remoteUri.toString());
			URLConnection con = url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.connect();
			// Below API 24 an unknown length of -1 becomes Integer.MAX_VALUE; from API 24 the long
			// value is used as is, so -1 can reach the callback.
			size = con.getContentLength();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				size = con.getContentLengthLong();
			} else if (size == -1) {
				size = Integer.MAX_VALUE;
			}

			is = new BufferedInputStream(con.getInputStream());
			os = new FileOutputStream(targetFile);

			while ((read = is.read(data)) != -1) {
				// This call runs before totalRead grows, so it reports the bytes written before
				// this chunk, and the first call reports 0. All callbacks receive targetFileParam,
				// which may be the directory rather than the resolved file.
				if (progressCallback != null) {
					progressCallback.onProgress(remoteUri, targetFileParam,
							totalRead, size);
				}
				totalRead += read;
				os.write(data, 0, read);

				if (cancelListener != null
						&& cancelListener.cancel(remoteUri, targetFileParam,
								(int) Math.min(Integer.MAX_VALUE, totalRead))) {
					throw new IOException("Downloading cancelled");
				}
			}
			if (progressCallback != null) {
				progressCallback.onProgress(remoteUri, targetFileParam,
						totalRead, size);
			}
			os.flush();
			success = true;

		} finally {
			// Both closes are guarded because either stream is still null if connecting or opening
			// the file failed.
			try {
				is.close();
			} catch (Throwable tt) {
			}
			try {
				os.close();
			} catch (Throwable tt) {
			}
			// Remove the partially written file when the download failed
			if (!success) {
				targetFile.delete();
			}
		}
		return targetFile;
	}

	public static boolean isOnline(Context context) {
		return isOnline(context, false);
	}

	/**
	 * With requireConnected false, a network that is still connecting counts as online; having no
	 * active network gives false.
	 */
	public static boolean isOnline(Context context,
			boolean requireConnected) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) {
			if (requireConnected) {
				return netInfo.isConnected();
			}
			return netInfo.isConnectedOrConnecting();
		}
		return false;
	}

	public static String getOpenFacebookAddress(Context context, String page) {
		try {
			// Check if Facebook app is installed
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return "fb://page/" + page;
		} catch (Exception e) {
			return "https://www.facebook.com/" + page;
		}
	}

	public static String getOpenInstagramProfileAddress(Context context,
			String profile) {
		try {
			// Check if Instagram app is installed
			context.getPackageManager().getPackageInfo("com.instagram.android", 0);
			return "https://instagram.com/_u/" + profile;
		} catch (Exception e) {
			return "https://instagram.com/" + profile;
		}
	}

	/**
	 * Starts the intent only when some activity can handle it; a SecurityException is logged and
	 * gives false.
	 */
	public static boolean showPage(Context context, String address) {
		Uri uri = Uri.parse(address);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			try {
				context.startActivity(intent);
				return true;
			} catch (SecurityException e) {
				Log.e("NetHelper", "showPage exception", e);
			}
		}
		return false;
	}
}
