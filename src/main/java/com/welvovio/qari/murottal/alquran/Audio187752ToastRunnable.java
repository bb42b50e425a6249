package com.welvovio.qari.murottal.alquran;

import android.widget.Toast;

final class Audio187752ToastRunnable implements Runnable {
    final Audio187752 outer;

    Audio187752ToastRunnable(Audio187752 activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
