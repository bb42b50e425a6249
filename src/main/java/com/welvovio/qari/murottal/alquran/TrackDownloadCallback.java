package com.welvovio.qari.murottal.alquran;

/**
 * Hands one item's finished download to its owner. For the listed failure codes, the uri is kept
 * on the owner.
 */
final class TrackDownloadCallback implements OnTrackInfoTaskCompleteListener {
	final Audio192846 owner;
	final AudioItem item;

	TrackDownloadCallback(Audio192846 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTaskComplete(StreamStats streamStats) {
		// A status page that can't be had is not asked for again: its stream is kept.
		if (streamStats == null) {
			onDownloadStatus(item.uri, -1);
		}
		owner.showTrackInfo(item, streamStats);
	}

	public final void onDownloadStatus(String uri, int responseCode) {
		// Remember the failed uri for these failure codes.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadUrl = uri;
		}
	}
}
