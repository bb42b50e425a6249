/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.welvovio.qari.murottal.alquran;

import android.widget.Toast;

final class Audio187752ToastRunnable implements Runnable {
    final Audio187752 owner;

    Audio187752ToastRunnable(Audio187752 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
