package com.welvovio.qari.murottal.alquran;

import android.widget.Toast;

/**
 * Runs when the track info lookup fails.
 */
final class Audio192267TrackInfoErrorRunnable implements Runnable {
	
	Audio192267TrackInfoErrorRunnable(Audio192267 media_browser) {
		super();
		audio = media_browser;
	}

	public void run() {
		audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio192267 audio;
}
