/*
 * Builds the launcher through setup, prints its title and each listed item's text, and stops
 * unless a screen name is given. Otherwise it binds the two services before building the named
 * screen, then delivers the started intents and prints the visible texts depth-first.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric hosts the app. Prints the launcher's title and the
 * screens it lists; with -Dscreen=ClassName, opens that screen and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(launcher.getTitle());
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		String screen = System.getProperty("screen");
		if (screen == null || screen.isEmpty()) {
			return;
		}
		// the services the screens bind and start run too, with the stand-in server (if not running already)
		ServiceHost services = new ServiceHost();
		// Bound before the screen is built, so bindService calls the screen makes connect to these
		// instances.
		services.bind(AudioService.class, AudioService.ACTION_START);
		services.bind(AudioCacheService.class, ServiceHost.CACHE_START);
		try {
			// Listens on 8089 directly, with no routing; a BindException means the port is taken,
			// and the run goes on.
			StubServer.start(8089);
		} catch (java.net.BindException e) {
			// someone serves it already
		}
		// -Dscreen=MainActivity names com.welvovio.qari.murottal.alquran.MainActivity; an unknown
		// name makes Class.forName below throw.
		Intent intent = new Intent().setClassName(launcher, getClass().getPackage().getName() + "." + screen);
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		services.run();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Hidden subtrees are skipped; a TextView, buttons included, prints only when its text is
		// non-empty, and an empty one prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof WebView) {
			System.out.println("[page] " + ((WebView) view).getUrl());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
