/*
 * Stateless helpers over android.net.Uri and URLUtil; each works on the text of one link and keeps
 * nothing between calls.
 */
package com.welvovio.qari.murottal.alquran;

import android.net.Uri;
import android.webkit.URLUtil;

/**
 * Tests and texts of the links that the HTML screens route.
 */
public final class UriUtils {

	private UriUtils() {
	}

	/** An app link, andromo://ScreenName[/page]: ExternalLinkLauncher.openAppUri opens it. */
	public static boolean isAppUri(Uri uri) {
		// The scheme is compared as written, so a different letter case does not count as an app
		// link.
		return "andromo".equals(uri.getScheme());
	}

	/** The tel: URI of the number alone, as the dialer takes it. */
	public static Uri phoneNumber(Uri uri) {
		// The scheme-specific part is taken decoded and re-encoded by fromParts; any fragment of
		// the input is dropped.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	/** A URL that the WebView loads itself: web, file, asset and the other kinds URLUtil knows. */
	public static boolean isWebUrl(Uri uri) {
		return URLUtil.isValidUrl(uri.toString());
	}

	/** The link as a reader sees it, with escapes decoded. */
	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** The host of a URL, or the text itself when it has none. */
	public static String shortenUrl(String url) {
		String host = Uri.parse(url).getHost();
		// An opaque link such as a mailto: one has no host and comes back whole.
		return host == null || host.isEmpty() ? url : host;
	}
}
