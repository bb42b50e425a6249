/*
 * Listener for a track-info lookup of one item. A missing result is first reported to onError as a
 * failed lookup of the item's uri, and the owner's track info is then shown in either case.
 */
package com.welvovio.qari.murottal.alquran;

final class Audio192679StatusPageListener implements OnTrackInfoTaskCompleteListener {
    final Audio192679 audio;
    final AudioItem item;

    Audio192679StatusPageListener(Audio192679 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTaskComplete(StreamStats stats) {
        // the status page could not be had: a failed lookup (-1)
        if (stats == null) {
            onError(item.uri, -1);
        }
        // Reached with null stats too; showTrackInfo gets the null as it is.
        Audio192679.showTrackInfo(audio, item, stats);
    }

    public final void onError(String uri, int errorId) {
        // Only error ids -3 and -1 record the uri; all other errors are ignored here.
        if (errorId == -3 || errorId == -1) {
            audio.lastBadUrl = uri;
        }
    }
}
