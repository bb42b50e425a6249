/*
 * Stateless string helpers. Times use Locale.US so their digits stay ASCII whatever the device
 * language, while download sizes follow the context's locale.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats a playback time for the music controls: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** A negative time (no position) gives "0:00". */
	public static String format(int millis) {
		// Sub-second remainders are dropped. 90000 ms gives "1:30"; 3725000 ms is 3725 s, that is
		// 1 h, 2 min and 5 s, giving "1:02:05".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** A download's progress in the format given: the bytes so far and the total, as sizes ("1.2 MB"). */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
	}

	/** The same for a download of unknown size. */
	public static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** A byte count in the units of a download's progress bar (KiB), so that files over 2 GB fit its int. */
	public static int toProgressUnits(long bytes) {
		// Example: 3 GiB is 3221225472 bytes, beyond the int range, but only 3145728 units; the
		// bar's maximum must be converted the same way.
		return (int) (bytes / 1024);
	}
}
