/*
 * Maps links from the HTML screens to the URIs that are actually launched.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the URIs that the HTML screens hand to other apps.
 */
public final class IntentBuilder {

	private IntentBuilder() {
	}

	/** The URI handed to the app for a link; the mode is the number the screens give each group of schemes. */
	public static Uri buildUri(Uri uri, int mode) {
		// Returns the link unchanged for every mode.
		return uri;
	}

	/**
	 * The URI to open outside the app: for an intent: link its browser_fallback_url, else its data;
	 * any other link as it is. Throws when an intent: link can't be read or names neither.
	 */
	public static Uri buildFallbackUri(Uri uri) throws URISyntaxException {
		if (!"intent".equals(uri.getScheme())) {
			return uri;
		}
		// Parsing with URI_INTENT_SCHEME turns the link's extras into intent extras, which is how
		// browser_fallback_url becomes readable; a malformed link throws URISyntaxException here.
		Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		String fallback = intent.getStringExtra("browser_fallback_url");
		if (fallback != null) {
			return Uri.parse(fallback);
		}
		if (intent.getData() == null) {
			throw new URISyntaxException(uri.toString(), "no fallback URL");
		}
		return intent.getData();
	}
}
