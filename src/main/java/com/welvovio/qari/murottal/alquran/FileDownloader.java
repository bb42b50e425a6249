/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's extras. onStartCommand runs on the main thread
 * and acts on cancel intents at once: it sets the volatile cancelled flags on the service and on
 * the live ProgressListener, and records the URI with its timestamp in queuedCancels.
 * onHandleIntent reads the request, checks queuedCancels, then calls downloadFile, which picks the
 * target file, holds a Wi-Fi lock and passes a new ProgressListener to Downloader.download. The
 * listener sizes progress steps, broadcasts progress and returns the cancel flag to the transfer,
 * and onDestroy sets the same flags.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

	/**
	 * Request extras read by onHandleIntent; EXTRA_FROM_URI and EXTRA_TIMESTAMP also pick which
	 * download a cancel intent targets.
	 */
	public static final String EXTRA_FROM_URI = "com.welvovio.qari.murottal.alquran.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.welvovio.qari.murottal.alquran.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.welvovio.qari.murottal.alquran.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welvovio.qari.murottal.alquran.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.welvovio.qari.murottal.alquran.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.welvovio.qari.murottal.alquran.extra.TIMESTAMP";

	/**
	 * Extras added to outgoing broadcasts: byte counts for PROGRESS, the message for ERROR.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.welvovio.qari.murottal.alquran.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.welvovio.qari.murottal.alquran.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE";

	/**
	 * A cancel intent without an EXTRA_FROM_URI extra stops whatever download is running.
	 */
	public static final String ACTION_CANCEL = "com.welvovio.qari.murottal.alquran.FileDownloader.action.CANCEL";

	/**
	 * Actions of the local broadcasts; each copies the request intent's extras and adds
	 * EXTRA_FROM_URI.
	 */
	public static final String BROADCAST_ERROR = "com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.CANCELLED";

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Describe the request now being handled and are read from onStartCommand on the main thread;
	 * a timestamp of 0 means none was given and turns off the age checks.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Replaced for each download so cancel requests reach the transfer in progress.
	 */
	volatile ProgressListener progressListener;
	LocalBroadcastManager broadcastManager;
	/**
	 * Recomputed by onHandleIntent for every request, so a stale cancel does not carry over.
	 */
	private volatile boolean cancelled;
	/**
	 * Cancel requests for downloads still waiting in the queue: URI to the request's timestamp.
	 */
	private final Map<String, Long> queuedCancels = new ConcurrentHashMap<String, Long>();

	/**
	 * Its cancelled flag is what halts a running transfer, because onProgress hands it back to the
	 * downloader.
	 */
	final class ProgressListener implements Downloader.DownloadCallback {

		volatile boolean cancelled;
		private Intent intent;
		private long totalBytes;
		private String fromUri;

		ProgressListener(String fromUri, Intent resultIntent) {
			this.fromUri = fromUri;
			this.intent = resultIntent;
		}

		@Override
		public final int getChunkSize() {
			// Progress steps are 5% of the total but never under 2 MiB: 100,000,000 bytes gives
			// 5,000,000, a 10,000,000-byte file gives 2,097,152, and before setTotalBytes
			// totalBytes is 0 so the floor applies.
			return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long bytes) { // return value specifies if download should be cancelled (true=cancel)
			// Once cancelled, progress broadcasts stop and every later call returns true.
			if(!cancelled) {
				broadcastProgress(fromUri, bytes, totalBytes, intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long bytes) {
			totalBytes = bytes;
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the service and the live listener so the next onProgress call on the worker thread
		// returns true.
		cancelled = true;
		if(progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents are queued like downloads, but onStartCommand has already acted on them.
		if(ACTION_CANCEL.equals(intent.getAction())) return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if(fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		// A cancel that came while this download waited, and is not older than it, stops it here.
		Long cancelTime = queuedCancels.remove(fromUri);
		// Example: a cancel stamped 500 stops a request stamped 400 (500 >= 400) but not one
		// stamped 600. The remove also clears the entry so it cannot hit a later request for the
		// same URI.
		cancelled = cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp);

		File outFile = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// The flag is checked after the download too, so a cancel arriving mid-transfer yields
		// CANCELLED instead of DOWNLOADED, even when outFile is null.
		if(cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if(outFile != null) {
			broadcastDownloaded(fromUri, outFile.getAbsolutePath(), intent);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null && action.equals(ACTION_CANCEL)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long newTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// a cancel request older than the current download is ignored, unless it has no uri
				boolean notOlder = newTimestamp == 0 || timestamp == 0 || newTimestamp >= timestamp;
				// An empty uri never matches, while a null uri cancels the running download
				// whatever its age.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && notOlder)) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
				}
				// It also stops a request for the uri still waiting in the queue.
				if (uri != null && uri.length() > 0) {
					// Keyed by uri, so a newer cancel for the same uri replaces the older
					// timestamp.
					queuedCancels.put(uri, newTimestamp);
				}
			}
		}
		// Every intent, cancel requests included, is still passed on and queued for
		// onHandleIntent, which skips cancel requests.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the target file once written, or at once if it exists and overwrite is false, or
	 * null after broadcasting an IOException; an unguessable name throws IllegalArgumentException
	 * out of onHandleIntent.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent resultIntent) {
		if(fromUri == null || toPath == null) return null;

		File outFile = new File(toPath);
		if(outFile.isDirectory()) {
			// A directory target gets a file name that URLUtil guesses from the URI.
			String name = URLUtil.guessFileName(fromUri, null, null);
			if(name == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			outFile = new File(outFile, name);
		}

		// An existing file is reported as downloaded without any network access.
		if(!overwrite && outFile.exists()) return outFile;

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally fully drops it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException uoe) {
					uoe.printStackTrace();
				}
			}

			broadcastDownloading(fromUri, outFile.getAbsolutePath(), resultIntent);

			// Copies the request intent so progress broadcasts carry its extras; assigned to the
			// field before the transfer starts so cancels can reach it.
			progressListener = new ProgressListener(fromUri, new Intent(resultIntent));
			Downloader.download(fromUri, outFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return outFile;
		} catch(IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), resultIntent);
		} finally {
			// Runs on success and on error alike, so the lock never outlives the transfer.
			if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		}
		return null;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent resultIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras go in first, so the keys added next override any of the same name.
		if(resultIntent != null) intent.putExtras(resultIntent.getExtras());
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent resultIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(resultIntent != null) intent.putExtras(resultIntent.getExtras());
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent resultIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(resultIntent != null) intent.putExtras(resultIntent.getExtras());
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent resultIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the extras straight from the intent rather than from its Bundle.
		if(resultIntent != null) intent.putExtras(resultIntent);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent resultIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(resultIntent != null) intent.putExtras(resultIntent.getExtras());
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
}
