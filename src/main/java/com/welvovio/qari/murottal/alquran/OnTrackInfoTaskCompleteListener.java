package com.welvovio.qari.murottal.alquran;

/**
 * Told the result of a TrackInfoTask.
 */
public interface OnTrackInfoTaskCompleteListener {

	/**
	 * @param result what was found, StreamStats.empty() when the track has nothing to show, or
	 *            null when the lookup failed
	 */
	void onTaskComplete(StreamStats result);
}
