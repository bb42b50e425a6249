/*
 * Subclasses supply doInBackground and may build their result with readTags. onPostExecute passes
 * whatever that returns, null included, to the listener given at construction, which may itself be
 * null.
 */
package com.welvovio.qari.murottal.alquran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up what is known about a track off the UI thread and hands it to a listener on the UI
 * thread. A cancelled task tells the listener nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamStats> {

	private final OnTrackInfoTaskCompleteListener listener;

	protected TrackInfoTask(OnTrackInfoTaskCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamStats result) {
		if (listener != null) {
			listener.onTaskComplete(result);
		}
	}

	/**
	 * The tags of the file the retriever was given: "artist - title" as song title and the
	 * bitrate; StreamStats.empty() when the file carries neither.
	 */
	protected static StreamStats readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		// Only title and bitrate decide emptiness: a file with nothing but an artist, album or
		// year tag still gives empty().
		if (title == null && bitrate == null) {
			return StreamStats.empty();
		}
		// Example: title "Al-Ikhlas" with artist "Reciter" gives "Reciter - Al-Ikhlas". A title
		// alone stays as it is, and no title gives "" even when an artist exists.
		String songTitle = title == null ? "" : artist == null ? title : artist + " - " + title;
		int kbps = 0;
		try {
			// The tag is in bit/s and is divided down with truncation: "64000" gives 64, and "
			// 64999 " gives 64 after trim.
			kbps = bitrate == null ? 0 : Integer.parseInt(bitrate.trim()) / 1000;
		} catch (NumberFormatException e) {
			// an unreadable bitrate tag shows as 0
		}
		StreamStats stats = new StreamStats(1, 0, 0, 0, 0, kbps, songTitle);
		stats.artist = artist != null ? artist : "";
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		stats.album = album != null ? album : "";
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		stats.year = year != null ? year : "";
		return stats;
	}
}
