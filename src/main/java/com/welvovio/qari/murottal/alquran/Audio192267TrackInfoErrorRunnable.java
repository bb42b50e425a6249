/*
 * Removes managed dialog 3 and tells the user in a long toast that no track info could be had.
 */
package com.welvovio.qari.murottal.alquran;

import android.widget.Toast;

/**
 * Runs when the track info lookup fails.
 */
final class Audio192267TrackInfoErrorRunnable implements Runnable {
	
	Audio192267TrackInfoErrorRunnable(Audio192267 activity) {
		super();
		audio = activity;
	}

	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio192267 audio;
}
