package com.welvovio.qari.murottal.alquran;

/**
 * Download callback for one track of the Audio192267 screen.
 */
final class Audio192267$16 implements com.welvovio.qari.murottal.alquran.Downloader.DownloadCallback {
	
	Audio192267$16(Audio192267 paramMediaBrowser, AudioItem paramPlsItem) {
		super();
		audio = paramMediaBrowser;
		track = paramPlsItem;
	}

	public void onDownloaded(Download download) {
		audio.onTrackDownloaded(track, download);
	}

	public void onResult(String html, int resultCode) {
		// Only these two result codes keep the returned html; all other codes are ignored.
		if (resultCode == -3 || resultCode == -1) {
			audio.lastBadHtml = html;
		}
	}
	private final AudioItem track;

	private final Audio192267 audio;
}
