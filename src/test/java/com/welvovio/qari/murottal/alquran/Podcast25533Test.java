/*
 * Runs the podcast list screen and its episode screen together with the playlist manager,
 * AudioService and the cache service. ServiceHost hosts the services and feeds them from a local
 * server. setUp binds the player and the cache through ServiceHost. Each test opens the screen,
 * acts on rows, menus or buttons, and calls services.run so that the services' results are in
 * place before the checks. The screens a test opens are stopped and destroyed in tearDown,
 * together with the services.
 */
package com.welvovio.qari.murottal.alquran;

import static com.welvovio.qari.murottal.alquran.ServiceHost.item;
import static com.welvovio.qari.murottal.alquran.ServiceHost.list;
import static com.welvovio.qari.murottal.alquran.ServiceHost.row;
import static com.welvovio.qari.murottal.alquran.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The podcast screens as the app joins them: the manager, AudioService and the cache service run. */
@RunWith(RobolectricTestRunner.class)
public class Podcast25533Test {

	/**
	 * Both the feed and its episode files sit under this host and port. Other episodes are written
	 * out in full where they are used.
	 */
	private static final String EPISODE_1 = "http://127.0.0.1:8089/podcast/episode1.wav";

	private ServiceHost services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Podcast25533> controller;
	private Podcast25533 screen;
	/**
	 * Every episode screen opened by openEpisode is kept here so tearDown can shut it down.
	 */
	private final List<ActivityController<Podcast25533_Episode>> episodes = new ArrayList<ActivityController<Podcast25533_Episode>>();

