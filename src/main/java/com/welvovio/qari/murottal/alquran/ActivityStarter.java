/*
 * Wraps one startActivity call in a Runnable, so the screen opens only when whoever holds the
 * runnable runs it.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run, e.g. once an interstitial ad is closed.
 */
public class ActivityStarter implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
