package com.welvovio.qari.murottal.alquran;

/**
 * Stand-in for the ad network's settings: where on a screen an ad goes.
 */
public final class AdConfig {

	private AdConfig() {
	}

	public enum AdPlacement {
		CONTENT,
		BANNER
	}
}
