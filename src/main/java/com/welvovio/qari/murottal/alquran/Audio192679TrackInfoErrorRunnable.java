/*
 * Runnable that ends a failed track-info request for one Audio192679 with a long toast, leaving
 * its track-info fields and flag untouched.
 */
package com.welvovio.qari.murottal.alquran;

import android.widget.Toast;

final class Audio192679TrackInfoErrorRunnable implements Runnable {
    final Audio192679 audio;

    Audio192679TrackInfoErrorRunnable(Audio192679 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first so the toast is not shown behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
