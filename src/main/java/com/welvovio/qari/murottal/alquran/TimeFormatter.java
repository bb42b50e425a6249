package com.welvovio.qari.murottal.alquran;

import java.util.Locale;

/**
 * Formats a playback time for the music controls: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** A negative time (no position) gives "0:00". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
