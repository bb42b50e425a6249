/*
 * Listener that ends a stream-stats lookup for one item by handing the item and the result, null
 * included, to the owner's track-info dialog. A null result first records the item's uri as the
 * owner's lastBadUrl.
 */
package com.welvovio.qari.murottal.alquran;

final class Audio192878StreamStatsListener implements OnTrackInfoTaskCompleteListener {
    final Audio192878 outer;
    final AudioItem item;

    Audio192878StreamStatsListener(Audio192878 owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(StreamStats stats) {
        // A status page that could not be had keeps the stream's uri, so it is not fetched again.
        if (stats == null) {
            onStatus(item.uri, -1);
        }
        // Runs for null stats as well; showTrackInfoDialog gets the null as it is.
        outer.showTrackInfoDialog(item, stats);
    }

    public final void onStatus(String uri, int code) {
        // Only codes -3 and -1 keep the page for later; other status codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadUrl = uri;
        }
    }
}
