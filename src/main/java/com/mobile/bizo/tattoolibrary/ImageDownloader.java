/*
 * Downloads a URL to a local file in 10 KB chunks, with 5-second connect and read timeouts. An
 * optional callback is polled after every chunk and can cancel the download. A failed or cancelled
 * download leaves no partial file behind.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloader {
	public static interface CancelCallback {
		public boolean cancel(Uri sourceUri, File destinationFile, int downloadedBytes);
	}
	
	public static File downloadFile(Context context, Uri sourceUri, File destinationFile) throws IOException {
		return downloadFileCancellable(context, sourceUri, destinationFile, null);
	}
	
	public static File downloadFileCancellable(Context context, Uri sourceUri, File destinationFile, CancelCallback cancelCallback) throws IOException {
		OutputStream output = null;
		InputStream input = null;
		URLConnection connection = null;
		File finalDestinationFile = destinationFile;
		// A directory destination gets a file named after the URI's last path segment; for
		// example, .../img/a.png downloaded into /cache is written to /cache/a.png.
		if(destinationFile.isDirectory()) {
			finalDestinationFile = new File(destinationFile, sourceUri.getLastPathSegment());
		}
		boolean finished = false;

		try {
			URL url = new URL(sourceUri.toString());
			connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);

			connection.connect();

			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream(finalDestinationFile);
			
			int downloadedBytes = 0;
			
			byte data[] = new byte[10 * 1024];
			int count;
			while ((count = input.read(data)) != -1) {
				downloadedBytes += count;
				output.write(data, 0, count);
				
				// Cancellation is checked after each chunk is written. It becomes an IOException,
				// so the finally block deletes the partial file and the caller sees a failure.
				if(cancelCallback != null && cancelCallback.cancel(sourceUri, destinationFile, downloadedBytes)) {
					throw new IOException("Downloading cancelled");
				}
			}
			
			output.flush();
			finished = true;
		} finally {
			// Close errors are swallowed so they cannot replace an exception thrown by the
			// download itself.
			if(input != null) {
				try {
					input.close();
				} catch(Throwable e) {}
			}
			
			if(output != null) {
				try {
					output.close();
				} catch(Throwable e) {}
			}
			
			// If downloading was not successfully finished, delete partially copied file
			if(!finished) {
				finalDestinationFile.delete();
			}
		}
		
		return finalDestinationFile;
	}
}
