/*
 * Runnable bound to one Audio192878 that ends a failed track-info request on that context; it
 * changes none of the track-info fields, so earlier values stay.
 */
package com.welvovio.qari.murottal.alquran;

import android.widget.Toast;

final class Audio192878TrackInfoErrorRunnable implements Runnable {
    final Audio192878 outer;

    Audio192878TrackInfoErrorRunnable(Audio192878 owner) {
        outer = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is dropped and only a toast reports the failure; no track info dialog is shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
