package com.welvovio.qari.murottal.alquran;

/**
 * Shows track info when the download finishes, and keeps the error text only for codes -3 and -1.
 */
final class TrackInfoDownloadCallback implements OnTrackInfoTaskCompleteListener {
  private final AudioItem item;
  final Audio192777 activity;

  TrackInfoDownloadCallback(Audio192777 audio192777,AudioItem audioItem) {
      this.activity = audio192777;
      item = audioItem;
    }

  @Override
  public final void onTaskComplete(StreamStats download) {
      // A status page that can't be had is not asked for again: its stream is kept.
      if(download == null) {
        onDownloadError(item.uri,- 1);
      }
      activity.showTrackInfo(item,download);
    }

  public final void onDownloadError(String string,int i) {
      // Any other error code is ignored.
      if(i == - 3 || i == - 1) {
        activity.lastBadHtml=string;
      }
    }

  }
