/*
 * Callback interface for state changes of cached tracks, identified by their key.
 */
package com.welvovio.qari.murottal.alquran;

/**
 * Told of every status change of an AudioCacheMap entry, with the entry's key.
 */
public interface CacheStatusListener {

	void onStatusChanged(String cacheKey, CacheItem.CacheState state);
}
