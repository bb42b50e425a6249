package com.welvovio.qari.murottal.alquran;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio192846 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio192846 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null trackInfo still shows the dialog, with artist, album and year blank. Title and
	 * description always come from the item.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();

		owner.trackInfoTitle = item.title;
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDisplay();
		owner.showDialog(2);
	}
}
