package com.welvovio.qari.murottal.alquran;

final class Audio187752ShowInfoRunnable implements Runnable {
    final Audio187752 outer;
    final AudioItem item;

    Audio187752ShowInfoRunnable(Audio187752 activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
    	// Opens the info dialog from the item alone and clears the artist, album, year and
    	// shoutcast text left from an earlier track.
    	outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.resetTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
