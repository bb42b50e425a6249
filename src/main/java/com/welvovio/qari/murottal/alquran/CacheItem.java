package com.welvovio.qari.murottal.alquran;

/**
 * One entry of an AudioCacheMap: the file a track is cached in, its status and whether its file
 * is kept. progress holds the saved playback position.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * Name of the file inside the cache directory; empty while the entry has no file.
	 */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public boolean pinned;
	int progress;

	/**
	 * Shared instance handed out for keys without an entry.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
