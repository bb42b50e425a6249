package com.welvovio.qari.murottal.alquran;

final class Audio192679$18 implements Runnable {
    final Audio192679 audio;
    final AudioItem val$item;

    Audio192679$18(Audio192679 audio, AudioItem audioitem) {
        this.audio = audio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio192679.access$5300(audio);
        Audio192679.access$5500(audio);
        audio.title = val$item.title;
        // Same display as the track-info listener, but with artist, album and year always empty.
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.shoutcast = "";
        audio.description = val$item.description;
        Audio192679.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
