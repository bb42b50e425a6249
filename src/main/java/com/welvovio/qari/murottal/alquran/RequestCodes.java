/*
 * Gives out increasing int codes from one shared atomic counter, so callers on any thread get
 * distinct values; the first next() returns 1.
 */
package com.welvovio.qari.murottal.alquran;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one new while the app runs, so that two
 * PendingIntents whose intents differ only in extras are not taken for one.
 */
public final class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
