/*
 * Built either by readTags (status 1, all listener counts 0, tag title and bitrate) or from the
 * figures of a status page. Artist, album and year are plain mutable fields that readTags fills
 * after construction, while the other figures are final.
 */
package com.welvovio.qari.murottal.alquran;

/**
 * What a track-info lookup found: the figures of a live stream's status page (SHOUTcast v1
 * /7.html), or the title and bitrate in a file's tags. empty() stands for "nothing found".
 */
public class StreamStats {

	/**
	 * Shared by every empty() call so that identity comparison works; its title is "" like that of
	 * any instance built with a null title.
	 */
	private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

	/** Non-zero while the stream is on the air (a readable file counts as on). */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	public StreamStats(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one instance meaning no figures; callers compare it by identity. */
	public static StreamStats empty() {
		return EMPTY;
	}

	/** Never null. */
	public String getSongTitle() {
		return songTitle;
	}

	/** A file's artist, album and year tags, for screens that show them in sections of their own. */
	public String artist = "";
	public String album = "";
	public String year = "";
}
