/*
 * Fills the activity's track-info fields from an audio item's title and description alone,
 * clearing artist, album, year and shoutcast. It then refreshes the views and swaps dialog 3 for
 * dialog 2.
 */
package com.welvovio.qari.murottal.alquran;

final class ShowTrackInfoRunnable implements Runnable {
  private final AudioItem item;
  final Audio192777 activity;

  ShowTrackInfoRunnable(Audio192777 activity,AudioItem audioItem) {
      this.activity = activity;
      item = audioItem;
    }

  @Override
  public final void run() {
      activity.removeDialog(3);
      activity.resetTrackInfoState();
      // Prepared before the fields are filled, whereas TrackInfoLoadedListener prepares the dialog
      // after refreshing.
      activity.prepareTrackInfoDialog();
      activity.trackInfoTitle=item.title;
      activity.trackInfoArtist="";
      activity.trackInfoAlbum="";
      activity.trackInfoYear="";
      activity.trackInfoShoutcast="";
      activity.trackInfoDescription=item.description;
      activity.refreshTrackInfoViews();
      activity.showingTrackInfo=true;
      activity.showDialog(2);
    }

  }
