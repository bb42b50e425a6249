package com.welvovio.qari.murottal.alquran;

final class Audio187752DownloadCallback implements OnTrackInfoTaskCompleteListener {
    final Audio187752 outer;
    final AudioItem item;

    Audio187752DownloadCallback(Audio187752 activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTaskComplete(StreamStats download) {
        // A status page that could not be read is remembered, so it is not asked for again.
        if (download == null) {
            onResult(item.uri, -1);
        }
        outer.showTrackInfo(item, download);
    }

    public final void onResult(String html, int responseCode) {
        // Only response codes -3 and -1 keep the failing page's url. Other codes leave lastBadHtml
        // as it was.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
