/*
 * Fills the activity's track-info fields when a track-info task completes: title and description
 * come from the audio item, and artist, album and year come from the result, or are empty strings
 * when it is null. It then refreshes the views, prepares the dialog and shows dialog 2 after
 * removing dialog 3.
 */
package com.welvovio.qari.murottal.alquran;

final class TrackInfoLoadedListener implements OnTrackInfoTaskCompleteListener {
  private final AudioItem item;
  final Audio192777 activity;

  TrackInfoLoadedListener(Audio192777 activity,AudioItem audioItem) {
      this.activity = activity;
      item = audioItem;
    }

  @Override
  public final void onTaskComplete(StreamStats trackInfo) {
      activity.removeDialog(3);
      activity.resetTrackInfoState();
      activity.trackInfoTitle=item.title;
      if(trackInfo != null) {
        activity.trackInfoArtist=trackInfo.artist;
        activity.trackInfoAlbum=trackInfo.album;
        activity.trackInfoYear=trackInfo.year;
      } else {
        activity.trackInfoArtist="";
        activity.trackInfoAlbum="";
        activity.trackInfoYear="";
      }
      activity.trackInfoShoutcast="";
      activity.trackInfoDescription=item.description;
      activity.refreshTrackInfoViews();
      activity.showingTrackInfo=true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
    }

  }
