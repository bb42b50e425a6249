/*
 * Runnable that shows dialog 2 for one item on its Audio192878 without waiting for a lookup. It
 * clears the old info and cancels any pending lookup before it fills the fields, then refreshes
 * the views and sets showingTrackInfo before the dialog.
 */
package com.welvovio.qari.murottal.alquran;

final class Audio192878ShowTrackInfoRunnable implements Runnable {
    final Audio192878 outer;
    final AudioItem item;

    Audio192878ShowTrackInfoRunnable(Audio192878 owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null lookup: only title and description come from the item, and
        // every other field is blanked before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.cancelPendingTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
