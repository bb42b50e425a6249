package com.welvovio.qari.murottal.alquran;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad service can be had here. Banners show nothing (the ad area is
 * hidden) and an interstitial shows nothing but still runs what comes after it.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Loads a banner into the screen's ad area: the stand-in hides the area instead. */
	public static void loadBanner(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Asks for fresh ads on the screens that show them: nothing to refresh here. */
	public static void refresh() {
	}

	/** Shows an interstitial, then runs {@code next}: with no ad, {@code next} runs at once. */
	public static void showInterstitial(Activity activity, Runnable next) {
		next.run();
	}
}
