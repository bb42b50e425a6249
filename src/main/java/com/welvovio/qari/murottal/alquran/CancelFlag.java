/*
 * Implements Cancellable with a single volatile flag.
 */
package com.welvovio.qari.murottal.alquran;

/**
 * Cancellable that is only a flag, set from one thread and read by the job on another.
 */
public class CancelFlag implements Cancellable {

	/**
	 * volatile so a cancel on one thread is seen by the polling job's thread.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
