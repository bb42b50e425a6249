/*
 * Shows track info built only from the audio item's title and description, blanking the owner's
 * artist, album, year and shoutcast fields, then swaps dialog 3 for dialog 2.
 */
package com.welvovio.qari.murottal.alquran;

final class Audio187752ShowInfoRunnable implements Runnable {
    final Audio187752 owner;
    final AudioItem item;

    Audio187752ShowInfoRunnable(Audio187752 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
        owner.endTrackInfoFetch();
        // The dialog is reset here before the fields are filled, whereas the track-info listener
        // resets it after updating the text.
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
