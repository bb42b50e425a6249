/*
 * Drives the playlist manager service through its LOAD, SAVE, EXPAND and CANCEL actions and checks
 * the local broadcasts, stored status and files each one leaves. The actions run against a local
 * HTTP server serving a two-item RSS feed. setUp registers one receiver that turns every manager
 * broadcast into a short string in heard, so each test compares an exact list of strings. The
 * manager is a subclass whose string arrays come from the static arrays field. Two latches let a
 * test hold the feed response open while it cancels.
 */
package com.welvovio.qari.murottal.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions are built as PREFIX plus "action." or "broadcast." plus a name, and extras as EXTRA
	 * plus a key, matching what the manager reads and sends.
	 */
	private static final String PREFIX = Audio173558_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.";
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	/** The screen's four arrays (files, titles, descriptions, track types), by resource id 1 to 4. */
	static String[][] arrays;

	/** The manager, reading its arrays from the test's own. */
	public static class ArraysManager extends Audio173558_PlaylistManager {
		/**
		 * Only getStringArray is overridden, so the manager's other resources still come from the
		 * app.
		 */
		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Resource ids 1 to 4 map to arrays[0] to arrays[3]. Any other id would index
					// outside the four arrays.
					return arrays[id - 1];
				}
			};
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();
	private HttpServer server;
	/**
	 * requested opens once the feed has been asked for. answer holds the response back until it
	 * reaches zero; it starts at zero, so by default the feed is sent at once.
	 */
	private CountDownLatch requested = new CountDownLatch(1);
	private CountDownLatch answer = new CountDownLatch(0);

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requested.countDown();
				try {
					// If answer is not released within 10 seconds, the handler carries on and
					// sends the feed anyway.
					answer.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				byte[] body = FEED.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		// One asset track and one podcast entry that points at this server's feed. The empty
		// description for the podcast entry is taken from the feed instead.
		arrays = new String[][] {{"intro.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"},
				{"Intro", ""}, {"", ""}, {"asset", "podcast"}};
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// The manager's broadcasts carry the default category; a filter without it would not match
		// them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The string is the last dotted part of the action, followed by STATUS, FILENAME
				// and PLAYLIST_ID in that order, each only if present. For example:
				// "PLAYLIST_NOT_LOADED NOT_FOUND none.json".
				String text = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				for (String key : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
					if (intent.hasExtra(EXTRA + key)) {
						text += " " + intent.getStringExtra(EXTRA + key);
					}
				}
				heard.add(text);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releases a handler still waiting on answer, so stop does not have to wait for it.
		answer.countDown();
		server.stop(0);
	}

	private IntentServiceController<ArraysManager> manager(String action, String filename) {
		Intent intent = new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
		// create() only builds the service. Its intent can still be changed before run hands it
		// over.
		return Robolectric.buildIntentService(ArraysManager.class, intent).create();
	}

	private void run(IntentServiceController<ArraysManager> manager) {
		manager.handleIntent();
		// Broadcasts are delivered on the main looper, so it must be idled before heard is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Playlist screenPlaylist(Context context) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio173558/playlist_2";
		return builder.build();
	}

	private IntentServiceController<ArraysManager> expand(String filename, boolean save) {
		// EXPAND works on the current playlist. This one is named like the screen's, which is the
		// id the broadcasts report.
		Audio173558_PlaylistManager.setCurrentPlaylist(screenPlaylist(app));
		IntentServiceController<ArraysManager> manager = manager("EXPAND", filename);
		manager.getIntent().putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
		return manager;
	}

	private PlaylistStatus status() {
		return Audio173558_PlaylistManager.loadStatus(app);
	}

	@Test
	public void expandsTheArraysFetchingTheFeedAndSavesWhenAsked() {
		// With SAVE_AFTER_EXPANDING false, the playlist is expanded in memory only: the status is
		// EXPANDED and no file is written.
		run(expand("a.json", false));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED Audio173558/playlist_2"), heard);
		assertEquals(PlaylistStatus.EXPANDED, status());
		assertFalse(new File(app.getFilesDir(), "a.json").exists());
		Playlist expanded = Audio173558_PlaylistManager.getCurrentPlaylist();
		// The asset track plus the feed's two episodes give three items.
		assertEquals(3, expanded.size());
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals("Episode 1", expanded.getItem(1).title);
		assertEquals("First", expanded.getItem(1).description);
		assertEquals("http://127.0.0.1/e2.mp3", expanded.getItem(2).uri);

		heard.clear();
		// The same expansion with saving on sends a second broadcast and leaves the status at
		// SAVED.
		run(expand("a.json", true));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED Audio173558/playlist_2", "PLAYLIST_SAVED a.json"), heard);
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(new File(app.getFilesDir(), "a.json").exists());

		heard.clear();
		server.stop(0);
		// With the server stopped the feed cannot be fetched, so expansion fails with
		// ERROR_EXPANDING and nothing is saved.
		run(expand("a.json", true));
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING Audio173558/playlist_2"), heard);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void cancelStopsAnExpansionFetchingItsFeed() throws Exception {
		// The handler now holds the feed response open, so the expansion is still waiting on it
		// when CANCEL arrives.
		answer = new CountDownLatch(1);
		final IntentServiceController<ArraysManager> manager = expand("a.json", true);
		Thread worker = new Thread(new Runnable() {
			public void run() {
				// onHandleIntent runs on its own thread here because it blocks inside the feed
				// request.
				manager.get().onHandleIntent(manager.getIntent());
			}
		});
		worker.start();
		// Cancelling only once the request has reached the server makes sure the expansion is in
		// the middle of fetching.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// CANCEL goes through onStartCommand, which runs on the test thread while the worker is
		// still inside onHandleIntent.
		manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
		worker.join(30000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING Audio173558/playlist_2"), heard);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// After the cancel, the service has called stopSelf.
		assertTrue(shadowOf(manager.get()).isStoppedBySelf());
	}

	@Test
	public void savesTheCurrentPlaylistAndLoadsItBackWhileFresh() throws Exception {
		Playlist playlist = new Playlist.PlaylistBuilder("Audio173558/playlist_2", "Title").addTracks(
				new String[] {"a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"}, new String[] {"A", "B", "Live"},
				new String[] {"a", "b", "c"}, new String[] {"asset", "remote", "live_stream"}).build();
		playlist.folder = "audio";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		Audio173558_PlaylistManager.setCurrentPlaylist(playlist);
		run(manager("SAVE", "p.json"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED p.json"), heard);
		assertEquals(PlaylistStatus.SAVED, status());

		heard.clear();
		// Clearing the current playlist shows that the one read afterwards comes from p.json.
		Audio173558_PlaylistManager.setCurrentPlaylist(null);
		run(manager("LOAD", "p.json"));
		assertEquals(Arrays.asList("PLAYLIST_LOADED p.json Audio173558/playlist_2"), heard);
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audio173558_PlaylistManager.getCurrentPlaylist();
		// Beyond the tracks, the title, folder, repeat mode and current index also survive saving
		// and loading.
		assertTrue(loaded.matches(playlist));
		assertEquals("Title", loaded.title);
		assertEquals("audio", loaded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.getCurrentIndex());
		assertTrue(loaded.getItem(2).type.isLiveStream());

		heard.clear();
		// Saving without a filename fails. The broadcast then carries only the status, not a
		// filename or playlist id.
		run(manager("SAVE", null));
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), heard);
	}

	@Test
	public void missingStaleOrUnreadablePlaylistsAreNotLoaded() throws Exception {
		// The file is saved through PlaylistLoader and only its timestamp is rewritten, so
		// staleness is the only thing wrong with it.
		new Playlist.PlaylistLoader(screenPlaylist(app)).save(app, "old.json");
		File old = new File(app.getFilesDir(), "old.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(old.toPath()), "UTF-8"));
		// 86400000 ms is one day, so the file is dated two days back.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		FileOutputStream out = new FileOutputStream(old);
		out.write(json.toString().getBytes("UTF-8"));
		out.close();
		FileOutputStream bad = new FileOutputStream(new File(app.getFilesDir(), "bad.json"));
		// A cut-off JSON object that cannot be parsed.
		bad.write("{\"timestamp\":".getBytes("UTF-8"));
		bad.close();

		run(manager("LOAD", "none.json"));
		run(manager("LOAD", "old.json"));
		run(manager("LOAD", "bad.json"));
		IntentServiceController<ArraysManager> noLimit = manager("LOAD", "old.json");
		// A maximum age of 0 makes LOAD accept the same two-day-old file it rejected as STALE a
		// few lines above.
		noLimit.getIntent().putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		run(noLimit);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND none.json", "PLAYLIST_NOT_LOADED STALE old.json",
				"PLAYLIST_NOT_LOADED ERROR_LOADING bad.json", "PLAYLIST_LOADED old.json Audio173558/playlist_2"), heard);
	}
}
