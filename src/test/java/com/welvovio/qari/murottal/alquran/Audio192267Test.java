/*
 * Runs Audio192267 under Robolectric with AudioService and AudioCacheService bound through
 * ServiceHost, against a local server that ServiceHost starts once for the class. Each test builds
 * the activity with setup(), lets queued service and background work finish with services.run(),
 * and reads the results through ServiceHost's static helpers (list, item, row, text, contextMenu).
 * The tests cover the expanded list and playback, the cache marking a playing track once the
 * screen returns, and the track info dialog for a live stream, a tagged remote file and an asset.
 * They also cover the failing status page kept in saved state and the toast from the progress
 * dialog when no track is set.
 */
package com.welvovio.qari.murottal.alquran;

import static com.welvovio.qari.murottal.alquran.ServiceHost.contextMenu;
import static com.welvovio.qari.murottal.alquran.ServiceHost.item;
import static com.welvovio.qari.murottal.alquran.ServiceHost.list;
import static com.welvovio.qari.murottal.alquran.ServiceHost.row;
import static com.welvovio.qari.murottal.alquran.ServiceHost.text;
import static com.welvovio.qari.murottal.alquran.ServiceHost.tagFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as the app joins it, where it differs from Audio173558: its track info helpers, the
 * tags it shows, the failing status page it remembers, and the cache service it syncs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio192267Test {

	/**
	 * Every field is set again in setUp for each test; services holds the bound player and cache,
	 * and tearDown releases them with services.destroy() after the activity is gone.
	 */
	private ServiceHost services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio192267> controller;
	private Audio192267 screen;

	/** The stand-in server on port 8089, routed to this test's own on a free port (see ServiceHost). */
	@BeforeClass
	public static void startServer() throws Exception {
		ServiceHost.startServer();
	}

	@AfterClass
	public static void stopServer() {
		ServiceHost.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		// Both services are bound before the activity is built, so they already exist while
		// setup() drives the screen through its lifecycle.
		services = ServiceHost.forScreens(90000);
		player = services.bind(AudioService.class, AudioService.ACTION_START);
		cache = services.bind(AudioCacheService.class, ServiceHost.CACHE_START);
		controller = Robolectric.buildActivity(Audio192267.class).setup();
		screen = controller.get();
		// Lets the work queued during setup() finish, so the list is filled before any test reads
		// it.
		services.run();
		list(screen);
	}

	@After
	public void tearDown() {
		// The activity is taken down first, then the services it was bound to.
		controller.pause().stop().destroy();
		services.destroy();
	}

	/**
	 * Checks that the first context menu item is in group 6 before ServiceHost picks track info
	 * for that row and returns the dialog it shows.
	 */
	private Dialog trackInfo(int position) throws Exception {
		assertEquals(6, contextMenu(screen, position).getItem(0).getGroupId());
		return services.trackInfo(screen, position);
	}

	@Test
	public void listsItsTracksWithTheFeedExpandedAndPlaysOne() throws Exception {
		assertEquals("Selected recitations", screen.getTitle().toString());
		String[] titles = { "Basmala", "Recitation from the server", "Live recitation", "Episode 1", "Episode 2" };
		// Five rows: the feed is expanded into its two episodes, which is why the count matches
		// the titles exactly.
		assertEquals(titles.length, list(screen).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], item(screen, i).title);
		}
		// track info and the three sounds are offered; sharing is off
		Menu menu = contextMenu(screen, 0);
		assertEquals(4, menu.size());
		// The fourth item is in group 3, while the first item's group 6 is checked in trackInfo.
		assertEquals(3, menu.getItem(3).getGroupId());

		row(screen, 1).performClick();
		// Playback starts on the service side, so pending work must run before the player's state
		// is read.
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Recitation from the server", player.getCurrentItem().title);
		assertEquals("Recitation from the server", text(screen, R.id.track_title));
	}

	@Test
	public void aPlayingTrackIsMarkedInTheCacheWhenTheScreenComesBack() throws Exception {
		row(screen, 1).performClick();
		services.run();
		// A stop followed by start and resume takes the screen through its return path, after
		// which the still-playing item must read STREAMING in the cache.
		controller.pause().stop();
		controller.start().resume();
		services.run();
		assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(item(screen, 1).uri).state);
	}

	@Test
	public void trackInfoOfALiveStreamAndOfOneWhosePageFailedBefore() throws Exception {
		Dialog info = trackInfo(2);
		assertEquals("Live recitation\n\nSurah Al-Fatihah, recited", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 3 (7 unique)"));

		// Points the stream at a uri whose status page the test expects to fail.
		item(screen, 2).uri = "http://127.0.0.1:1/stream";
		info.dismiss();
		info = trackInfo(2);
		assertEquals("Live recitation", text(info, R.id.title_text));
		// With the page failed, the title has no status suffix and there is no status section.
		assertNull(text(info, R.id.shoutcast_text));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("http://127.0.0.1:1/stream", state.getString("LastBad7Html"));
		// not asked again: no task runs, the dialog opens with the title and description alone
		int[] tasks = { 0 };
		// Every AsyncTask from here on only bumps the counter and never runs, so a count of zero
		// shows that the screen started no lookup.
		ShadowPausedAsyncTask.overrideExecutor(task -> tasks[0]++);
		info.dismiss();
		info = trackInfo(2);
		assertEquals(0, tasks[0]);
		assertEquals("Live recitation", text(info, R.id.title_text));
		assertEquals("The server's live stream.", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTagsAndOfAnAssetItsTitle() throws Exception {
		String uri = item(screen, 1).uri;
		// Writes these tags into the file behind the uri, so the dialog has real tags to read.
		tagFile(uri, "Al-Ikhlas", "Reciter", "Juz Amma", "2020");
		Dialog info = trackInfo(1);
		assertEquals("Recitation from the server", text(info, R.id.title_text));
		assertEquals("Reciter", text(info, R.id.artist_text));
		assertEquals("Juz Amma", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));

		info.dismiss();
		info = trackInfo(0);
		assertEquals("Basmala", text(info, R.id.title_text));
		// The asset carries no tags, so the artist view stays empty, while its description still
		// comes from the item.
		assertNull(text(info, R.id.artist_text));
		assertEquals("A short recitation that comes with the app.", text(info, R.id.description_text));
	}

	@Test
	public void theProgressDialogWithNoTrackToLookUpSaysSo() {
		// Dialog 3 is shown directly with no track chosen; idling the main looper lets it run its
		// course and end with the toast.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
