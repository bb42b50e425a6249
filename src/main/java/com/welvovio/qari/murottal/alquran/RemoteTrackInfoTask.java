/*
 * doInBackground turns the stream address into the status page address on the same host and port,
 * and downloads the page with ten-second timeouts. parse then cuts the page body into six numbers
 * and a title for a StreamStats.
 */
package com.welvovio.qari.murottal.alquran;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page of a live stream's server (SHOUTcast v1 "/7.html", whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title").
 * The result is null when the page can't be had or read.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

	private static final int TIMEOUT_MILLIS = 10000;

	public RemoteTrackInfoTask(OnTrackInfoTaskCompleteListener listener) {
		super(listener);
	}

	@Override
	protected StreamStats doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uris[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// the servers answer the status page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// A cancel stops the read early, and the partial page is parsed anyway.
			for (int n; (n = in.read(buffer)) != -1 && !isCancelled();) {
				out.write(buffer, 0, n);
			}
			in.close();
			// ISO-8859-1 maps every byte to one character, so no byte sequence fails to decode.
			return parse(out.toString("ISO-8859-1"));
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static StreamStats parse(String html) {
		String lower = html.toLowerCase(Locale.US);
		// Tags are searched in a lower-cased copy of the same length, so the offsets found there
		// cut the fields from the original text.
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start < 0 || end < start) {
			return null;
		}
		// A limit of 7 keeps commas inside the song title: 5,1,10,100,4,128,Song, Live gives the
		// title Song, Live.
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] n = new int[6];
		for (int i = 0; i < 6; i++) {
			n[i] = Integer.parseInt(fields[i].trim());
		}
		// Page fields 1, 0, 4, 2, 3 and 5 go to the constructor in that order, followed by the
		// title.
		return new StreamStats(n[1], n[0], n[4], n[2], n[3], n[5], fields[6].trim());
	}
}
