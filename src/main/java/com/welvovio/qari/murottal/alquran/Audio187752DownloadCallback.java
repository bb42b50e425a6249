package com.welvovio.qari.murottal.alquran;

final class Audio187752DownloadCallback implements OnTrackInfoTaskCompleteListener {
    final Audio187752 owner;
    final AudioItem item;

    Audio187752DownloadCallback(Audio187752 activity, AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(StreamStats stats) {
        // A status page that could not be read is remembered, so it is not asked for again.
        if (stats == null) {
            onResult(item.uri, -1);
        }
        owner.showTrackInfo(item, stats);
    }

    public final void onResult(String url, int responseCode) {
        // Only response codes -3 and -1 keep the failing page's url. Other codes leave lastBadUrl
        // as it was.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadUrl = url;
        }
    }
}
