package com.welvovio.qari.murottal.alquran;

/**
 * Shows track info when the download finishes, and keeps the failed uri only for codes -3 and -1.
 */
final class TrackInfoDownloadCallback implements OnTrackInfoTaskCompleteListener {
  private final AudioItem item;
  final Audio192777 activity;

  TrackInfoDownloadCallback(Audio192777 activity,AudioItem audioItem) {
      this.activity = activity;
      item = audioItem;
    }

  @Override
  public final void onTaskComplete(StreamStats streamStats) {
      // A status page that can't be had is not asked for again: its stream is kept.
      if(streamStats == null) {
        onDownloadError(item.uri,- 1);
      }
      activity.showTrackInfo(item,streamStats);
    }

  public final void onDownloadError(String uri,int errorCode) {
      // Any other error code is ignored.
      if(errorCode == - 3 || errorCode == - 1) {
        activity.lastBadUrl=uri;
      }
    }

  }
