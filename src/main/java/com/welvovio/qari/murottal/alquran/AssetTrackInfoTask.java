/*
 * Reads the tags of the first descriptor on the background thread with MediaMetadataRetriever,
 * through the inherited readTags, and keeps the listener in the base task.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file shipped in the app's assets (stored uncompressed). The result is null
 * when the file can't be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(OnTrackInfoTaskCompleteListener listener) {
		super(listener);
	}

	@Override
	protected StreamStats doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick the asset's bytes out of the package file the descriptor
			// points into.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// This runs after success and failure alike and releases both the retriever and the
			// descriptor, so no caller may reuse the descriptor.
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				// nothing more to do with them
			}
		}
	}
}
