/*
 * Runs readTags in the background on the first uri passed to execute. A RuntimeException from the
 * retriever gives null, so listeners can tell an unreadable file (null) from a readable one with
 * no title or bitrate (empty()). The retriever is released on every path.
 */
package com.welvovio.qari.murottal.alquran;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. The result is null when the file can't be read.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

	public StreamTrackInfoTask(OnTrackInfoTaskCompleteListener listener) {
		super(listener);
	}

	@Override
	protected StreamStats doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to do with it
			}
		}
	}
}
