/*
 * Contract for cooperative cancellation: cancel requests it, and the job checks it.
 */
package com.welvovio.qari.murottal.alquran;

/**
 * A job that can be asked to stop; the job polls isCancelled.
 */
public interface Cancellable {

	void cancel();

	boolean isCancelled();
}
