package com.welvovio.qari.murottal.alquran;

final class Audio192679StatusPageListener implements OnTrackInfoTaskCompleteListener {
    final Audio192679 audio;
    final AudioItem item;

    Audio192679StatusPageListener(Audio192679 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTaskComplete(StreamStats download) {
        // the status page could not be had: a failed lookup (-1)
        if (download == null) {
            onError(item.uri, -1);
        }
        Audio192679.showTrackInfo(audio, item, download);
    }

    public final void onError(String errorMessage, int errorId) {
        // Only error ids -3 and -1 record the message; all other errors are ignored here.
        if (errorId == -3 || errorId == -1) {
            audio.lastError = errorMessage;
        }
    }
}
