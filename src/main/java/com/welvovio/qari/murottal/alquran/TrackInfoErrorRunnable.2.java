package com.welvovio.qari.murottal.alquran;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio192846 owner;

	TrackInfoErrorRunnable(Audio192846 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
