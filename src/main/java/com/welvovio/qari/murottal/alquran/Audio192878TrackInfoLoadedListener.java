/*
 * Listener that fills one Audio192878's track-info fields when the lookup for its item ends, then
 * shows dialog 2. Title and description always come from the item, whatever the lookup returned.
 * The pending lookup is cancelled only after the fields, views and flag are set, right before the
 * dialog is shown.
 */
package com.welvovio.qari.murottal.alquran;

final class Audio192878TrackInfoLoadedListener implements OnTrackInfoTaskCompleteListener {
    final Audio192878 outer;
    final AudioItem item;

    Audio192878TrackInfoLoadedListener(Audio192878 owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(StreamStats info) {
        // Drops dialog 3 before showing dialog 2. A null info blanks artist, album and year so
        // values from a previous track do not show. The shoutcast field is always blank here.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.cancelPendingTrackInfo();
        outer.showDialog(2);
    }
}
