/*
 * Checks the behaviour shared by four HTML screens, each an AndromoActivity showing its asset
 * pages in a WebView, by running every test over each class in SCREENS. Screens go through
 * Robolectric's full lifecycle with an optional navigation page extra; tests then call the
 * WebView's client, chrome client and download listener directly, as the WebView would, and read
 * the outcome from the shadow WebView, started activities, toasts and dialogs.
 * ExternalLinkLauncher, whose navigation extra the screens read, is checked on its own at the end.
 */
package com.welvovio.qari.murottal.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {

	/**
	 * Every test loops over these classes, so a screen added here gets all the same checks.
	 */
	private static final List<Class<? extends AndromoActivity>> SCREENS =
			Arrays.asList(Html58047.class, Html58049.class, Html58052.class, Html58053.class);

	private static ActivityController<? extends AndromoActivity> start(Class<? extends AndromoActivity> screen, String page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (page != null) {
			// A page extra such as "/page.html" opens that page of the screen's asset folder
			// instead of its start page.
			intent.putExtra(ExternalLinkLauncher.EXTRA_NAVIGATION_PAGE, page);
		}
		// setup() runs create, start, resume and makes the activity visible; idling then runs what
		// those steps posted.
		ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	private static String asset(String url) throws Exception {
		String path = url.substring("file:///android_asset/".length());
		return new String(RuntimeEnvironment.getApplication().getAssets().open(path).readAllBytes(), "UTF-8");
	}

	@Test
	public void showsThePageOfTheStringOrOfTheNavigationExtra() throws Exception {
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			AndromoActivity activity = start(screen, null).get();
			String first = shadowOf(webView(activity)).getLastLoadedUrl();
			// The start page is the string resource named after the class, e.g.
			// Html58047_webview_content for Html58047.
			assertEquals(activity.getString(activity.getResources().getIdentifier(
					screen.getSimpleName() + "_webview_content", "string", activity.getPackageName())), first);
			// The start page links to page.html, the page the navigation extra opens below.
			assertTrue(asset(first).contains("href=\"page.html\""));

			String page = shadowOf(webView(start(screen, "/page.html").get())).getLastLoadedUrl();
			assertEquals("file:///android_asset/" + screen.getSimpleName() + "/page.html", page);
			assertTrue(asset(page).contains("<h1>"));
		}
	}

	@Test
	public void outsideLinksLeaveByAnIntentAndInsideLinksStay() {
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			AndromoActivity activity = start(screen, null).get();
			WebView view = webView(activity);
			WebViewClient client = shadowOf(view).getWebViewClient();

			// false lets the WebView load the URL itself: asset and web pages stay in the screen
			// and start nothing.
			assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/" + screen.getSimpleName() + "/page.html"));
			assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/"));
			assertNull(shadowOf(activity).getNextStartedActivity());

			// Each row holds the link, the expected action and the expected data; the sms row
			// shows its query dropped from the data.
			String[][] links = {
					{"tel:12345", Intent.ACTION_DIAL, "tel:12345"},
					{"mailto:a@example.org", Intent.ACTION_VIEW, "mailto:a@example.org"},
					{"geo:0,0?q=x", Intent.ACTION_VIEW, "geo:0,0?q=x"},
					{"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
					{"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
					{"sms:12345?body=hi%20there", Intent.ACTION_SENDTO, "sms:12345"},
			};
			for (String[] link : links) {
				assertTrue(link[0], client.shouldOverrideUrlLoading(view, link[0]));
				Intent started = shadowOf(activity).getNextStartedActivity();
				assertEquals(link[0], link[1], started.getAction());
				assertEquals(link[0], link[2], started.getDataString());
			}

			// an app link opens the named screen on the named page of its archive
			assertTrue(client.shouldOverrideUrlLoading(view, "andromo://Html58049/page.html"));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Html58049.class.getName(), started.getComponent().getClassName());
			assertEquals("/page.html", started.getStringExtra(ExternalLinkLauncher.EXTRA_NAVIGATION_PAGE));
			// one the app has no screen for stays unopened, with a toast
			assertTrue(client.shouldOverrideUrlLoading(view, "andromo://NoSuchScreen"));
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());

			// no app for the link: a toast says so, and about:blank tries the link again
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			assertTrue(client.shouldOverrideUrlLoading(view, "mailto:b@example.org"));
			assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
			// Reset so the next assertion sees a new toast, not the one just shown.
			ShadowToast.reset();
			assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
			assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
			// Turned off again so the next screen in the loop starts links as before.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	@Test
	public void downloadsGoToAnAppForTheirTypeElseToTheBrowser() {
		// A browser that handles only https VIEW intents is the one app that can open the
		// download.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
		// With activity checks on, only intents something resolves are started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			AndromoActivity activity = start(screen, null).get();
			// Called with mime type application/zip; nothing handles that type, so the link goes
			// to the browser as a browsable VIEW with no type.
			shadowOf(webView(activity)).getDownloadListener()
					.onDownloadStart("https://example.org/a.zip", "", "", "application/zip", 1);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals("https://example.org/a.zip", started.getDataString());
			assertNull(started.getType());
			assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
		}
	}

	@Test
	public void aFailedPageShowsTheNoConnectionDialogWhoseRetryLoadsItAgain() {
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			ActivityController<? extends AndromoActivity> controller = start(screen, null);
			AndromoActivity activity = controller.get();
			WebView view = webView(activity);
			WebViewClient client = shadowOf(view).getWebViewClient();
			String url = "https://example.org/page";
			// Marks url as the page being loaded, so errors are matched against it.
			client.onPageStarted(view, url, null);

			ShadowDialog.reset();
			// An error for another resource of the page shows no dialog.
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", "https://example.org/image.png");
			assertNull(ShadowDialog.getLatestDialog());

			// An error for the page itself swaps in about:blank and shows the no-connection
			// dialog, whose retry reloads the failed page.
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", url);
			assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("No Internet connection",
					((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
			assertEquals("Please check your connection and try again.",
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(url, shadowOf(view).getLastLoadedUrl());

			// the refresh item loads the page that failed, not the blank one
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", url);
			shadowOf(activity).clickMenuItem(R.id.refresh);
			assertEquals(url, shadowOf(view).getLastLoadedUrl());

			// none while the screen is paused
			ShadowDialog.reset();
			controller.pause();
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", url);
			assertNull(ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void backStepsThroughTheHistoryThenLeaves() {
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			AndromoActivity activity = start(screen, null).get();
			WebView view = webView(activity);
			// Two history entries, so exactly one step back is possible.
			shadowOf(view).pushEntryToHistory("file:///android_asset/" + screen.getSimpleName() + "/index.html");
			shadowOf(view).pushEntryToHistory("file:///android_asset/" + screen.getSimpleName() + "/page.html");

			pressBack(activity);
			// The first back goes back in the WebView and keeps the screen; the second finds no
			// earlier entry, calls goBack no more and finishes it.
			assertEquals(1, shadowOf(view).getGoBackInvocations());
			assertFalse(activity.isFinishing());
			pressBack(activity);
			assertEquals(1, shadowOf(view).getGoBackInvocations());
			assertTrue(activity.isFinishing());
		}
	}

	private static void pressBack(Activity activity) {
		// Both halves of the key press are sent, as a device delivers them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void keepsItsPageAcrossRecreationDeniesLocationAndGoesUpToTheLauncher() {
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			ActivityController<? extends AndromoActivity> controller = start(screen, null);
			String page = "file:///android_asset/" + screen.getSimpleName() + "/page.html";
			shadowOf(webView(controller.get())).pushEntryToHistory(page);
			// The page in history must survive recreate(), which rebuilds the activity from its
			// saved state.
			controller.recreate();
			assertEquals(page, webView(controller.get()).getUrl());

			final List<Boolean> answers = new ArrayList<>();
			shadowOf(webView(controller.get())).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org",
					new GeolocationPermissions.Callback() {
						@Override
						public void invoke(String origin, boolean allow, boolean retain) {
							answers.add(allow);
						}
					});
			// The page's location request is answered with allow false.
			assertEquals(Arrays.asList(false), answers);

			// The home button starts MainActivity and finishes the screen.
			shadowOf(controller.get()).clickMenuItem(android.R.id.home);
			Intent up = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
			assertTrue(controller.get().isFinishing());
		}
	}

	@Test
	public void externalLinkLauncherOpensAppLinksAndTextMessages() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A host-only app link opens the screen without a page extra.
		assertTrue(ExternalLinkLauncher.openAppUri(activity, Uri.parse("andromo://Html58052")));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Html58052.class.getName(), started.getComponent().getClassName());
		assertFalse(started.hasExtra(ExternalLinkLauncher.EXTRA_NAVIGATION_PAGE));
		// andromo:Html58052 has no // and so no host; it opens nothing and returns false.
		assertFalse(ExternalLinkLauncher.openAppUri(activity, Uri.parse("andromo:Html58052")));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The number becomes the data's scheme-specific part, and the decoded body, a&b from
		// a%26b, goes into sms_body.
		Intent sms = ExternalLinkLauncher.createIntent(Uri.parse("smsto:+123?subject=x&body=a%26b"), "smsto");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("+123", sms.getData().getSchemeSpecificPart());
		assertEquals("smsto", sms.getData().getScheme());
		assertEquals("a&b", sms.getStringExtra("sms_body"));
		// Without a body query no sms_body extra is added.
		assertFalse(ExternalLinkLauncher.createIntent(Uri.parse("sms:123"), "sms").hasExtra("sms_body"));

		// Opened from the application context, outside any activity, so the intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		ExternalLinkLauncher.openInBrowser(RuntimeEnvironment.getApplication(), "https://example.org/");
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(browser);
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
