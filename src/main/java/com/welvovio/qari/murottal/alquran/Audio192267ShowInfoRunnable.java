/*
 * Fills the Audio192267 info fields from the item alone, blanking artist, album, year and
 * shoutcast, and shows managed dialog 2 after removing dialog 3.
 */
package com.welvovio.qari.murottal.alquran;

/**
 * Opens the track info dialog with only the title and description, with no lookup result.
 */
final class Audio192267ShowInfoRunnable implements Runnable {
	
	Audio192267ShowInfoRunnable(Audio192267 activity, AudioItem item) {
		super();
		audio = activity;
		track = item;
	}

	public void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		// Called here before the fields are set, the reverse of the order in Audio192267TrackInfoListener.
		audio.resetTrackInfoScroll();
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		// The description comes from the item itself, as it does on the tag lookup path.
		audio.trackInfoDescription = track.description;
		audio.updateTrackInfoStrings();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	private final Audio192267 audio;
	private final AudioItem track;
}
