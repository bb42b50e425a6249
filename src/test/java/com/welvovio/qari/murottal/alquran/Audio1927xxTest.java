/*
 * Runs one set of tests on two screens, Audio192777 and Audio192846, through Robolectric's
 * parameterized runner, with AudioService and AudioCacheService bound through ServiceHost. Each
 * row of screens() supplies the class name, the word the screen's titles are built from, its
 * asset's title, the name of its private share flag and the start of its expected share text. The
 * constructor loads the class by name from this package. setUp binds both services and then open()
 * builds the activity and runs the queued work; tests destroy and reopen it to check saved
 * playlists and launch tracks, and they reach sharing by setting the named flag through
 * reflection.
 */
package com.welvovio.qari.murottal.alquran;

import static com.welvovio.qari.murottal.alquran.ServiceHost.item;
import static com.welvovio.qari.murottal.alquran.ServiceHost.list;
import static com.welvovio.qari.murottal.alquran.ServiceHost.row;
import static com.welvovio.qari.murottal.alquran.ServiceHost.text;
import static com.welvovio.qari.murottal.alquran.ServiceHost.tagFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio192777 and Audio192846 as the app joins them (their playlist managers, AudioService and the
 * cache service run), where they differ from Audio173558: the track info shows a file's tags in
 * sections of their own, an unreadable asset still shows its item, and the share text names the
 * tags in each screen's own order.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio1927xxTest {

	/**
	 * name = "{0}" labels each run with the screen's class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio192777", "Morning", "Basmala", "shareEnabled", "Listening to Morning tone (Album, Reciter, 1999) " },
				{ "Audio192846", "Evening", "Takbir", "canShare", "Listening to Evening tone (Reciter, Album, 1999) " } });
	}

	private final Class<? extends AppCompatActivity> screenClass;
	private final String time;
	private final String asset;
	private final String shareFlag;
	private final String shared;
	private ServiceHost services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<? extends AppCompatActivity> controller;
	private AppCompatActivity screen;

	public Audio1927xxTest(String screen, String time, String asset, String shareFlag, String shared) throws Exception {
		// Joins this package's name and the class name, e.g.
		// com.welvovio.qari.murottal.alquran.Audio192777, and asSubclass throws if the class
		// loaded is not an AppCompatActivity.
		this.screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(AppCompatActivity.class);
		this.time = time;
		this.asset = asset;
		this.shareFlag = shareFlag;
		this.shared = shared;
	}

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
		services = ServiceHost.forScreens(90000);
		player = services.bind(AudioService.class, AudioService.ACTION_START);
		cache = services.bind(AudioCacheService.class, ServiceHost.CACHE_START);
		open();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		services.destroy();
	}

	/**
	 * Resets both controller and screen, so a test that reopens the screen gets a fresh activity
	 * with work already drained.
	 */
	private void open() throws Exception {
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		services.run();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	@Test
	public void listsItsTracksWithTheFeedExpandedAndSavesThem() {
		assertEquals(time + " recitations", screen.getTitle().toString());
		// Built from the row's values: for Morning this gives Basmala, Morning tone, Live morning
		// recitation, then the two feed episodes.
		String[] titles = { asset, time + " tone", "Live " + time.toLowerCase() + " recitation", "Episode 1", "Episode 2" };
		assertEquals(titles.length, list(screen).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], item(screen, i).title);
		}
		// The saved list is named after the class, e.g. Audio192777_playlist.json in the files
		// dir.
		assertTrue(new File(screen.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").isFile());
		assertEquals("No track", text(screen, R.id.track_title));
	}

	@Test
	public void theSavedListIsLoadedOnTheNextVisitAndRefreshExpandsTheArraysAgain() throws Exception {
		File saved = new File(screen.getFilesDir(), screenClass.getSimpleName() + "_playlist.json");
		controller.pause().stop().destroy();
		services.run();
		// Edits the saved JSON while no screen is open, renaming the asset, e.g. Basmala becomes
		// Saved Basmala, so a load from the file can be told apart from a fresh expansion.
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		java.nio.file.Files.write(saved.toPath(), json.replace(asset, "Saved " + asset).getBytes("UTF-8"));
		open();
		assertEquals("Saved " + asset, item(screen, 0).title);
		// Refresh ignores the saved file and expands the arrays again, so the asset gets its own
		// title back and there are still five rows.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		services.run();
		assertEquals(asset, item(screen, 0).title);
		assertEquals(5, list(screen).getAdapter().getItemCount());
	}

	@Test
	public void aTappedRowPlaysPauseAndNextWorkAndTheCacheFollowsThePlayer() throws Exception {
		row(screen, 1).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(time + " tone", text(screen, R.id.track_title));
		assertEquals("1:30", text(screen, R.id.time_total));
		services.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// Next moves from row 1 to row 2, the live recitation, which is still current when the
		// cache is checked below.
		services.click(screen, R.id.next);
		assertEquals("Live " + time.toLowerCase() + " recitation", player.getCurrentItem().title);
		services.click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		// the screen binds the cache service and, once bound, brings the rows' cache states up to date
		controller.pause().stop();
		// Going through restart makes the screen bind the cache service again and sync the rows
		// with it.
		controller.restart().start().resume();
		services.run();
		assertEquals(CacheItem.CacheState.STREAMING, cache.getStatus(item(screen, 2).uri));
	}

	@Test
	public void theLaunchTrackIsPlayedOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
		controller.pause().stop().destroy();
		// The AutoPlayTrack extra holds the row index; 1 is the time tone, which plays as soon as
		// setup() and the queued work are done.
		controller = Robolectric.buildActivity(screenClass, new Intent().putExtra("AutoPlayTrack", 1)).setup();
		screen = controller.get();
		services.run();
		assertEquals(time + " tone", player.getCurrentItem().title);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		services.run();
		controller.recreate();
		screen = controller.get();
		services.run();
		// Recreation keeps the same intent, yet the player stays stopped, so the launch track is
		// acted on only once.
		assertTrue(player.isStopped());
	}

	@Test
	public void trackInfoShowsAFilesTagsInTheirSectionsAndAStreamsStatusPageUnlessItFailedBefore() throws Exception {
		// Writes these tags into the file behind row 1's uri, so the dialog can read them.
		tagFile(item(screen, 1).uri, "Al-Ikhlas", "Reciter", "Album", "1999");
		Dialog info = services.trackInfo(screen, 1);
		assertEquals(time + " tone", text(info, R.id.title_text));
		assertEquals("Reciter", text(info, R.id.artist_text));
		assertEquals("Album", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));

		info.dismiss();
		info = services.trackInfo(screen, 2);
		assertEquals("Live " + time.toLowerCase() + " recitation\n\nSurah Al-Fatihah, recited", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 3 (7 unique)"));
		// A stream has no file tags, so the artist view stays empty.
		assertNull(text(info, R.id.artist_text));

		// a stream whose page fails is shown without figures and its uri is kept, so it is not asked again
		item(screen, 2).uri = "http://127.0.0.1:1/stream";
		info.dismiss();
		info = services.trackInfo(screen, 2);
		assertNull(text(info, R.id.shoutcast_text));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("http://127.0.0.1:1/stream", state.getString("LastBad7Html"));
	}

	@Test
	public void anAssetThatCantBeReadStillShowsItsItem() throws Exception {
		// The uri is pointed at an asset the test expects to be unreadable, and the dialog still
		// shows the item's title and description.
		item(screen, 0).uri = "missing.wav";
		Dialog info = services.trackInfo(screen, 0);
		assertEquals(asset, text(info, R.id.title_text));
		assertEquals("A short tone that comes with the app.", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
	}

	@Test
	public void setsATrackAsNotificationSoundAndSharesARowWithItsTags() throws Exception {
		// Registers the provider under the media authority so that the insert made when setting a
		// sound lands in Audio173558Test.MediaStoreProvider, whose recorded values are checked
		// below.
		Robolectric.setupContentProvider(Audio173558Test.MediaStoreProvider.class, "media");
		// Both the settings op and the storage permission are granted first, so the sound can be
		// written.
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The asset is copied to the public Notifications directory under its title in lower case
		// with .wav appended, e.g. basmala.wav; 8044 is the byte size the test expects for the
		// copy.
		assertTrue(services.select(screen, 0, 2));
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), asset.toLowerCase() + ".wav");
		assertEquals(8044, saved.length());
		assertTrue(Audio173558Test.MediaStoreProvider.inserted.getAsBoolean("is_notification"));

		// sharing is switched off in the code; switched on, a row is shared with its tags in the screen's order
		assertTrue(!services.select(screen, 1, 4));
		// Sets the boolean field named in the row, shareEnabled or canShare, on this screen
		// instance so that the same menu choice now shares.
		Field flag = screenClass.getDeclaredField(shareFlag);
		flag.setAccessible(true);
		flag.setBoolean(screen, true);
		item(screen, 1).artist = "Reciter";
		item(screen, 1).album = "Album";
		item(screen, 1).year = "1999";
		assertTrue(services.select(screen, 1, 4));
		// The text is the row's share prefix followed by the uri, e.g. Listening to Morning tone
		// (Album, Reciter, 1999) and then the uri.
		assertEquals(shared + item(screen, 1).uri, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
