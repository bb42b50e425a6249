/*
 * Exercises Audio192878 under Robolectric with AudioService and AudioCacheService bound through
 * ServiceHost. open(intent) builds the activity with the given intent and runs queued work; setUp
 * opens it with an empty intent, and the launch-track tests destroy that instance and reopen it
 * with an AutoPlayTrack extra. The tests then check the list and its saved file, the context and
 * options menus, the player's transport state, the track info dialogs and saved state, the
 * hand-off to SetRingtoneService, and the cache status after a restart. tearDown destroys the
 * activity before the services it was bound to.
 */
package com.welvovio.qari.murottal.alquran;

import static com.welvovio.qari.murottal.alquran.ServiceHost.contextMenu;
import static com.welvovio.qari.murottal.alquran.ServiceHost.item;
import static com.welvovio.qari.murottal.alquran.ServiceHost.list;
import static com.welvovio.qari.murottal.alquran.ServiceHost.row;
import static com.welvovio.qari.murottal.alquran.ServiceHost.text;
import static com.welvovio.qari.murottal.alquran.ServiceHost.tagFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import java.io.File;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as the app joins it, with its playlist manager, AudioService and the cache service
 * running; where it works as Audio173558 does, Audio173558Test covers the branches.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio192878Test {

	private ServiceHost services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio192878> controller;
	private Audio192878 screen;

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
		// An empty intent carries no AutoPlayTrack extra, so nothing plays on the first open.
		open(new Intent());
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		services.destroy();
	}

	private void open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(Audio192878.class, intent).setup();
		screen = controller.get();
		services.run();
	}

	@Test
	public void listsItsTracksWithTheFeedExpandedAndOffersInfoAndSoundsButNoShare() throws Exception {
		assertEquals("Recitations for every day", screen.getTitle().toString());
		String[] titles = { "Morning", "Tone from the server", "Live recitation", "Episode 1", "Episode 2" };
		assertEquals(titles.length, list(screen).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], item(screen, i).title);
		}
		// The first visit expands the feed and saves the list, leaving status SAVED and the file
		// checked next.
		assertEquals(PlaylistStatus.SAVED, Audio192878_PlaylistManager.readStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Audio192878_playlist.json").isFile());

		Menu menu = contextMenu(screen, 0);
		StringBuilder groups = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			groups.append(menu.getItem(i).getGroupId());
		}
		// The group ids of the items, joined in menu order, are 6, 1, 2 and 3, so track info comes
		// first and three entries follow it.
		assertEquals("6123", groups.toString());
		// Share is not in the options menu at all, so findItem returns null, while refresh is
		// shown.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
	}

	@Test
	public void playsTheLaunchTrackOnceThenATappedRowAndTheTransportButtons() throws Exception {
		controller.pause().stop().destroy();
		// The AutoPlayTrack extra holds the row index; 1 is Tone from the server, which plays once
		// setup() and the queued work are done.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Tone from the server", player.getCurrentItem().title);
		assertEquals("Tone from the server", text(screen, R.id.track_title));
		assertEquals("1:30", text(screen, R.id.time_total));

		// A tapped row replaces the launch track as the current item.
		row(screen, 0).performClick();
		services.run();
		assertEquals("Morning", player.getCurrentItem().title);
		services.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// With row 0 current, next goes to row 1 and prev comes back to row 0.
		services.click(screen, R.id.next);
		assertEquals("Tone from the server", player.getCurrentItem().title);
		services.click(screen, R.id.prev);
		assertEquals("Morning", player.getCurrentItem().title);
		services.click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		services.click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
	}

	@Test
	public void aStoppedLaunchTrackIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
		controller.pause().stop().destroy();
		open(new Intent().putExtra("AutoPlayTrack", 1));
		// Stops the launch track through the options menu before the screen is recreated with the
		// same intent.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		services.run();
		controller.recreate();
		screen = controller.get();
		services.run();
		// The player is still stopped, so the launch extra was not acted on again after
		// recreation.
		assertTrue(player.isStopped());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageAndAFailingPageIsNotAskedAgain() throws Exception {
		Dialog info = services.trackInfo(screen, 2);
		assertEquals("Live recitation\n\nSurah Al-Fatihah, recited", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 3 (7 unique)"));
		assertNull(text(info, R.id.artist_text));

		// Points the stream at a uri whose status page the test expects to fail.
		item(screen, 2).uri = "http://127.0.0.1:1/stream";
		info.dismiss();
		info = services.trackInfo(screen, 2);
		assertEquals("Live recitation", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The failing uri is kept under LastBad7Html, so a later request for it is not sent again.
		assertEquals("http://127.0.0.1:1/stream", state.getString("LastBad7Html"));
	}

	@Test
	public void trackInfoOfAFileShowsItsTagsAndOfAMissingAssetOnlyTheItem() throws Exception {
		tagFile(item(screen, 1).uri, "Al-Ikhlas", "Reciter", "Juz Amma", "2020");
		Dialog info = services.trackInfo(screen, 1);
		assertEquals("Tone from the server", text(info, R.id.title_text));
		assertEquals("Reciter", text(info, R.id.artist_text));
		assertEquals("Juz Amma", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		// A downloaded file shows its tags together with the item's own description.
		assertEquals("A short tone downloaded from the server.", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));

		// An asset path the test expects to be missing; the dialog must still show the item.
		item(screen, 0).uri = "Audio192878/missing.wav";
		info.dismiss();
		info = services.trackInfo(screen, 0);
		assertEquals("Morning", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("A short tone that comes with the app.", text(info, R.id.description_text));

		// the progress dialog with no track to look up goes, saying so
		info.dismiss();
		// Dialog 3 is shown directly with no track chosen, and services.run() lets it finish with
		// the toast.
		screen.showDialog(3);
		services.run();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsATrackAsAlarmSoundOnceSettingsAndStorageMayBeWritten() throws Exception {
		// Both the settings op and the storage permission are granted first, since the sound is
		// set only once both may be written.
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The fourth context item, in group 3 by the order checked above, hands the work to
		// SetRingtoneService instead of doing it in the screen.
		screen.onContextItemSelected(contextMenu(screen, 0).getItem(3));
		Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// 4 matches RingtoneManager.TYPE_ALARM, and the extra's default of 0 would show that the
		// type was missing.
		assertEquals(4, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
		assertEquals("Morning", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
	}

	@Test
	public void refreshExpandsTheListAgainWhileItsActionShowsProgress() throws Exception {
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// The refresh action view stays expanded while the expansion is pending and collapses once
		// services.run() has finished it.
		assertTrue(refresh.isActionViewExpanded());
		services.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, list(screen).getAdapter().getItemCount());
	}

	@Test
	public void theCacheServiceIsBoundAndSyncedWithTheList() throws Exception {
		// a download whose file has gone is no longer taken as downloaded
		cache.setStatus(item(screen, 1).uri, CacheItem.CacheState.DOWNLOADED);
		// Stopping and starting again makes the screen bind the cache service and sync it with the
		// rows, which resets the entry to NONE.
		controller.stop().restart().start();
		services.run();
		assertEquals(CacheItem.CacheState.NONE, cache.getStatus(item(screen, 1).uri));
	}
}
