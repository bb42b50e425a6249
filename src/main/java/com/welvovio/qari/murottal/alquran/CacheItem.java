/*
 * Holds the per-track cache record, its file name, state, pin flag and saved position, plus the
 * state names shown in the UI.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the file a track is cached in, its status and whether its file
 * is kept. progress holds the saved playback position.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED;

		/** The status as shown to the user (R.array.cache_state_names, in the order above). */
		public String getDisplayText(Context context) {
			// The string array needs one name per constant in declaration order; a constant
			// without a name throws ArrayIndexOutOfBoundsException.
			return context.getResources().getStringArray(R.array.cache_state_names)[ordinal()];
		}
	}

	/**
	 * Every key without an entry gets this one object, so callers must not change its fields.
	 */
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
