/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as context.
 */
package com.welvovio.qari.murottal.alquran;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio192777 activity;

  TrackInfoErrorRunnable(Audio192777 activity) {
      this.activity = activity;
    }

  @Override
  public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }

  }
