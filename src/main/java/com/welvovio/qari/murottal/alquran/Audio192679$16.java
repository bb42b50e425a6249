package com.welvovio.qari.murottal.alquran;

final class Audio192679$16 implements Downloader.DownloadCallback {
    final Audio192679 audio;
    final AudioItem val$item;

    Audio192679$16(Audio192679 audio, AudioItem audioitem) {
        this.audio = audio;
        val$item = audioitem;
    }

    @Override
    public final void onDownload(Download download) {
        Audio192679.access$3300(audio, val$item, download);
    }

    @Override
    public final void onError(String errorMessage, int errorId) {
        // Only error ids -3 and -1 record the message; all other errors are ignored here.
        if (errorId == -3 || errorId == -1) {
            audio.lastError = errorMessage;
        }
    }
}
