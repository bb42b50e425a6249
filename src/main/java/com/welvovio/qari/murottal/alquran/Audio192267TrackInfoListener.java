/*
 * Fills the Audio192267 info fields from a finished tag lookup of one track, then shows managed
 * dialog 2.
 */
package com.welvovio.qari.murottal.alquran;

/**
 * Shows the track info dialog once the lookup has finished.
 */
final class Audio192267TrackInfoListener implements OnTrackInfoTaskCompleteListener {

	final Audio192267 audio;
	final AudioItem track;
	
	Audio192267TrackInfoListener(Audio192267 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}
	
	public void onTaskComplete(StreamStats trackInfo) {
		// Dialog 3 is removed and the lookup state reset before any field changes.
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.trackInfoTitle = track.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			// The tag values are taken exactly as the result holds them.
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// shoutcast is always empty on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		// Must run after every field is set, and before the dialog is shown.
		audio.updateTrackInfoStrings();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoScroll();
		audio.showDialog(2);
	}
}
