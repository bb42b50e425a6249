/*
 * Runs when a track-info task finishes. It removes dialog 3, ends the fetch, copies artist, album
 * and year from the returned stats into the owner, then refreshes the text and shows dialog 2.
 */
package com.welvovio.qari.murottal.alquran;

final class Audio187752TrackInfoListener implements OnTrackInfoTaskCompleteListener {
    final Audio187752 owner;
    final AudioItem item;

    Audio187752TrackInfoListener(Audio187752 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(final StreamStats trackInfo) {
        owner.removeDialog(3);
        owner.endTrackInfoFetch();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty so values
        // left from an earlier track are not shown.
        if (trackInfo != null) {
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
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
