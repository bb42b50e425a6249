package com.welvovio.qari.murottal.alquran;

final class Audio187752DownloadCallback implements Downloader.DownloadCallback {
    final Audio187752 outer;
    final AudioItem item;

    Audio187752DownloadCallback(Audio187752 activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(Download download) {
        outer.showTrackInfo(item, download);
    }

    @Override
    public final void onResult(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned html. Other codes leave lastBadHtml as
        // it was.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
