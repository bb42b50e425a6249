/*
 * Robolectric tests of the Audio187752 screen in the same harness as Audio173558Test, except that
 * each test opens the screen itself through open(intent). That way an intent with extras such as
 * AutoPlayTrack can be given, and tearDown relies on every test having called open. They cover
 * loading and playback, cache pinning across restarts and auto-play. They also cover track info
 * for tagged files, missing assets and live streams, the progress dialog without a track, and the
 * context menu that starts SetRingtoneService for an alarm.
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
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen as the app joins it: its playlist manager, AudioService and the cache service run. */
@RunWith(RobolectricTestRunner.class)
public class Audio187752Test {

	private ServiceHost services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio187752> controller;
	private Audio187752 screen;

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
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		services.destroy();
	}

	private void open(Intent intent) throws Exception {
		// A null intent lets Robolectric build its default launch intent for the activity.
		controller = Robolectric.buildActivity(Audio187752.class, intent).setup();
		screen = controller.get();
		services.run();
	}

	@Test
	public void listsItsTracksWithTheFeedExpandedAndPlaysATappedRow() throws Exception {
		open(null);
		assertEquals("Murottal", screen.getTitle().toString());
		String[] titles = { "Takbir", "Murottal from the server", "Live murottal", "Episode 1", "Episode 2" };
		assertEquals(titles.length, list(screen).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], item(screen, i).title);
		}
		assertEquals(PlaylistStatus.SAVED, Audio187752_PlaylistManager.readStatus(screen));

		row(screen, 0).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Takbir", player.getCurrentItem().title);
		assertEquals("Takbir", text(screen, R.id.track_title));
	}

	@Test
	public void eachStartPinsTheDownloadedTracksWhileTheirFilesCanBeUsed() throws Exception {
		open(null);
		String uri = item(screen, 1).uri;
		cache.download(uri, false);
		services.run();
		// A first restart with storage still mounted must keep the pin; only after the unmount
		// does the next start unpin it. pause() and stop() come before each restart(), which needs
		// a stopped activity.
		controller.pause().stop().restart().start().resume();
		services.run();
		assertTrue(cache.getItem(uri).pinned);
		controller.pause().stop();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		controller.restart().start().resume();
		services.run();
		assertFalse(cache.getItem(uri).pinned);
	}

	@Test
	public void theTrackOfTheIntentPlaysOnceTheListIsLoaded() throws Exception {
		// Extra AutoPlayTrack 1 is a row index: the second track plays as soon as open() returns,
		// with no tap.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Murottal from the server", player.getCurrentItem().title);
	}

	@Test
	public void trackInfoOfAFileShowsItsArtistAlbumAndYearAndOfAMissingAssetTheItemAlone() throws Exception {
		open(null);
		String uri = item(screen, 1).uri;
		// tagFile gives row 1's uri its title, artist, album and year tags. The dialog shows
		// artist, album and year in sections of their own, and its title text is the item's title
		// alone, unlike in Audio173558Test.
		tagFile(uri, "Al-Ikhlas", "Reciter", "Juz Amma", "2020");
		Dialog info = services.trackInfo(screen, 1);
		assertEquals("Murottal from the server", text(info, R.id.title_text));
		assertEquals("Reciter", text(info, R.id.artist_text));
		assertEquals("Juz Amma", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));

		// Pointing row 0 at an asset that does not exist leaves only what the item itself holds:
		// its title and description, and no artist section.
		item(screen, 0).uri = "Audio187752/missing.wav";
		info = services.trackInfo(screen, 0);
		assertEquals("Takbir", text(info, R.id.title_text));
		assertEquals("A half-second tone that comes with the app.", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageAndRemembersAFailingOne() throws Exception {
		open(null);
		Dialog info = services.trackInfo(screen, 2);
		assertEquals("Live murottal\n\nSurah Al-Fatihah, recited", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 3 (7 unique)"));

		// A uri whose status page fails gives the title alone, and that uri is kept in saved state
		// under LastBad7Html.
		item(screen, 2).uri = "http://127.0.0.1:1/stream";
		info = services.trackInfo(screen, 2);
		assertEquals("Live murottal", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("http://127.0.0.1:1/stream", state.getString("LastBad7Html"));
	}

	@Test
	public void aProgressDialogWithNoTrackToAskAboutClosesWithAMessage() throws Exception {
		open(null);
		// Dialog 3, shown with no track chosen, closes itself once the looper idles and leaves
		// this toast.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRowOffersItsInfoAndTheThreeSoundsAndSetsTheAlarm() throws Exception {
		open(null);
		// The row's context menu holds four items, the info item and the three sounds, with index
		// 3 being the alarm; this screen's options menu has no share item.
		Menu menu = contextMenu(screen, 0);
		assertEquals(4, menu.size());
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		// Both rights are granted up front, so choosing the alarm item goes straight to starting
		// SetRingtoneService.
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onContextItemSelected(menu.getItem(3));
		// The started intent carries what SetRingtoneService reads: row 0's AudioItem, and
		// TYPE_ALARM under EXTRA_RINGTONE_TYPE, which picks the alarms folder and sets IS_ALARM.
		Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
		assertEquals("Takbir", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
	}
}
