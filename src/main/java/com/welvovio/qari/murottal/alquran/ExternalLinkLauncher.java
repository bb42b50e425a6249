/*
 * Turns links from the HTML screens into started activities or intents: screens inside this app,
 * browser views and SMS composition.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens the links of the HTML screens that leave the page: app links, the browser and text messages.
 */
public final class ExternalLinkLauncher {

	/** The page of a screen's archive to show, appended to its asset folder (starts with "/"). */
	public static final String EXTRA_NAVIGATION_PAGE = "com.welvovio.qari.murottal.alquran.NAVIGATION_PAGE";

	private ExternalLinkLauncher() {
	}

	/**
	 * Opens an app link, andromo://ScreenName[/page]: the screen of this app of that class name, on
	 * that page of its archive. False when the app has no such screen.
	 */
	public static boolean openAppUri(Activity activity, Uri uri) {
		// The link's host is the simple class name and its path the page, e.g. host MainActivity
		// with path /help.html opens this package's MainActivity on /help.html.
		String screen = uri.getHost();
		if (screen == null || screen.isEmpty()) {
			return false;
		}
		Intent intent = new Intent().setClassName(activity, ExternalLinkLauncher.class.getPackage().getName() + "." + screen);
		try {
			// Throws NameNotFoundException for a class the app doesn't declare as an activity, so
			// an unknown screen returns false instead of startActivity throwing.
			activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		String page = uri.getPath();
		if (page != null && !page.isEmpty()) {
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		}
		activity.startActivity(intent);
		return true;
	}

	/** Opens the URL in the browser, or in the app that takes its scheme; throws ActivityNotFoundException when none does. */
	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		if (!(context instanceof Activity)) {
			// A context that isn't an Activity has no task to start into, and startActivity then
			// requires NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** The intent that writes a text message to the number of an sms: or smsto: link, with the link's body= text. */
	public static Intent createIntent(Uri uri, String scheme) {
		// The encoded part keeps the query inside it: "123?body=Hi%20there" gives target "123" and
		// body "Hi there", and with several body= parameters the last one wins.
		String target = uri.getEncodedSchemeSpecificPart();
		String body = null;
		int query = target.indexOf('?');
		if (query >= 0) {
			for (String param : target.substring(query + 1).split("&")) {
				if (param.startsWith("body=")) {
					body = Uri.decode(param.substring(5));
				}
			}
			target = target.substring(0, query);
		}
		// The scheme is passed in so sms: and smsto: links keep theirs; fromParts encodes the
		// decoded number again.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(target), null));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		return intent;
	}
}
