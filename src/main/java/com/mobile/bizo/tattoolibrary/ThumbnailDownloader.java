/*
 * Downloads run one at a time on a single background thread. A synchronized pending set drops any
 * second request for an id that is already queued or running. Each fetch writes to a ".tmp" file
 * beside the target and renames it into place only after the whole body has been read. The
 * listener field is volatile and is read once per job, so it can be swapped from another thread.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Application;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the images of downloaded (extra) tattoos that are not on the device yet, one request per
 * id at a time, into the file the tattoo reads (ExtraTattoosContentHelper.getTattooFile). The
 * listener is told on a background thread.
 */
public class ThumbnailDownloader {
	public interface Listener {
		void onDownloaded(String id, boolean isFeed);
	}

	protected static final int TIMEOUT_MS = 15000;

	protected final Application app;
	protected final ExecutorService executor = Executors.newSingleThreadExecutor();
	protected final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
	protected volatile Listener listener;

	public ThumbnailDownloader(Application app) {
		this.app = app;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	protected String getUrl(String id) throws IOException {
		return "https://" + System.getProperty("bizo.server", "tattoos.example") + "/extraTattoos/"
				+ URLEncoder.encode(id, "UTF-8") + ExtraTattoosContentHelper.IMAGE_EXTENSION;
	}

	public void download(final String id) {
		// add returns false when the id is already queued or running, so duplicate requests stop
		// here; null ids are ignored.
		if (id == null || !pending.add(id)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean success = fetch(id);
				// The id is removed before the listener is told, and also on failure, so the same
				// id can be requested again.
				pending.remove(id);
				// The listener is copied into a local, so a concurrent setListener(null) cannot
				// clear it between the check and the call.
				Listener l = listener;
				if (success && l != null) {
					l.onDownloaded(id, false);
				}
			}
		});
	}

	protected boolean fetch(String id) {
		File file = ExtraTattoosContentHelper.getTattooFile(app, id);
		File tempFile = new File(file.getPath() + ".tmp");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(getUrl(id)).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Any status other than 200 counts as a failure, and no file is written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			return tempFile.renameTo(file);
		} catch (IOException e) {
			Log.e("ThumbnailDownloader", "Downloading " + id + " failed", e);
			tempFile.delete();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
