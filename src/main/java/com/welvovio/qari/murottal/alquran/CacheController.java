/*
 * Lookup of a cached track's saved position and cache state by its key.
 */
package com.welvovio.qari.murottal.alquran;

/**
 * Source of the cache status and saved position of a track, keyed by the track's URI.
 */
public interface CacheController {

	int getProgress(String cacheKey);

	CacheItem.CacheState getStatus(String cacheKey);
}
