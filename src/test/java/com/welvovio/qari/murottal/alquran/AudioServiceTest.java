/*
 * Exercises AudioService under Robolectric with shadowed MediaPlayers: every track URI is given a
 * 1000 ms duration and chosen URIs an IOException, so nothing is fetched. Each test builds a
 * three-track playlist, hands it to a freshly created service and drives it by calling
 * onStartCommand with play, pause, next and other actions, idling the main looper so the service's
 * local broadcasts arrive. The receiver registered before each test logs those broadcasts in heard
 * as the last word of the action plus the first extra found, and tests compare that log with
 * expected sequences.
 */
package com.welvovio.qari.murottal.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Entries like "STATE_CHANGED Playing" or "TRACK_CHANGED"; filled only when the main looper is
	 * idled.
	 */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
				AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		// Added so broadcasts sent with the default category still pass the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				Object extra = null;
				for (String key : new String[] {AudioService.EXTRA_STATE, AudioService.EXTRA_SEEK_POSITION,
						AudioService.EXTRA_NOW_PLAYING_TEXT, AudioService.EXTRA_ERROR_MESSAGE}) {
					// Keeps the first of these extras present and skips later keys; an intent
					// without extras yields the bare name.
					extra = extra != null || intent.getExtras() == null ? extra : intent.getExtras().get(key);
				}
				heard.add(extra != null ? name + " " + extra : name);
			}
		}, filter);
	}

	private Playlist playlist(String id, String... failing) {
		String[] uris = new String[3];
		for (int i = 0; i < 3; i++) {
			uris[i] = "http://127.0.0.1:9/t" + i + ".mp3";
			// Duration 1000 ms and no preparation delay, so preparing completes as soon as the
			// looper runs.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		for (String uri : failing) {
			// These URIs throw when the player is set to them, overriding the media info above.
			ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("unreachable"));
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Tracks");
		// The screen the notification opens, checked in the first test.
		builder.activityClassName = MainActivity.class.getName();
		// Titles t0 to t2 are what getNowPlayingText and the error messages show.
		return builder.addTracks(uris, new String[] {"t0", "t1", "t2"}, new String[] {"", "", ""},
				new String[] {"remote", "remote", "remote"}).build();
	}

	private AudioService service(Playlist playlist) {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Null is allowed: the last test starts without a playlist.
		service.setPlaylist(playlist);
		return service;
	}

	private void send(AudioService service, String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves the extra out, for actions that take none.
		if (trackIndex >= 0) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		// Broadcasts and player callbacks posted by the command run here, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsFromPlayIntentPausesResumesSeeksAndStops() {
		AudioService service = service(playlist("p"));
		send(service, service.getPlayAction(), 1);
		assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED t1",
				"STATE_CHANGED Playing"), heard);
		assertEquals("t1", service.getCurrentItem().title);
		assertEquals(1000, service.getDuration());
		// The foreground notification must open MainActivity with fromNotification set.
		Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));

		heard.clear();
		// The seek is broadcast, and pausing then playing the same track resumes at 500 instead of
		// restarting.
		service.seekTo(500);
		send(service, service.getPauseAction(), -1);
		send(service, service.getPlayAction(), 1);
		assertEquals(500, service.getCurrentPosition());
		send(service, service.getStopAction(), -1);
		assertEquals(Arrays.asList("POSITION_CHANGED 500", "STATE_CHANGED Paused", "STATE_CHANGED Playing",
				"STATE_CHANGED Stopped"), heard);
		// Stop clears the current item, reports position -1 and stops the service itself.
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theTitleOfAPlayRequestIsGoneWithTheNextRequest() {
		AudioService service = service(playlist("p"));
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TITLE, "Al-Fatiha"), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// A title passed with a play request overrides the notification title, but only for that
		// request; without one the app's label shows.
		assertEquals("Al-Fatiha", notificationTitle(service));
		send(service, service.getPlayAction(), 2);
		assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()), notificationTitle(service));
	}

	private static CharSequence notificationTitle(AudioService service) {
		return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
	}

	@Test
	public void nextPreviousAndTrackEndFollowTheRepeatMode() {
		// for OFF, ONE_TRACK, ALL_TRACKS: index after NEXT on the last, PREVIOUS on the first, and
		// the end of the last track (-1: stopped)
		int[][] expected = {{2, 0, -1}, {0, 2, 2}, {0, 2, 0}};
		// Each mode gets a new playlist and service so no state carries over; expected is indexed
		// by ordinal, so its rows follow the enum order.
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			Playlist playlist = playlist("p");
			AudioService service = service(playlist);
			service.setRepeatMode(mode);
			send(service, service.getPlayAction(), 2);
			send(service, service.getNextAction(), -1);
			assertEquals(mode.name(), expected[mode.ordinal()][0], playlist.getCurrentIndex());
			send(service, service.getPlayAction(), 0);
			send(service, service.getPreviousAction(), -1);
			assertEquals(mode.name(), expected[mode.ordinal()][1], playlist.getCurrentIndex());
			assertTrue(service.isPlaying());
			send(service, service.getPlayAction(), 2);
			// 1500 ms passes the 1000 ms duration, so track 2 completes: OFF stops, ONE_TRACK
			// replays track 2, ALL_TRACKS wraps to track 0.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			int end = expected[mode.ordinal()][2];
			assertEquals(mode.name(), end == -1 ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.Playing,
					service.getState());
			if (end != -1) {
				assertEquals(mode.name(), playlist.getItem(end), service.getCurrentItem());
			}
		}
	}

	@Test
	public void skipsTracksThatFailUntilAllHaveFailed() {
		AudioService service = service(playlist("p", "http://127.0.0.1:9/t0.mp3", "http://127.0.0.1:9/t1.mp3"));
		// t0 and t1 fail, so playing from 0 reaches t2 with one error per failed track; the track
		// that plays resets errorCount to 0.
		send(service, service.getPlayAction(), 0);
		assertEquals("t2", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		assertEquals(Arrays.asList("ERROR Unable to play t0", "ERROR Unable to play t1"), errors());
		assertEquals(0, service.errorCount);

		heard.clear();
		service = service(playlist("p", "http://127.0.0.1:9/t2.mp3"));
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With every track failing and ALL_TRACKS wrapping, the service stops after each track has
		// failed once, giving exactly three errors.
		send(service, service.getPlayAction(), 0);
		assertEquals(Arrays.asList("ERROR Unable to play t0", "ERROR Unable to play t1", "ERROR Unable to play t2"), errors());
		assertTrue(service.isStopped());
	}

	private List<String> errors() {
		List<String> errors = new ArrayList<String>();
		for (String s : heard) {
			if (s.startsWith("ERROR")) {
				errors.add(s);
			}
		}
		return errors;
	}

	@Test
	public void playIntentNamingAnotherPlaylistHasItsManagerLoadIt() throws Exception {
		Playlist saved = playlist("Audio173558/saved");
		new Playlist.PlaylistLoader(saved).save(app, "saved.json");
		// The playlist exists only in saved.json; the service starts with none.
		AudioService service = service(null);
		// The first pass loads and plays a saved playlist; the second names a file that does not
		// exist.
		for (String file : new String[] {"saved.json", "missing.json"}) {
			Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
					.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
					.putExtra(AudioService.EXTRA_PLAYLIST_ID, file.equals("saved.json") ? saved.id : "Audio173558/missing")
					.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio173558_PlaylistManager.getActionPrefix())
					.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0,
							Audio173558_PlaylistManager.createLoadIntent(app, file), PendingIntent.FLAG_UPDATE_CURRENT));
			service.onStartCommand(play, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
			// The service waits in Preparing until the manager answers.
			assertTrue(service.getState() == AudioService.PlaybackState.Preparing);
			Intent load = shadowOf(app).getNextStartedService();
			assertEquals(file, load.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME"));
			// The manager started by the PendingIntent is run by hand; its answer reaches the
			// service when the looper idles.
			Robolectric.buildIntentService(Audio173558_PlaylistManager.class, load).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			if (file.equals("saved.json")) {
				assertTrue(service.isPlaying());
				assertEquals("t1", service.getNowPlayingText());
				assertEquals(saved.id, service.getPlaylist().id);
				// Clearing and stopping returns the service to its starting state for the
				// missing-file pass.
				service.setPlaylist(null);
				send(service, service.getStopAction(), -1);
			}
		}
		assertTrue(service.isStopped());
		// A failed load leaves the service stopped, with this error as the last broadcast.
		assertEquals("ERROR The playlist could not be loaded", heard.get(heard.size() - 1));
	}
}
