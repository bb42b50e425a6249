/*
 * Listener that turns a finished lookup for one item into dialog 2 on its Audio192679. The title
 * and description always come from the item. Artist, album and year come from the result, and are
 * blank when the result is null.
 */
package com.welvovio.qari.murottal.alquran;

final class Audio192679TrackInfoListener implements OnTrackInfoTaskCompleteListener {
    final Audio192679 audio;
    final AudioItem item;

    Audio192679TrackInfoListener(Audio192679 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTaskComplete(StreamStats trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        audio.removeDialog(3);
        Audio192679.resetTrackInfoState(audio);
        audio.title = item.title;
        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.year = trackInfo.year;
        }
        else {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        audio.shoutcast = "";
        audio.description = item.description;
        Audio192679.refreshTrackInfoViews(audio);
        // Set before showDialog(2) so the dialog is built in track-info mode.
        audio.showingTrackInfo = true;
        Audio192679.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
