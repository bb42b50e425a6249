package com.welvovio.qari.murottal.alquran;

/**
 * Shows the info dialog from the item alone. Unlike the loaded listener, it prepares the display
 * before setting the fields.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio192846 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio192846 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.prepareTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
