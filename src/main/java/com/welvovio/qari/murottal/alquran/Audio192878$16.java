package com.welvovio.qari.murottal.alquran;

final class Audio192878$16 implements Downloader.DownloadCallback {
    final Audio192878 outer;
    final AudioItem item;

    Audio192878$16(Audio192878 owner, AudioItem audioItem) {
        outer = owner;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(Download download) {
        outer.showTrackInfoDialog(item, download);
    }

    @Override
    public final void onStatus(String html, int code) {
        // Only codes -3 and -1 keep the html for later; other status codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastMetadataHtml = html;
        }
    }
}
