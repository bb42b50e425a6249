/*
 * Robolectric tests that build the real Audio173558 screen, with AudioService and
 * AudioCacheService bound through ServiceHost and a local HTTP server for the remote tracks. Each
 * test acts as a user would, through row taps, control clicks, menu items and context items via
 * services.select. It then asserts on the player, the cache, views, toasts, dialogs, preferences
 * and saved state. The server lives for the whole class, while services and screen are rebuilt for
 * each test, services first. SetRingtoneService, readTags and TimeFormatter are reached through
 * the ringtone flow, the info dialog and the time texts.
 */
package com.welvovio.qari.murottal.alquran;

import static com.welvovio.qari.murottal.alquran.ServiceHost.item;
import static com.welvovio.qari.murottal.alquran.ServiceHost.list;
import static com.welvovio.qari.murottal.alquran.ServiceHost.row;
import static com.welvovio.qari.murottal.alquran.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen as the app joins it: its playlist manager, AudioService and the cache service run. */
@RunWith(RobolectricTestRunner.class)
public class Audio173558Test {

	private ServiceHost services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio173558> controller;
	private Audio173558 screen;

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
		// Services are bound before open() builds the screen, and tearDown destroys the screen
		// before the services, the reverse order.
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

	private void open() throws Exception {
		// setup() carries the activity through create, start, post-create, resume and visible, so
		// each test begins with the screen resumed.
		controller = Robolectric.buildActivity(Audio173558.class).setup();
		screen = controller.get();
		services.run();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	/**
	 * Forces one of the screen's private boolean flags to true by reflection to turn on the menus
	 * a test needs; a renamed field makes getDeclaredField throw NoSuchFieldException and fails
	 * the test.
	 */
	private static void set(Object screen, String flag) throws Exception {
		Field field = Audio173558.class.getDeclaredField(flag);
		field.setAccessible(true);
		field.setBoolean(screen, true);
	}

	/**
	 * The screen keeps its repeat and shuffle choices in this preferences file, under REPEAT_MODE
	 * and PLAYLIST_MODE, as the repeat test reads them back.
	 */
	private SharedPreferences audioPreferences() {
		return screen.getSharedPreferences("com.welvovio.qari.murottal.alquran.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void listsItsTracksWithTheFeedExpandedAndSavesThem() {
		assertEquals("Recitations", screen.getTitle().toString());
		// Five rows: the two feed episodes follow the three fixed tracks as tracks of their own.
		// The expanded list is saved as JSON in the files dir, and the bottom bar shows "No track"
		// until something plays.
		String[] titles = { "Opening", "Tone from the server", "Live recitation", "Episode 1", "Episode 2" };
		assertEquals(titles.length, list(screen).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], item(screen, i).title);
		}
		assertEquals("Opening", ((TextView) row(screen, 0).findViewById(R.id.track_row_title)).getText().toString());
		assertEquals("http://127.0.0.1:8089/podcast/episode2.wav", item(screen, 4).uri);
		assertEquals(PlaylistStatus.SAVED, Audio173558_PlaylistManager.loadStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Audio173558_playlist.json").isFile());
		assertEquals("No track", text(screen, R.id.track_title));
	}

	@Test
	public void theCacheServiceIsBoundAndItsEntriesSyncedWithTheListOnEachStart() throws Exception {
		String uri = item(screen, 1).uri;
		cache.download(uri, false);
		services.run();
		assertTrue(cache.getItem(uri).pinned);
		// with its storage gone, the next start finds the file unusable and unpins it
		controller.pause().stop();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		controller.restart().resume();
		services.run();
		assertFalse(cache.getItem(uri).pinned);
	}

	@Test
	public void aTappedRowPlaysAndThePlayerControlsDriveTheService() throws Exception {
		row(screen, 0).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Opening", player.getCurrentItem().title);
		assertEquals("Opening", text(screen, R.id.track_title));
		// Row 0 is the tone bundled with the app; its 90 s length shows as "1:30" through
		// TimeFormatter.format.
		assertEquals("1:30", text(screen, R.id.time_total));
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.track_current).getVisibility());
		assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.track_current).getVisibility());
		// The foreground notification's content intent must lead back to this screen class, so
		// tapping the notification reopens it.
		Intent back = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio173558.class.getName(), back.getComponent().getClassName());

		services.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		// the time blinks while paused
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		// The two reads are 500 ms apart on the main looper and must differ, so the time view
		// toggled in between.
		int first = view(R.id.time_current).getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertTrue(first != view(R.id.time_current).getVisibility());

		services.click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// Calling the listener directly with fromUser true stands for a drag to 30000 ms. The
		// player must reach at least that position, and the label shows format(30000) = "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.getCurrentPosition() >= 30000);
		assertEquals("0:30", text(screen, R.id.time_current));

		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		services.run();
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// After stop there is no current track, so go-to-current-track only shows a toast.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theErrorOfALastTrackThatCantBePlayedStaysAfterThePlayerStops() throws Exception {
		// Robolectric's media player throws this IOException when asked to load the last row's
		// uri, so the service cannot start it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(item(screen, 4).uri), new IOException("not found"));
		row(screen, 4).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		assertEquals("Unable to play Episode 2", text(screen, R.id.track_title));
	}

	@Test
	public void nextAndPreviousPlayTheNeighbourOrOnlyMoveTheSelectionWhileAnotherListPlays() throws Exception {
		// Nothing plays at first, so next starts row 0; after that, next and prev step by one from
		// the playing row.
		services.click(screen, R.id.next);
		assertEquals("Opening", player.getCurrentItem().title);
		services.click(screen, R.id.next);
		assertEquals("Tone from the server", player.getCurrentItem().title);
		services.click(screen, R.id.prev);
		assertEquals("Opening", player.getCurrentItem().title);

		// Once the player holds another playlist, next on this screen leaves the player on
		// "Opening" and only marks row 1 as current.
		player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
		services.click(screen, R.id.next);
		assertEquals("Opening", player.getCurrentItem().title);
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.track_current).getVisibility());
	}

	@Test
	public void repeatAndShuffleCycleAndAreKeptForTheNextVisit() throws Exception {
		row(screen, 0).performClick();
		services.run();
		// Each tap moves the repeat mode one step, each with its own toast: ONE_TRACK, then
		// ALL_TRACKS, and after reopening, OFF.
		services.click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		services.click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		services.click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals("SHUFFLE", audioPreferences().getString("PLAYLIST_MODE", null));

		// Destroying and reopening checks that the modes come back from the preferences;
		// onPrepareOptionsMenu is called by hand so that the menu's check marks reflect them.
		controller.pause().stop().destroy();
		open();
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		services.click(screen, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", audioPreferences().getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPageUnlessThePageFailedBefore() throws Exception {
		// Row 2 is the live stream: the dialog title adds the song title from the server's status
		// page, and the figures below come from the same page.
		Dialog info = services.trackInfo(screen, 2);
		assertEquals("Live recitation\n\nSurah Al-Fatihah, recited", text(info, R.id.title_text));
		assertEquals("On the air\nListeners: 3 (7 unique)\nMost listeners: 12\nRoom for listeners: 100\nBitrate: 128 kbit/s",
				text(info, R.id.shoutcast_text));
		assertEquals("The server's live stream.", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));

		// a stream whose page fails is shown without figures and not asked again
		item(screen, 2).uri = "http://127.0.0.1:1/stream";
		info.dismiss();
		info = services.trackInfo(screen, 2);
		assertEquals("Live recitation", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("http://127.0.0.1:1/stream", state.getString("LastBad7Html"));
	}

	@Test
	public void trackInfoOfAnAssetAndOfARemoteFileAndBothRestoredWithTheScreen() throws Exception {
		// Row 0 is an asset, so its dialog has no figures section.
		Dialog info = services.trackInfo(screen, 0);
		assertEquals("Opening", text(info, R.id.title_text));
		assertEquals("A short tone that comes with the app.", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));

		// The shadow retriever answers with these tags for row 1's uri; readTags turns them into
		// "Reciter - Al-Ikhlas", and 64000 bit/s into 64 kbit/s.
		ShadowMediaMetadataRetriever.addMetadata(item(screen, 1).uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Ikhlas");
		ShadowMediaMetadataRetriever.addMetadata(item(screen, 1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(item(screen, 1).uri, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
		info.dismiss();
		info = services.trackInfo(screen, 1);
		assertEquals("Tone from the server\n\nReciter - Al-Ikhlas", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbit/s"));

		// After recreation, showing dialog 2 must give back the same title text as before.
		controller.recreate();
		screen = controller.get();
		services.run();
		// the system shows the saved dialog again (Robolectric leaves that to the test)
		screen.showDialog(2);
		assertEquals("Tone from the server\n\nReciter - Al-Ikhlas", text(ShadowDialog.getLatestDialog(), R.id.title_text));

		// a lookup still running when the screen is recreated starts again, before the list is back
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		assertTrue(services.select(screen, 0, Menu.FIRST + 5));
		controller.recreate();
		screen = controller.get();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen.showDialog(3);
		services.run();
		assertEquals("Opening", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	/** A fake media store: what it is given, and the type of any sound in it. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static and set on each insert, so the test can read it after the service has run;
		 * nothing here resets it between tests.
		 */
		static ContentValues inserted;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			// Always row id 7, so the default ringtone becomes the external audio table uri with
			// /7 appended, as the ringtone test asserts.
			return ContentUris.withAppendedId(uri, 7);
		}

		@Override
		public String getType(Uri uri) {
			return "audio/x-wav";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Reports no rows removed; SetRingtoneService ignores the count of its delete before
			// insert.
			return 0;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Sets this app's WRITE_SETTINGS app-op. As the ringtone test shows, MODE_ERRORED makes the
	 * screen ask for the right and MODE_ALLOWED lets it go on.
	 */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void setsATrackAsRingtoneAfterAskingForSettingsAndStorage() throws Exception {
		// Registering under authority "media" routes the MediaStore uris that SetRingtoneService
		// uses to the fake provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		set(screen, "ringtoneMenuEnabled");
		writeSettings(AppOpsManager.MODE_ERRORED);
		// Menu.FIRST + 1 (notification sound) is refused while its flag is off; Menu.FIRST is the
		// ringtone item.
		assertFalse(services.select(screen, 0, Menu.FIRST + 1));
		assertTrue(services.select(screen, 0, Menu.FIRST));
		// no right to write the settings yet: the app asks for it on the system's screen
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Returning RESULT_OK with the op now allowed moves the flow on to the storage permission,
		// requested with code 1.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// then for the storage
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		services.run();

		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "opening.wav");
		// The copy must have the full asset length of 8044 bytes. The stored _data path and
		// is_ringtone flag are the ones SetRingtoneService put in its ContentValues.
		assertEquals(8044, saved.length());
		assertEquals(saved.getPath(), MediaStoreProvider.inserted.getAsString("_data"));
		assertTrue(MediaStoreProvider.inserted.getAsBoolean("is_ringtone"));
		assertEquals("content://media/external/audio/media/7", Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));

		// a live stream can't be one
		screen.onRequestPermissionsResult(1, new String[0], new int[0]);
		set(screen, "notificationMenuEnabled");
		// Row 2 is the live stream; the selection is consumed and answered with this toast.
		assertTrue(services.select(screen, 2, Menu.FIRST + 1));
		assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatPlaysOrTheRow() throws Exception {
		set(screen, "shareActionEnabled");
		set(screen, "shareMenuEnabled");
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		// With nothing playing, the share text names the app label; once row 1 plays, its title
		// and uri follow "Listening to".
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to Murottal Al-Quran", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		row(screen, 1).performClick();
		services.run();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to Tone from the server http://127.0.0.1:8089/audio/tone.wav",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Menu.FIRST + 3 shares the chosen row rather than what plays; for row 0 the text carries
		// the title alone.
		assertTrue(services.select(screen, 0, Menu.FIRST + 3));
		assertEquals("Listening to Opening", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgainWhileItsActionShowsProgress() throws Exception {
		AudioItem episode = item(screen, 3);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The refresh action's view stays expanded while the refresh runs and is collapsed by the
		// time services.run() returns.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertTrue(refresh.isActionViewExpanded());
		services.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, list(screen).getAdapter().getItemCount());
		// The rebuilt list holds new AudioItem objects for the same tracks, so row 3 differs by
		// identity but not by uri.
		assertNotSame(episode, item(screen, 3));
		assertEquals(episode.uri, item(screen, 3).uri);
	}
}
