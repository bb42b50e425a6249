/*
 * Takes the status page result for one live stream of Audio192267: a failed page marks the
 * stream's address in lastBadUrl, and the result goes on to showTrackInfo either way.
 */
package com.welvovio.qari.murottal.alquran;

/**
 * Status page callback for one live stream track of the Audio192267 screen.
 */
final class Audio192267StatusPageListener implements OnTrackInfoTaskCompleteListener {
	
	Audio192267StatusPageListener(Audio192267 activity, AudioItem item) {
		super();
		audio = activity;
		track = item;
	}

	public void onTaskComplete(StreamStats stats) {
		// The task tells a page it could not get or read by a null result: code -1.
		if (stats == null)
			onResult(track.uri, -1);
		// This also runs for a null result, after the address has been marked.
		audio.showTrackInfo(track, stats);
	}

	public void onResult(String uri, int resultCode) {
		// Only these two result codes mark the stream's page as bad, so it is not fetched again;
		// all other codes are ignored.
		if (resultCode == -3 || resultCode == -1) {
			audio.lastBadUrl = uri;
		}
	}
	private final AudioItem track;

	private final Audio192267 audio;
}
