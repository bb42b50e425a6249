/*
 * Runs on the worker thread inherited from AudioCacheSaver, with its own extras and broadcast
 * actions. A registered map is changed in place, so the code holding it sees the new entry at
 * once. Otherwise a map sized by the default cache size is loaded from the file, changed and
 * written back. A temporary map has no status listener, so nobody is told of its change.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Intent;

import com.welvovio.qari.murottal.alquran.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being current: in that file's
 * map (the registered one, else the one saved in the file) the key gets its file, pinned and
 * DOWNLOADED, and the file is saved. The outcome goes out as a local broadcast carrying the
 * request's extras (key, path and the autoplay ones).
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	private static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = PACKAGE_NAME + ".extra.KEY";
	private static final String EXTRA_PATH = PACKAGE_NAME + ".extra.PATH";
	private static final String BROADCAST_SAVED = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		try {
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try {
					cache.load(this, filename, new CancelFlag());
				} catch (FileNotFoundException e) {
					// a file never saved starts empty
				}
			}
			// Path first, then pin, then status. By the time a listener hears of DOWNLOADED,
			// isCached already holds for the key.
			cache.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
			cache.setPinned(key, true);
			cache.setStatus(key, CacheState.DOWNLOADED);
			// Saved in both cases, so the file has the entry even when no running code kept it.
			cache.save(this, filename);
			broadcast(BROADCAST_SAVED, intent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR, intent);
		}
	}
}
