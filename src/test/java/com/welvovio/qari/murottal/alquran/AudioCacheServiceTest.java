/*
 * Drives AudioCacheService under Robolectric against a local stub HTTP server, checking downloads,
 * cancels, deletes, errors and the saving, loading and merging of the cache map. Each test gets a
 * freshly created and bound service, then plays the system's part itself: runStartedServices
 * drains the services the code started, handles them one instance per class, and idles the main
 * looper between steps so local broadcasts reach the receiver. The receiver collects every
 * AudioCache broadcast in received, and broadcasts() turns them into short strings such as
 * "STATUS_CHANGE QUEUED" for order checks. Setup clears received, so each test compares only its
 * own broadcasts.
 */
package com.welvovio.qari.murottal.alquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.welvovio.qari.murottal.alquran.CacheItem.CacheState;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action and extra name the service uses; tests build names as P plus the
	 * rest, e.g. P + "extra.FROM_URI".
	 */
	private static final String P = "com.welvovio.qari.murottal.alquran.";
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Second cache file name; tests switch the service to it and merge it back into CACHE_FILE.
	 */
	private static final String LEGACY_FILE = "Audio173558_cache.dat";
	/**
	 * Set once for the class and ending in a slash, so tests append paths like audio/tone.wav.
	 */
	private static String server;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by receiver on the main looper, so it grows only when the looper is idled.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@BeforeClass
	public static void startServer() throws Exception {
		// Passes 0 and builds the base URL from the port number that StubServer.start returns.
		server = "http://127.0.0.1:" + StubServer.start(0) + "/";
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask work then runs inline on the calling thread, so it finishes before the call
		// that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		// An action left out here would silently vanish from broadcasts() and from every sequence
		// the tests compare.
		for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR STATUS_CHANGE".split(" ")) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent filter rejects a broadcast carrying a category it does not list, so the
		// default category is added for broadcasts sent with it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		startService();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/** A fresh service, bound as the screens bind it, on audio_cache.dat as read from its file. */
	private void startService() throws Exception {
		// Both file names are registered before the service exists, since tests switch between
		// them and merge one into the other.
		AudioCacheService.registerCache(CACHE_FILE, null);
		AudioCacheService.registerCache(LEGACY_FILE, null);
		// Only created, never started: tests send commands through controller.withIntent when they
		// need them.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind returns a ServiceBinder whose serviceRef yields the running service, so tests
		// call its methods directly.
		service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
		// Choosing the file may start work; it is run at once and its broadcasts discarded before
		// the test begins.
		service.setCurrentFile(CACHE_FILE);
		runStartedServices();
		received.clear();
	}

	/**
	 * Runs the services the app started, as the system would: one instance per class, cancel
	 * requests through onStartCommand at once, the rest through onHandleIntent in order; and
	 * delivers the local broadcasts in between.
	 */
	private void runStartedServices() throws Exception {
		// Keyed by class name in creation order, so a class started twice reuses one instance and
		// all are destroyed in the order first needed.
		Map<String, IntentService> running = new LinkedHashMap<String, IntentService>();
		// onHandleIntent is protected in IntentService, so it is reached by reflection.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Handling one batch can start more services, so batches are drained again until one comes
		// back empty.
		for (List<Intent> batch = startedServices(); !batch.isEmpty(); batch = startedServices()) {
			for (Intent intent : batch) {
				// Cancels go first through onStartCommand, as the system delivers them while
				// earlier requests still wait in the worker queue, so a download in the same batch
				// sees the cancel before it runs.
				if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
					instance(running, intent).onStartCommand(intent, 0, 1);
				}
			}
			for (Intent intent : batch) {
				if (!FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
					handle.invoke(instance(running, intent), intent);
					// Idling after each request delivers its broadcasts before the next one runs,
					// keeping their order as on a device.
					shadowOf(Looper.getMainLooper()).idle();
				}
			}
		}
		// Instances are destroyed only after all queued work is done.
		for (IntentService s : running.values()) {
			s.onDestroy();
		}
	}

	private List<Intent> startedServices() {
		// Idles first so service starts still posted to the main looper are in the list before it
		// is drained.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> batch = new ArrayList<Intent>();
		// getNextStartedService removes each intent it returns, so the same start is never handled
		// twice.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			batch.add(i);
		}
		return batch;
	}

	@SuppressWarnings("unchecked")
	private IntentService instance(Map<String, IntentService> running, Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		if (!running.containsKey(name)) {
			running.put(name, Robolectric.buildIntentService((Class<IntentService>) Class.forName(name)).create().get());
		}
		return running.get(name);
	}

	/** The broadcasts received, by last word of their action, with the status of a STATUS_CHANGE. */
	private List<String> broadcasts() {
		List<String> list = new ArrayList<String>();
		for (Intent i : received) {
			String action = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
			// For example action P + "AudioCache.broadcast.STATUS_CHANGE" with status QUEUED gives
			// "STATUS_CHANGE QUEUED"; a broadcast without a status gives its bare word, e.g.
			// "DOWNLOADED".
			list.add(i.hasExtra(P + "extra.STATUS") ? action + " " + i.getStringExtra(P + "extra.STATUS") : action);
		}
		return list;
	}

	private byte[] tone() throws Exception {
		// Relative to the working directory; the download of audio/tone.wav must equal these
		// bytes.
		return Files.readAllBytes(new File("stubs/www/audio/tone.wav").toPath());
	}

	private byte[] cachedFile(String url) throws Exception {
		return Files.readAllBytes(new File(service.getFilePath(url)).toPath());
	}

	@Test
	public void downloadsIntoTheCacheAndServesItFromThere() throws Exception {
		String url = server + "audio/tone.wav";
		// startDownload only queues: it returns true and leaves the status QUEUED, with the
		// service still in the foreground until the download has run.
		assertTrue(service.startDownload(url, false, false, null));
		assertEquals(CacheState.QUEUED, service.getStatus(url));
		assertFalse(shadowOf(service).isForegroundStopped());
		runStartedServices();
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), broadcasts());
		// Index 4 is the DOWNLOADED broadcast, which carries the source URL and the local path.
		assertEquals(url, received.get(4).getStringExtra(P + "extra.FROM_URI"));
		assertEquals(service.getFilePath(url), received.get(4).getStringExtra(P + "extra.TO_PATH"));
		CacheItem item = service.getItem(url);
		assertTrue(item.pinned && service.isCached(url) && item.state == CacheState.DOWNLOADED);
		assertTrue(service.getFilePath(url).startsWith(service.getAudioCacheDir()));
		assertArrayEquals(tone(), cachedFile(url));
		assertTrue(shadowOf(service).isForegroundStopped());

		// asked again, it is served from the cache: no download, no notification left behind
		received.clear();
		// A cached URL is answered without starting a service; its broadcasts are posted, so the
		// looper is idled before they are read.
		assertTrue(service.download(url, false));
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), broadcasts());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	private PendingIntent autoplay() {
		return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
	}

	private int autoplays() {
		int n = 0;
		// The shadow application records every broadcast sent, so one download must add exactly
		// one autoplay send.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			n += "test.PLAY".equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void downloadAndPlayFiresTheAutoplayIntentOnce() throws Exception {
		String url = server + "audio/tone.wav";
		Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay());
		// The DOWNLOAD action reaches the service through onStartCommand, with autoplay on and the
		// intent to fire.
		controller.withIntent(intent).startCommand(0, 1);
		runStartedServices();
		assertEquals(1, autoplays());
		assertTrue(service.isCached(url));
	}

	@Test
	public void aDownloadEndingAfterItsCacheFileChangedIsRecordedInThatFile() throws Exception {
		String url = server + "audio/tone.wav";
		// Third argument true asks for autoplay; the current file then changes before the queued
		// download runs.
		service.startDownload(url, false, true, autoplay());
		service.setCurrentFile(LEGACY_FILE);
		runStartedServices();
		assertEquals(1, autoplays());
		// A separate map read from audio_cache.dat shows which file recorded the finished
		// download.
		AudioCacheMap saved = new AudioCacheMap(1024, null);
		saved.load(app, CACHE_FILE, new CancelFlag());
		assertTrue(saved.isCached(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsAQueuedDownloadAndARetryFetchesItAgain() throws Exception {
		String url = server + "audio/tone.wav";
		service.startDownload(url, false, false, null);
		// Cancelled before its queued request is handled, so CANCELLED follows QUEUED and no
		// DOWNLOADING appears.
		service.cancelDownload(url);
		runStartedServices();
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE CANCELLED", "SAVED"), broadcasts());
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		// a part left behind by a transfer broken off is not taken for the file
		FileOutputStream part = new FileOutputStream(service.getFilePath(url));
		// A partial file of the first 100 bytes at the cache path must be replaced by the whole
		// download, not reported as cached.
		part.write(tone(), 0, 100);
		part.close();
		service.startDownload(url, false, false, null);
		runStartedServices();
		assertTrue(service.isCached(url));
		assertArrayEquals(tone(), cachedFile(url));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = server + "audio/tone.wav";
		service.startDownload(url, false, false, null);
		runStartedServices();
		String path = service.getFilePath(url);
		received.clear();
		controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
		// The DELETE command's broadcasts are delivered by idling the looper alone;
		// received.get(1) is the DELETED one.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), broadcasts());
		assertEquals(url, received.get(1).getStringExtra(P + "extra.FROM_URI"));
		assertFalse(new File(path).exists());
		// Deleting also unpins the entry, though getItem still returns one.
		assertFalse(service.isCached(url) || service.getItem(url).pinned);
	}

	@Test
	public void aFailedDownloadBroadcastsItsErrorForItsUri() throws Exception {
		String missing = server + "audio/missing.wav";
		String page = server + "index.html";
		// Both requests end in ERROR, each carrying its own URI and a non-empty message, in
		// request order.
		service.startDownload(missing, false, false, null);
		service.startDownload(page, false, false, null);
		runStartedServices();
		List<String> uris = new ArrayList<String>();
		for (Intent i : received) {
			if (i.getAction().endsWith(".ERROR")) {
				uris.add(i.getStringExtra(P + "extra.FROM_URI"));
				assertTrue(i.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
			}
		}
		assertEquals(Arrays.asList(missing, page), uris);
		assertEquals(CacheState.ERROR, service.getStatus(page));
		assertFalse(service.isCached(missing) || service.isCached(page));
	}

	@Test
	public void theMapIsSavedLoadedBackAndAScreensOldMapMergedIn() throws Exception {
		String first = server + "audio/first.wav";
		String second = server + "audio/second.wav";
		service.setProgressAndStatus(first, 1234, CacheState.STOPPED);
		service.setCurrentFile(LEGACY_FILE); // saves audio_cache.dat
		// Changed after audio_cache.dat was saved, so the SAVE_CACHE request below writes it only
		// to the current file, LEGACY_FILE.
		service.setStatus(second, CacheState.PAUSED);
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
		runStartedServices();
		assertTrue(broadcasts().contains("SAVED"));
		// Destroying may start more work, which is run before a new service is built on the files
		// as saved.
		controller.destroy();
		runStartedServices();

		startService();
		// The new service read audio_cache.dat: first is back with progress 1234, second is
		// absent.
		assertEquals(CacheState.STOPPED, service.getStatus(first));
		assertEquals(1234, service.getProgress(first));
		assertFalse(service.hasEntry(second));
		// Merging brings second in, keeps first unchanged and deletes the legacy file; a repeat
		// merge then starts nothing.
		service.mergeAndDelete(LEGACY_FILE);
		runStartedServices();
		assertEquals(CacheState.PAUSED, service.getStatus(second));
		assertEquals(1234, service.getProgress(first));
		assertFalse(app.getFileStreamPath(LEGACY_FILE).exists());
		service.mergeAndDelete(LEGACY_FILE); // merged once only
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
		String url = server + "audio/tone.wav";
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
		Intent save = shadowOf(app).getNextStartedService();
		// The saver's request is taken off the queue and handled directly, so its SAVED broadcast
		// stays pending on the main looper.
		Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(save);
		service.setStatus(url, CacheState.PAUSED); // before the saver's SAVED arrives
		// Delivering SAVED now must not mark the change to url as already written.
		shadowOf(Looper.getMainLooper()).idle();
		AudioCacheService.requestSave(app, service);
		runStartedServices();
		AudioCacheMap saved = new AudioCacheMap(1024, null);
		saved.load(app, CACHE_FILE, new CancelFlag());
		assertEquals(CacheState.PAUSED, saved.getStatus(url));
	}

	/** The loader, held as it opens the cache file until the test lets it go on. */
	public static class HeldLoader extends AudioCacheLoader {
		/**
		 * Counted down when the loader asks for the file, telling the test the load is under way.
		 */
		static final CountDownLatch opening = new CountDownLatch(1);
		/**
		 * Counted down by the test to let the loader go on; await gives up after 10 seconds so the
		 * worker cannot hang forever.
		 */
		static final CountDownLatch release = new CountDownLatch(1);

		@Override
		public File getFileStreamPath(String name) {
			// Both latches are static and one-shot: once counted down they never block again, so
			// only the first HeldLoader in a run is held.
			opening.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return super.getFileStreamPath(name);
		}
	}

	@Test
	public void aCancelEndsALoadThatIsRunning() throws Exception {
		// An empty map is written so the cache file exists for the loader to open.
		new AudioCacheMap(1024, null).save(app, CACHE_FILE);
		controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE")).startCommand(0, 2);
		final Intent load = shadowOf(app).getNextStartedService();
		final AudioCacheLoader loader = Robolectric.buildIntentService(HeldLoader.class).create().get();
		// onHandleIntent runs on its own thread, as in an IntentService, so the main thread can
		// cancel while the load is held.
		Thread worker = new Thread(() -> loader.onHandleIntent(load));
		worker.start();
		assertTrue(HeldLoader.opening.await(10, TimeUnit.SECONDS));
		loader.onStartCommand(new Intent(AudioCacheLoader.ACTION_CANCEL), 0, 2);
		assertTrue(shadowOf(loader).isStoppedBySelf());
		loader.onDestroy(); // as the system answers stopSelf
		// Released only after onDestroy, so the load resumes on a loader already cancelled and
		// destroyed.
		HeldLoader.release.countDown();
		worker.join(30000);
		shadowOf(Looper.getMainLooper()).idle();
		// The load, resumed after the cancel, sends neither LOADED nor ERROR.
		assertEquals(Arrays.asList("CANCELLED"), broadcasts());
	}

	@Test
	public void aLoadRequestWithoutExtrasIsAnsweredWithAnError() throws Exception {
		// The loader's errors use their own action, outside the setUp filter, so the same receiver
		// is registered again for it.
		IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		app.startService(new Intent(app, AudioCacheLoader.class));
		runStartedServices();
		assertEquals(Arrays.asList("ERROR"), broadcasts());
	}
}
