package com.welvovio.qari.murottal.alquran;

final class Audio187752TrackInfoListener implements OnTrackInfoTaskCompleteListener {
    final Audio187752 outer;
    final AudioItem item;

    Audio187752TrackInfoListener(Audio187752 activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(final StreamStats trackInfo) {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog with empty artist, album and year. The title and
        // description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoDialog();
        outer.showDialog(2);
    }
}
