package com.welvovio.qari.murottal.alquran;

import android.util.Log;

/**
 * Stand-in for the analytics service: no such service can be had here, so events only go to the log.
 */
public final class Analytics {

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.d("Analytics", category + " / " + action + " / " + label);
	}
}