	/** The feed's stand-in server on port 8089, routed to this test's own on a free port (see ServiceHost). */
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
		// A fresh ServiceHost per test keeps the player and cache state of one test out of the
		// next.
		services = ServiceHost.forScreens(60000);
		player = services.bind(AudioService.class, AudioService.ACTION_START);
		cache = services.bind(AudioCacheService.class, ServiceHost.CACHE_START);
	}

	@After
	public void tearDown() {
		// stopped screens no longer hear the broadcasts of later tests
		for (ActivityController<Podcast25533_Episode> episode : episodes) {
			episode.pause().stop().destroy();
		}
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		services.destroy();
	}

	private void open() throws Exception {
		controller = Robolectric.buildActivity(Podcast25533.class).setup();
		screen = controller.get();
		// The screen's creation starts playlist and service work, and this run lets it finish
		// before the test looks at the rows.
		services.run();
	}

	private String rowText(int position, int id) {
		TextView view = (TextView) row(screen, position).findViewById(id);
		// A field the row hides gives null, so a check can tell "not shown" from an empty text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Taps the row and opens the episode screen the tap starts. */
	private Podcast25533_Episode openEpisode(int position) throws Exception {
		row(screen, position).performClick();
		// The tap only records the intent. The episode screen is then built from that intent by
		// hand, as the platform would do.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast25533_Episode.class.getName(), intent.getComponent().getClassName());
		episodes.add(Robolectric.buildActivity(Podcast25533_Episode.class, intent).setup());
		services.run();
		return episodes.get(episodes.size() - 1).get();
	}

	@Test
	public void expandsTheFeedIntoEpisodesWithDatesAndLengthsAndSavesThem() throws Exception {
		open();
		assertEquals("Podcast", screen.getTitle().toString());
		// The feed holds two episodes. Row 0 is Episode 2, so the rows are not in the order of the
		// checks' episode numbers.
		assertEquals(2, list(screen).getAdapter().getItemCount());
		assertEquals("Episode 2: Al-Ikhlas", rowText(0, R.id.track_row_title));
		assertEquals("Dec 11, 2026", rowText(0, R.id.track_row_date));
		assertEquals("0:01", rowText(0, R.id.track_row_duration));
		assertEquals("Stand-in reciter", item(screen, 1).artist);
		assertEquals(EPISODE_1, item(screen, 1).uri);
		// Opening the screen with no saved playlist fetches the feed, expands it and saves it
		// under Podcast25533_playlist.json.
		assertEquals(PlaylistStatus.SAVED, Podcast25533_PlaylistManager.loadStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Podcast25533_playlist.json").isFile());
		// the playlist's screen is the episode screen, which a notification opens
		assertEquals(Podcast25533_Episode.class.getName(), player.getPlaylist().activityClassName);
	}

	/** A saved playlist as the manager writes it, with one episode, saved at the given time. */
	private void savePlaylist(long timestamp) throws Exception {
		JSONObject item = new JSONObject().put("title", "Saved episode").put("uri", EPISODE_1).put("type", "REMOTE")
				.put("date", "yesterday");
		// The id is the one the manager gives this screen's playlist; the saved episode has no
		// description field.
		JSONObject playlist = new JSONObject().put("id", "Podcast25533/podcast_playlist_37").put("items", new JSONArray().put(item));
		File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "Podcast25533_playlist.json");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist).toString().getBytes("UTF-8"));
		}
	}

	@Test
	public void aSavedPlaylistIsShownWhileFreshAndTheFeedFetchedAgainOnceStale() throws Exception {
		// A file one hour old counts as fresh, so its single saved episode is shown instead of the
		// feed.
		savePlaylist(System.currentTimeMillis() - 3600000L);
		open();
		assertEquals(1, list(screen).getAdapter().getItemCount());
		// a date DateParser can't read is shown as it stands
		assertEquals("yesterday", rowText(0, R.id.track_row_date));
		// saved without a description, it still has none
		assertEquals("No description", text(openEpisode(0), R.id.description_text));
		// The first screen is torn down before a second one is opened on the rewritten file.
		controller.pause().stop().destroy();
		services.run();

		// At 25 hours old the file counts as stale, so the feed is fetched and both episodes are
		// back.
		savePlaylist(System.currentTimeMillis() - 25 * 3600000L);
		open();
		assertEquals(2, list(screen).getAdapter().getItemCount());
		assertEquals("Episode 2: Al-Ikhlas", item(screen, 0).title);
	}

	@Test
	public void refreshFetchesTheFeedAgainAndItsProgressEndsAlsoWhenTheFeedFails() throws Exception {
		open();
		AudioItem episode = item(screen, 0);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// The refresh item's action view stays expanded while the fetch is in progress and
		// collapses once the services have run.
		assertTrue(refresh.isActionViewExpanded());
		services.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(2, list(screen).getAdapter().getItemCount());
		// Refresh replaces the items with new objects even though the feed is unchanged.
		assertFalse(episode == item(screen, 0));

		// the server can't be reached
		ProxySelector proxies = ProxySelector.getDefault();
		// Connections now go to port 1 on the local host, where no server listens. The old
		// ProxySelector is restored in finally so later tests reach the feed again.
		ServiceHost.route(new InetSocketAddress("127.0.0.1", 1));
		try {
			assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
			services.run();
		} finally {
			ProxySelector.setDefault(proxies);
		}
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast25533_PlaylistManager.loadStatus(screen));
		// After the failed refresh the progress still ends, the status records ERROR_EXPANDING,
		// and the two episodes already shown stay in the list.
		assertEquals(2, list(screen).getAdapter().getItemCount());
	}

	@Test
	public void aTappedEpisodeOpensItsScreenThroughTheInterstitial() throws Exception {
		open();
		Podcast25533_Episode episode = openEpisode(1);
		assertEquals("Episode 1: Al-Fatihah", text(episode, R.id.title_text));
		// Row 1 holds the feed's second item, hence "2 of 2".
		assertEquals("2 of 2", text(episode, R.id.track_text));
		assertEquals("The first episode.", text(episode, R.id.description_text));
		assertEquals("0:01", text(episode, R.id.time_total));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());

		// a second tap comes to the open screen (singleTop) with the other episode
		episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
		assertEquals("Episode 2: Al-Ikhlas", text(episode, R.id.title_text));
		// its feed entry has no description
		assertEquals("No description", text(episode, R.id.description_text));
	}

	@Test
	public void downloadAndPlayShowsTheRowsCacheStateAndDeleteRemovesTheFile() throws Exception {
		open();
		// the episode plays from its downloaded file, not from the server
		ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_1), new IOException("unreachable"));
		// select returns whether the row menu offered that entry and it was handled.
		assertTrue(services.select(screen, 1, 11));
		assertEquals("Downloaded", rowText(1, R.id.track_row_status));
		assertTrue(cache.isCached(EPISODE_1));
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertFalse(player.isStreaming());
		assertEquals(EPISODE_1, player.getCurrentItem().uri);
		File file = new File(cache.getFilePath(EPISODE_1));
		assertTrue(file.isFile());
		// downloaded: no more download entries
		assertFalse(services.select(screen, 1, 12));

		assertTrue(services.select(screen, 1, 19));
		assertFalse(file.exists());
		assertFalse(cache.isCached(EPISODE_1));
		assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
		// After the delete, the row's status changes from "Downloaded" to "Ready".
		assertEquals("Ready", rowText(1, R.id.track_row_status));
	}

	@Test
	public void aCacheSyncStillRunningWhenTheScreenStopsEndsWithoutACrash() throws Exception {
		open();
		// downloaded (here or by an earlier test), the episode has a record that the sync reads
		services.select(screen, 0, 12);
		assertTrue(cache.isCached("http://127.0.0.1:8089/podcast/episode2.wav"));
		controller.pause().stop();
		services.run();
		// back on the screen, its syncs wait; the first one runs on its own thread
		List<Runnable> syncs = new ArrayList<Runnable>();
		// Syncs started from now on are collected in syncs instead of running, so the test decides
		// when and on which thread the first one runs.
		ShadowPausedAsyncTask.overrideExecutor(syncs::add);
		controller.restart();
		services.run();
		final Throwable[] failure = new Throwable[1];
		Thread sync = new Thread(syncs.get(0));
		sync.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		// The map returned for "audio_cache.dat" is the object the sync locks. Holding its monitor
		// here stops the sync at that point.
		AudioCacheMap records = AudioCacheService.getCache("audio_cache.dat");
		synchronized (records) {
			sync.start();
			// The loop waits until the sync is blocked on that monitor. The isAlive check fails
			// the test if the sync ends without ever reaching the lock, which would otherwise spin
			// forever.
			while (sync.getState() != Thread.State.BLOCKED) {
				assertTrue(sync.isAlive());
				Thread.yield();
			}
			// the screen stops while the sync waits for the downloaded episode's record
			controller.stop();
		}
		// Only after the monitor is released does the sync go on, now with the screen stopped. Any
		// exception it throws is caught in failure.
		sync.join();
		assertNull(failure[0]);
		controller.destroy();
		// The controller was already destroyed here, so tearDown must not destroy it again.
		controller = null;
	}

	@Test
	public void theRepeatIndicatorCyclesOffOneAllAndOffAgain() throws Exception {
		open();
		// onClick is reached with a bare View carrying the repeat indicator's id.
		View indicator = new View(screen);
		indicator.setId(R.id.indicator_repeat);
		screen.onClick(indicator);
		// Three clicks go from OFF through ONE_TRACK and ALL_TRACKS back to OFF. A toast is
		// checked only for ALL_TRACKS.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		screen.onClick(indicator);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		screen.onClick(indicator);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
	}

	@Test
	public void streamsFromTheRowMenuThenPausesAndStops() throws Exception {
		open();
		// Before anything plays, the row menu does not offer entry 16.
		assertFalse(services.select(screen, 0, 16));
		assertTrue(services.select(screen, 0, 14));
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Episode 2: Al-Ikhlas", player.getCurrentItem().title);
		assertTrue(services.select(screen, 0, 16));
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertTrue(services.select(screen, 0, 17));
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
	}

	@Test
	public void theEpisodeScreenPlaysPausesAndDownloadsFirstWhenSoSet() throws Exception {
		open();
		Podcast25533_Episode episode = openEpisode(1);
		episode.findViewById(R.id.play).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(EPISODE_1, player.getCurrentItem().uri);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		// Seeking records a position for EPISODE_1. The check at the end shows this position is
		// not given to the other episode.
		player.seekTo(30000);
		services.run();

		episode.findViewById(R.id.pause).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", text(episode, R.id.status_text));

		// set to download first: play fetches the episode into the cache
		PreferenceManager.getDefaultSharedPreferences(episode).edit().putString("player_type", "DOWNLOAD").commit();
		Podcast25533_Episode other = openEpisode(0);
		other.findViewById(R.id.play).performClick();
		services.run();
		assertTrue(cache.isCached("http://127.0.0.1:8089/podcast/episode2.wav"));
		assertEquals("Downloaded", text(other, R.id.status_text));
		// With the DOWNLOAD setting, the tap caches episode 2 while the player keeps EPISODE_1 as
		// its current item.
		assertEquals(EPISODE_1, player.getCurrentItem().uri);
		// the other episode's position is not stored as this one's
		assertEquals(0, cache.getProgress("http://127.0.0.1:8089/podcast/episode2.wav"));
		// downloaded: the options menu offers Delete
		Menu menu = shadowOf(other).getOptionsMenu();
		assertTrue(menu.findItem(R.id.delete).isVisible());
		// Preparing the menu again keeps Delete visible for the downloaded episode.
		other.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
	}

	@Test
	public void dateParserReadsFeedDatesAndGivesNullForOthers() {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		// clear() resets the fields, so the expected time is exactly 06:00:00.000 UTC on 4
		// December 2026.
		utc.set(2026, Calendar.DECEMBER, 4, 6, 0, 0);
		Date expected = utc.getTime();
		assertEquals(expected, DateParser.parse("Fri, 04 Dec 2026 06:00:00 +0000"));
		// Surrounding spaces, a one-digit day and "GMT" in place of an offset are all accepted.
		assertEquals(expected, DateParser.parse(" Fri, 4 Dec 2026 06:00:00 GMT "));
		// The weekday and the seconds may be missing. 07:00 at +0100 is 06:00 UTC.
		assertEquals(expected, DateParser.parse("4 Dec 2026 07:00 +0100"));
		assertEquals(expected, DateParser.parse("2026-12-04T06:00:00Z"));
		// For ISO 8601 with an offset, 11:30 at +05:30 is also 06:00 UTC.
		assertEquals(expected, DateParser.parse("2026-12-04T11:30:00+05:30"));
		// A date with no time parses. Its exact instant is not checked.
		assertNotNull(DateParser.parse("2026-12-04"));
		assertNull(DateParser.parse("yesterday"));
		// Day 32 is rejected rather than rolled over into the next month.
		assertNull(DateParser.parse("Fri, 32 Dec 2026 06:00:00 GMT"));
		// Trailing text after an ISO date also gives null, as does null input.
		assertNull(DateParser.parse("2026-12-04 and more"));
		assertNull(DateParser.parse(null));
	}
}
