/*
 * Streams an HTTP response body into a file in 8 KB reads after checking the status and the
 * content type. The callback first gets the declared size, then progress calls at least
 * getChunkSize bytes apart, and it can stop the copy from any progress call.
 */
package com.welvovio.qari.murottal.alquran;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a remote file to a local one over HTTP(S), reporting its size and progress to a callback
 * that can break the transfer off.
 */
public final class Downloader {

	public interface DownloadCallback {
		int getChunkSize();

		/**
		 * Returns true to break the transfer off.
		 */
		boolean onProgress(long bytes);

		void setTotalBytes(long bytes);
	}

	private static final int TIMEOUT_MILLIS = 30000;

	private Downloader() {
	}

	/**
	 * Fails with an IOException, its message saying why, on an HTTP status other than 200 and on a
	 * content type in unacceptableMimeTypes. Broken off by the callback, it returns normally and
	 * leaves the part written so far.
	 */
	public static void download(String fromUri, File outFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
		// openConnection does not connect yet; the timeouts and Accept header below must be set
		// before getResponseCode sends the request.
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
			}
			// getContentLength is -1 when the server sends no length, which becomes 0 here.
			callback.setTotalBytes(Math.max(0, connection.getContentLength()));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(outFile);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				// Example with a chunk size of 65536: the first report comes at the read that
				// reaches 65536 bytes, the next 65536 bytes past that count; a chunk size of 0 or
				// less reports after every read.
				long nextReport = callback.getChunkSize();
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					bytes += n;
					if (bytes >= nextReport) {
						if (callback.onProgress(bytes)) {
							// The finally blocks still close both streams and disconnect on this
							// early return.
							return;
						}
						nextReport = bytes + callback.getChunkSize();
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
