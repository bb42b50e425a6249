/*
 * AsyncTask that deletes the file at the first path given and reports the result.
 */
package com.welvovio.qari.murottal.alquran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener, on the main thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteListener {
		void onComplete(boolean deleted);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; File.delete returns false for a missing file or a non-empty
		// directory.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread, and the listener must not be null.
		listener.onComplete(deleted);
	}
}
