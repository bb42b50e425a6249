/*
 * Repeats a given Runnable on the main thread every 500 ms between start and stop, by having a
 * Runnable post itself again after each tick.
 */
package com.welvovio.qari.murottal.alquran;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(), e.g. to make the
 * current time of paused playback blink.
 */
public class BlinkScheduler {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		public void run() {
			// The flag stops a tick that was already dequeued when stop ran, since removeCallbacks
			// only drops posts that are still pending.
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkScheduler(Runnable tick) {
		this.tick = tick;
	}

	/** Starting a running scheduler changes nothing. */
	public void start() {
		// Without this guard a second start would run two loops and tick twice per interval.
		if (!running) {
			running = true;
			handler.post(loop);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
