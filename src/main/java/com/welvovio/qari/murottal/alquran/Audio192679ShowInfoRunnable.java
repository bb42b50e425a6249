/*
 * Runnable that drops dialog 3 and shows dialog 2 for one item without any lookup result: the
 * owner's track-info state is reset and prepared, then filled from the item's title and
 * description and refreshed on screen.
 */
package com.welvovio.qari.murottal.alquran;

final class Audio192679ShowInfoRunnable implements Runnable {
    final Audio192679 audio;
    final AudioItem item;

    Audio192679ShowInfoRunnable(Audio192679 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio192679.resetTrackInfoState(audio);
        Audio192679.prepareTrackInfoDialog(audio);
        audio.title = item.title;
        // Same display as the track-info listener, but with artist, album and year always empty.
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.shoutcast = "";
        audio.description = item.description;
        Audio192679.refreshTrackInfoViews(audio);
        // Set before showDialog(2), as the track-info listener also does.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
