/*
 * Runs as an Android service that owns the audio download cache: one current AudioCacheMap tied to
 * a named cache file (currentFile), plus a process-wide static registry of maps keyed by file
 * name. Callers use the public methods, or start the service with an ACTION_ intent, to switch
 * files, start, cancel or delete downloads and query item state. The work itself is handed by
 * intent to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Those
 * services reply with local broadcasts, which the four inner receivers registered in onCreate turn
 * into status changes on the current map and into this class's own BROADCAST_ actions. Each status
 * change stamps lastChangeTime, and saves start when the last counted download ends, when the
 * current file is switched, or on destroy. While downloads run, the service stays in the
 * foreground with a single progress notification.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.welvovio.qari.murottal.alquran.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio download cache: it starts downloads, tracks the status of each
 * cached item and loads / saves cache maps through the loader, saver and updater services.
 */
public class AudioCacheService extends Service implements CacheController {

	/**
	 * Actions this service broadcasts through broadcastManager, each sent with CATEGORY_DEFAULT,
	 * so local receivers must add that category to their filters.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_CANCELLED  = "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED    = "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_SAVED      = "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED     = "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ERROR      = "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Extra keys used both on the broadcasts above and on the intents this service sends to its
	 * helper services.
	 */
	public static final String PARAM_FILENAME = "com.welvovio.qari.murottal.alquran.extra.FILENAME";
	public static final String PARAM_FILE     = "com.welvovio.qari.murottal.alquran.extra.FILE";
	public static final String PARAM_ERROR_MESSAGE = "com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE";
	public static final String PARAM_MERGE_AND_DELETE = "com.welvovio.qari.murottal.alquran.extra.MERGE_AND_DELETE";
	public static final String PARAM_ONLY_IF_CHANGED = "com.welvovio.qari.murottal.alquran.extra.ONLY_IF_CHANGED";

	/**
	 * Actions accepted by onStartCommand; they are private, so outside code reaches them only
	 * through helpers such as requestSave.
	 */
	private static final String ACTION_START      = "com.welvovio.qari.murottal.alquran.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.welvovio.qari.murottal.alquran.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.welvovio.qari.murottal.alquran.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM   = "com.welvovio.qari.murottal.alquran.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD   = "com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE     = "com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE";

	/**
	 * Download request extras, also echoed back by the downloader and updater broadcasts handled
	 * below.
	 */
	public static final String PARAM_FROM_URI = "com.welvovio.qari.murottal.alquran.extra.FROM_URI";
	public static final String PARAM_TO_PATH  = "com.welvovio.qari.murottal.alquran.extra.TO_PATH";
	public static final String PARAM_AUTOPLAY = "com.welvovio.qari.murottal.alquran.extra.AUTOPLAY";
	public static final String PARAM_OVERWRITE = "com.welvovio.qari.murottal.alquran.extra.OVERWRITE";
	public static final String PARAM_AUTOPLAY_INTENT = "com.welvovio.qari.murottal.alquran.extra.AUTOPLAY_INTENT";
	public static final String PARAM_STATUS = "com.welvovio.qari.murottal.alquran.extra.STATUS";

	/**
	 * Tags each downloader request with the cache file that was current when it was made, so
	 * replies can be matched against currentFile.
	 */
	private static final String AUDIO_CACHE_FILENAME = "com.welvovio.qari.murottal.alquran.extra.AUDIO_CACHE_FILENAME";
	/**
	 * Private preferences file that holds the not-found markers; each marker key is PREF_NOTFOUND
	 * followed by the cache file name.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	private static final String PREF_NOTFOUND = "notfound_";

	/**
	 * Channel id for the download notification; the channel itself is created in onCreate on
	 * Android 8.0 and later.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	private static final String PARAM_ACCEPT_HEADER = "com.welvovio.qari.murottal.alquran.extra.ACCEPT_HEADER";
	private static final String PARAM_TIMESTAMP = "com.welvovio.qari.murottal.alquran.extra.TIMESTAMP";
	private static final String PARAM_UNACCEPTABLE_MIME_TYPES = "com.welvovio.qari.murottal.alquran.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String PARAM_PROGRESS_BYTES = "com.welvovio.qari.murottal.alquran.extra.PROGRESS_BYTES";
	private static final String PARAM_TOTAL_BYTES = "com.welvovio.qari.murottal.alquran.extra.TOTAL_BYTES";
	private static final String PARAM_KEY = "com.welvovio.qari.murottal.alquran.extra.KEY";
	private static final String PARAM_PATH = "com.welvovio.qari.murottal.alquran.extra.PATH";

	/**
	 * Action and broadcast names of the downloader service; FileDownloaderReceiver filters on the
	 * five broadcasts.
	 */
	private static final String DOWNLOADER_ACTION_CANCEL = "com.welvovio.qari.murottal.alquran.FileDownloader.action.CANCEL";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.ERROR";

	/**
	 * Updater service names; it records a finished download in a cache file that is not the
	 * current one.
	 */
	private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.welvovio.qari.murottal.alquran.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String UPDATER_BROADCAST_SAVED = "com.welvovio.qari.murottal.alquran.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = "com.welvovio.qari.murottal.alquran.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = "com.welvovio.qari.murottal.alquran.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Saver service replies, matched against savingFile.
	 */
	private static final String SAVER_BROADCAST_SAVED = "com.welvovio.qari.murottal.alquran.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.welvovio.qari.murottal.alquran.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.welvovio.qari.murottal.alquran.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Loader service replies, matched against loadingFile or the merge-and-delete flag.
	 */
	private static final String LOADER_BROADCAST_LOADED = "com.welvovio.qari.murottal.alquran.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.welvovio.qari.murottal.alquran.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED = "com.welvovio.qari.murottal.alquran.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.welvovio.qari.murottal.alquran.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Static registry of cache maps keyed by cache file name, shared by every instance in the
	 * process and kept after onDestroy; it is created lazily by registerCache, so it stays null
	 * until the first registration.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Size argument given to every AudioCacheMap this class constructs.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Number of foreground-notification requests not yet matched by a finished, cancelled or
	 * failed download; it is clamped at 0, and reaching 0 triggers a save and removes the
	 * notification.
	 */
	private int activeDownloads;
	/**
	 * lastChangeTime is stamped on every status change and after a load; lastSaveTime only when
	 * the saver reports SAVED, with the lastChangeTime its save started from. Both start at 0, so
	 * the cache counts as unchanged until the first change.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the cache file whose map is currentCache; "" means none has been chosen yet, which
	 * setCurrentFile treats as the first selection.
	 */
	private String currentFile = "";
	/**
	 * File to load once the save in flight finishes; loadFile and the receivers reset it to ""
	 * once that load has started.
	 */
	private String queuedFile = "";
	/**
	 * Name of the file with a load in flight; it blocks a second load of the same file and filters
	 * CANCELLED, FILE_NOT_FOUND and ERROR replies.
	 */
	private String loadingFile;
	/**
	 * Name of the file with a save in flight; it blocks a second save of the same file, and only
	 * replies for this name are acted on.
	 */
	private String savingFile;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Assigned in onCreate, so every broadcast helper and the status listener need onCreate to
	 * have run first.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * When non-null, it receives each status change after the local STATUS_CHANGE broadcast is
	 * sent.
	 */
	private CacheStatusListener statusListener;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so the progress updates in FileDownloaderReceiver change the same
	 * builder the foreground notification came from.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * URIs handed to the downloader and not yet finished; it is null rather than empty when
	 * nothing is pending, which isPending and the receivers check for.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Given to every map this service creates or adopts, it turns each deletion result into a
	 * DELETED broadcast or an ERROR broadcast with a message.
	 */
	private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
		@Override
		public void onComplete(String cacheKey, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(cacheKey, path);
			} else {
				broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in declaration order, so deleteCallback must stay declared above this
	 * line or null would be passed; this first map gets its status listener only in onCreate.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	/**
	 * Called by startDownload for every download it hands to FileDownloader. Reusing the same id
	 * replaces the shown notification instead of adding one.
	 */
	private void startForegroundNotification(Notification notification) {
		// Counted before startForeground, and each count is paired with one decrement in the
		// receivers when the download ends.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * With a live instance, it saves directly and only if changed; otherwise it starts the service
	 * with ACTION_SAVE_CACHE and no filename, so onStartCommand falls back to currentFile and
	 * checks PARAM_ONLY_IF_CHANGED.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
			return;
		}
		Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
		intent.putExtra(PARAM_ONLY_IF_CHANGED, true);
		context.startService(intent);
	}

	/**
	 * An empty or null name is ignored, and a null map removes the entry; ConcurrentHashMap
	 * accepts no null keys or values, which these checks keep from reaching it.
	 */
	public static void registerCache(String cacheFile, AudioCacheMap cacheMap) {
		if (cacheFile == null || cacheFile.length() <= 0) {
			return;
		}
		if (caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (caches != null) {
			if (cacheMap != null) {
				caches.put(cacheFile, cacheMap);
			} else {
				caches.remove(cacheFile);
			}
		}
	}

	/**
	 * Persists a marker so mergeAndDelete never asks the loader for this file again; apply()
	 * writes to disk in the background and updates the in-memory preferences at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			// For a file named "old.cache", the key written is "notfound_old.cache".
			editor.putBoolean(PREF_NOTFOUND + filename, true);
			editor.apply();
		}
	}

	/**
	 * The intent carries only the filename, so the map is registered under that name before the
	 * saver starts, and the lastChangeTime the save covers, which SAVED brings back. A save of the
	 * file already being saved is dropped, not queued.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0 || cacheMap == null) {
			return;
		}
		// A second save of the same file while one runs is dropped, and the first save's SAVED
		// reply clears savingFile.
		if (filename.equals(savingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cacheMap);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_TIMESTAMP, lastChangeTime);
		// Set just before the saver starts, so the saver receiver accepts this file's reply.
		savingFile = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Makes the map registered under filename the current one. With no registered map, it starts
	 * from an empty map, registers it and asks the loader for the file; the LOADED reply then
	 * calls back here for currentFile. With a registered map, it attaches this service's callback
	 * and listener and, if mergeCurrent is set, merges the present entries into it.
	 */
	private void switchCache(String filename, boolean mergeCurrent) {
		AudioCacheMap cacheMap = getCache(filename);
		if (cacheMap == null) {
			// The fresh map is registered before loadFile runs, so getCache finds it while the
			// load is in flight.
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			currentCache.statusListener = cacheStatusListener;
			registerCache(filename, currentCache);
			loadFile(filename);
		} else {
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusListener = cacheStatusListener;
			// Merging is skipped when the registry already holds the current map, so a map is
			// never merged into itself.
			if (mergeCurrent && currentCache != null && cacheMap != currentCache) {
				cacheMap.mergeFrom(currentCache);
			}
			currentCache = cacheMap;
		}
		// Set in both branches, so replies tagged with the new file name count as current from
		// here on.
		currentFile = filename;
	}

	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return false;
		}
		return prefs.getBoolean(PREF_NOTFOUND + filename, false);
	}

	/**
	 * Returns null for an empty name and before any registration, as well as for unknown names.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (caches != null) {
				return caches.get(filename);
			}
		}
		return null;
	}

	/**
	 * Starts saving the current cache only if it has changed since the last save.
	 */
	private void saveIfChanged() {
		if (!hasChangedSinceSave()) {
			return;
		}
		startSaver(currentFile, currentCache);
	}

	/**
	 * The test is strict: a change stamped at 5000 and a save started with 5000 leave lastSaveTime
	 * at 5000, which counts as unchanged; a later change stamped at 6000 makes it changed again.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Ongoing, alerts only once, and shows no time; the title is fixed here, while the
			// text and progress are set for each use.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The map saved is always currentCache, whatever name is given; startSaver also registers
	 * currentCache under that name.
	 */
	private void saveFile(String filename) {
		startSaver(filename, currentCache);
	}

	private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String cacheKey, CacheState state) {
			// The stamp is taken first, so any status change, even one that is never broadcast
			// elsewhere, marks the cache for the next saveIfChanged.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state is sent as its enum name string, not as a serialized enum.
			intent.putExtra(PARAM_STATUS, state.name());
			intent.putExtra(PARAM_FILE, cacheKey);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(cacheKey, state);
			}
		}
	};

	/**
	 * An empty name is ignored, and the same name is a no-op. With no current file yet, it
	 * switches with merge, so entries gathered before any file was chosen move into the new file's
	 * map. With another file current, that file is saved and then replaced without merge. If
	 * currentCache is null (after onDestroy), it switches without merge.
	 */
	public final void setCurrentFile(String fileName) {
		if(fileName.length()>0){
			if(currentCache!=null){
				if (fileName.equals(currentFile)) {
					return;
				}
				if (currentFile != null && currentFile.length() > 0 ) {
					// The outgoing file is registered and saved without checking
					// hasChangedSinceSave, then the code falls through to switchCache without
					// merging.
					saveCurrent();
				}else{
					switchCache(fileName,true);
					return;
				}

			}
			switchCache(fileName,false);
		}
	}

	/**
	 * Returns -1 when there is no current map.
	 */
	@Override
	public final int getProgress(String cacheKey) {
		if (currentCache != null) {
			return currentCache.getProgress(cacheKey);
		}
		return -1;
	}

	public final void setProgress(String cacheKey, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(cacheKey, progress);
		}
	}

	public final void setProgressAndStatus(String cacheKey, int progress, CacheState status) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(cacheKey, progress, status);
		}
	}

	public final void setStatus(String cacheKey, CacheState status) {
		if (currentCache != null) {
			currentCache.setStatus(cacheKey, status);
		}
	}

	/**
	 * Uses the cached copy if one exists and passes no autoplay intent.
	 */
	public final boolean download(String fromUri, boolean autoplay) {
		return startDownload(fromUri, false, autoplay, null);
	}

	/**
	 * Returns true when the URI is already pending, when a cached file already exists (after an
	 * ALREADY_IN_CACHE broadcast), or when a new download was handed to FileDownloader. Returns
	 * false for a null or empty URI, a null map, or when ConnectionPolicy.isAllowed() is false.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent) {
		boolean started = false;
		// Checked first, so a repeated request neither starts a second download nor adds a second
		// count to activeDownloads.
		if (isPending(fromUri)) {
			return true;
		}
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry whose file no longer exists on disk falls through to a fresh
			// download.
			if (!overwrite && currentCache.isCached(fromUri)) {
				String toPath = currentCache.getFilePath(fromUri);
				File f = new File(toPath);
				if (f.exists()) {
					currentCache.setStatus(fromUri, CacheState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
			if (ConnectionPolicy.isAllowed()) {
				started = true;
				// The foreground notification and its count come before the download starts, so
				// activeDownloads is already raised when the downloader's replies arrive.
				Notification notification = getNotificationBuilder().setContentText("")
						.build();
				startForegroundNotification(notification);
				// Setting QUEUED goes through the status listener, which stamps lastChangeTime and
				// broadcasts STATUS_CHANGE.
				currentCache.setStatus(fromUri, CacheState.QUEUED);
				(new File(currentCache.getCacheDir())).mkdirs();
				// The path is stored in the map first, so the PARAM_TO_PATH extra below reads back
				// the same value.
				String toPath = currentCache.getDownloadPath(fromUri);
				currentCache.setFilePath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra(PARAM_FROM_URI, fromUri);
				intent.putExtra(PARAM_TO_PATH, currentCache.getFilePath(fromUri));
				intent.putExtra(PARAM_ACCEPT_HEADER, "audio/*");
				intent.putExtra(PARAM_AUTOPLAY, autoplay);
				// Tagged with the file that is current now; if the file is switched before the
				// download ends, the DOWNLOADED reply goes to the updater instead.
				intent.putExtra(AUDIO_CACHE_FILENAME, currentFile);
				long timestamp = System.currentTimeMillis();
				intent.putExtra(PARAM_TIMESTAMP, timestamp);
				if (autoplayIntent != null) {
					intent.putExtra(PARAM_AUTOPLAY_INTENT, autoplayIntent);
				}
				// The downloader is always told to overwrite; the overwrite argument only decides
				// whether the cached-file check above runs.
				intent.putExtra(PARAM_OVERWRITE, true);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(PARAM_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				startService(intent);
				// The URI is added only after the service start call, and only on this path; the
				// early returns above add nothing.
				addPendingDownload(fromUri);
			}
		}
		return started;
	}

	@Override
	public final CacheState getStatus(String cacheKey) {
		if (currentCache != null) {
			return currentCache.getStatus(cacheKey);
		}
		return CacheState.NONE;
	}

	public final String getAudioCacheDir() {
		if (currentCache != null) {
			return currentCache.getCacheDir();
		}
		// Returns "" when there is no current map.
		return "";
	}

	public final void setPinned(String cacheKey, boolean pinned) {
		if (currentCache != null) {
			currentCache.setPinned(cacheKey, pinned);
		}
	}

	/**
	 * Skips an empty name, a file already marked not found, and the current file. Otherwise it
	 * asks the loader to load the file with PARAM_MERGE_AND_DELETE; AudioCacheLoaderReceiver then
	 * merges it into the current cache and deletes it. loadingFile is not set, so this runs beside
	 * any normal load.
	 */
	public final void mergeAndDelete(String filename) {
		if(filename.length()<=0){
			return;
		}
		if(isMarkedNotFound(this, filename)){
			return; //remember absent files
		}
		if(filename.equals(currentFile)){
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MERGE_AND_DELETE, true);
		this.startService(intent);
	}

	public final void cancelDownload(String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			CacheState status = currentCache.getStatus(fromUri);
			// Only queued or running downloads are cancelled; the state change and counter update
			// come later with the downloader's CANCELLED broadcast.
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(PARAM_FROM_URI, fromUri);
				long timestamp = System.currentTimeMillis();
				intent.putExtra(PARAM_TIMESTAMP, timestamp);
				intent.putExtra(AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once the key is cached and the policy allows it, before the asynchronous delete
	 * finishes and even when the stored path is empty. The outcome arrives as a DELETED or ERROR
	 * broadcast. A successful delete leaves the item unpinned with status READY.
	 */
	public final boolean deleteCache(final String cacheKey) {
		if (currentCache != null && cacheKey != null && cacheKey.length()>0) {
			if (ConnectionPolicy.isAllowed()) {
				if(currentCache.isCached(cacheKey)) {
					final String filePath = currentCache.getFilePath(cacheKey);
					if (filePath != null && filePath.length() > 0) {
						File f = new File(filePath);
						// The listener reads currentCache when the task finishes, not when it
						// started, so a file switch in between affects which map is updated.
						if (f.exists()) {
							(new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
								@Override
								public void onComplete(boolean deleted) {
									if (deleted) {
										currentCache.setPinned(cacheKey, false);
										currentCache.setStatus(cacheKey, CacheState.READY);
										broadcastDeleted(cacheKey, filePath);
									} else {
										broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							})).execute(filePath);
						} else {
							// A file that is already gone is unpinned and reset directly, with no
							// DELETED broadcast.
							currentCache.setPinned(cacheKey, false);
							currentCache.setStatus(cacheKey, CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	public final CacheItem getItem(String cacheKey) {
		if(currentCache!=null){
			return currentCache.getItem(cacheKey);
		}
		// Returns CacheItem.empty() when there is no current map.
		return CacheItem.empty();
	}

	public final boolean hasEntry(String cacheKey) {
		if (currentCache != null) {
			return currentCache.hasEntry(cacheKey);
		}
		return false;
	}

	public final boolean isCached(String cacheKey) {
		if (currentCache != null) {
			return currentCache.isCached(cacheKey);
		}
		return false;
	}

	public final String getFilePath(String cacheKey) {
		if (currentCache != null) {
			return currentCache.getFilePath(cacheKey);
		}
		return "";
	}

	public final String getCacheKey(String filePath) {
		if (currentCache != null) {
			return currentCache.getCacheKey(filePath);
		}
		return "";
	}

	final void loadFile(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		// A load of the file already loading is dropped; loadingFile is cleared by the loader
		// receiver's replies.
		if (filename.equals(loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(PARAM_FILENAME, filename);
		loadingFile = filename;
		startService(intent);
		// Starting the queued file here means the saver receiver's later check finds nothing to
		// start.
		if (filename.equals(queuedFile)) {
			queuedFile = "";
		}
	}

	/**
	 * Registers the map before saving, so getCache can return it for this name after the switch.
	 */
	private void saveCurrent() {
		registerCache(currentFile, currentCache);
		saveFile(currentFile);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FROM_URI, fromUri);
		intent.putExtra(PARAM_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FROM_URI, fromUri);
		intent.putExtra(PARAM_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FROM_URI, fromUri);
		intent.putExtra(PARAM_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error: the filename extra is "" and there is no message or URI.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the cache key under PARAM_FROM_URI, matching the downloader-error broadcast built in
	 * FileDownloaderReceiver.
	 */
	final void broadcastErrorMessage(String cacheKey, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_ERROR_MESSAGE,message);
		intent.putExtra(PARAM_FROM_URI, cacheKey);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Created on first use, because the receivers set the field back to null when it empties.
	 */
	private void addPendingDownload(String fromUri) {
		if(pendingDownloads==null){
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Safe to call while the set is null; a null URI is never pending.
	 */
	final boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/* start of local receiver implementations */

	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Receives the downloader's replies. A reply counts as current when its cache-file tag
		 * equals currentFile; otherwise it is still applied when the current map has an entry for
		 * the URI. DOWNLOADED, CANCELLED and ERROR each lower activeDownloads only for counted
		 * downloads, and the last one saves and leaves the foreground.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean current = false;
			boolean countedDownload = false;
			// Compared with currentFile when the reply arrives, not when the download was
			// requested.
			String audioCacheFilename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
			if (audioCacheFilename != null && audioCacheFilename.equals(currentFile)) {
				current = true;
			}

			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				String fromUri = intent.getStringExtra(PARAM_FROM_URI);
				if(fromUri != null && fromUri.length() > 0){
					if(current || currentCache.hasEntry(fromUri)) {
						String toPath = intent.getStringExtra(PARAM_TO_PATH);
						currentCache.setStatus(fromUri, CacheState.DOWNLOADING);
						// Adding again has no effect if the URI is already in the set, and it puts
						// back a URI not started through startDownload.
						addPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(BROADCAST_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(PARAM_FROM_URI, fromUri);
						downloadingIntent.putExtra(PARAM_TO_PATH, toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				String fromUri = intent.getStringExtra(PARAM_FROM_URI);
				if(fromUri != null && fromUri.length() > 0){
					if(current || currentCache.hasEntry(fromUri)) {
						String toPath = intent.getStringExtra(PARAM_TO_PATH);
						// A finished download is pinned before its status is set, so the status
						// listener sees it already pinned.
						currentCache.setPinned(fromUri, true);
						currentCache.setStatus(fromUri, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra(PARAM_AUTOPLAY, false)) {
							PendingIntent autoplay = intent.getParcelableExtra(PARAM_AUTOPLAY_INTENT);
							if(autoplay!=null){
								try {
									// A cancelled PendingIntent is ignored, and nothing is played.
									autoplay.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Only downloads this instance counted lower activeDownloads; a URI from
						// another file that merely has an entry here is counted only if it is
						// still pending.
						if (current || isPending(fromUri)) {
							countedDownload = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (countedDownload) {
							--activeDownloads;
							// Clamped at 0 so an extra reply cannot push the count negative. The
							// save runs before the foreground notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This runs even when the block above also handled the URI. A download tagged
					// for another cache file is passed to the updater, with every original extra
					// plus the file, key and path, so that file records it too.
					if(!current){ //File belongs to another cache file
						String toPath = intent.getStringExtra(PARAM_TO_PATH);
						if(audioCacheFilename!=null && audioCacheFilename.length()>0 && fromUri!=null && fromUri.length()>0 && toPath!=null && toPath.length()>0) {
							Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent!=null){
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(AUDIO_CACHE_FILENAME, audioCacheFilename);
							updaterIntent.putExtra(PARAM_KEY, fromUri);
							updaterIntent.putExtra(PARAM_PATH, toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			// Progress is shown only for current or known URIs. The byte counts are cast to int
			// for the progress bar, and missing extras default to 0.
			if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				String fromUri = intent.getStringExtra(PARAM_FROM_URI);
				if(fromUri != null && fromUri.length() > 0){
					if (current || currentCache.hasEntry(fromUri)) {
						long progressBytes = intent.getLongExtra(PARAM_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(PARAM_TOTAL_BYTES, 0);
						String toPath = intent.getStringExtra(PARAM_TO_PATH);

						// Extract the file name from the path
						String filename = "";
						if (toPath != null) {
							String name = toPath;
							// For "/a/b/001.mp3" this yields "001.mp3"; a backslash is tried only
							// when there is no '/', and a path with neither separator is used
							// whole.
							int sep = name.lastIndexOf('/');
							if (sep < 0) sep = name.lastIndexOf('\\');
							if (sep >= 0) name = name.substring(sep + 1);
							filename = name;
						}

						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) totalBytes, (int) progressBytes, false).build();
						// Reusing the foreground notification's id replaces it instead of adding a
						// second notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				String fromUri = intent.getStringExtra(PARAM_FROM_URI);
				if(fromUri != null && fromUri.length() > 0){
					if (current || currentCache.hasEntry(fromUri)) {
						// Unlike DOWNLOADED, the URI is removed from the pending set here only
						// when the download was counted.
						currentCache.setStatus(fromUri, CacheState.CANCELLED);
						if (current || isPending(fromUri)) {
							countedDownload = true;
						}
						if (countedDownload) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {

				String fromUri = intent.getStringExtra(PARAM_FROM_URI);
				if(fromUri != null && fromUri.length() > 0){
					if (current || currentCache.hasEntry(fromUri)) {
						// The ERROR status is set before any broadcast. A non-empty downloader
						// message is passed on with the URI; otherwise the generic error is sent.
						currentCache.setStatus(fromUri, CacheState.ERROR);
						String errorMessage = intent.getStringExtra(PARAM_ERROR_MESSAGE);
						if(errorMessage!=null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(PARAM_ERROR_MESSAGE, errorMessage);
							errorIntent.putExtra(PARAM_FROM_URI, fromUri);
							broadcastManager.sendBroadcast(errorIntent);
						}else{
							broadcastError();
						}
						if (current || isPending(fromUri)) {
							countedDownload = true;
						}
						if (countedDownload) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}

	}


	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		/**
		 * Receives replies from the updater for downloads tagged with a non-current file. A SAVED
		 * reply always broadcasts DOWNLOADED and fires any autoplay intent. CANCELLED and ERROR
		 * send nothing and only settle the counters of a still-pending key.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UPDATER_BROADCAST_SAVED.equals(action)) {
				String key = intent.getStringExtra(PARAM_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(PARAM_PATH);
					boolean autoplay = intent.getBooleanExtra(PARAM_AUTOPLAY,false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(PARAM_AUTOPLAY_INTENT);
						if(autoplayIntent!=null){
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// A key still pending here is one the downloader receiver skipped, because the
					// reply was not current and the current map had no entry for it, so the
					// pending removal and decrement happen here instead.
					if (isPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Already settled by the downloader receiver, so only the broadcast is
						// sent.
						broadcastDownloaded(key, path);
					}
				}
			} else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				// Only the pending set and counter are touched, with no broadcast or status
				// change.
				String key = intent.getStringExtra(PARAM_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if (UPDATER_BROADCAST_ERROR.equals(action)) {
				// Same settling as CANCELLED; the error itself is not broadcast from here.
				String key = intent.getStringExtra(PARAM_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * Handles the saver's replies only for the file in savingFile. All three outcomes clear
		 * savingFile and then start the queued load, if any.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action)) {
				String filename = intent.getStringExtra(PARAM_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					// Changes stamped after the save started, which it may have missed, still
					// count as unsaved.
					lastSaveTime = intent.getLongExtra(PARAM_TIMESTAMP, 0);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(PARAM_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					// Cleared after the SAVED broadcast, so a listener that calls back in for the
					// same file during that broadcast is still treated as saving.
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						// Loading the queued file after the save means it reads what was just
						// written.
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				// A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
				// changed.
				String filename = intent.getStringExtra(PARAM_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if (SAVER_BROADCAST_ERROR.equals(action)) {
				// A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
				// tries again.
				String filename = intent.getStringExtra(PARAM_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/**
		 * Handles the loader's replies. A merge-and-delete LOADED adopts the loaded map, merges
		 * the current entries into it, keeps it under currentFile, and removes the old file and
		 * its registry entry. A normal LOADED is used only for currentFile. Replies with the merge
		 * flag never touch loadingFile.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				String filename = intent.getStringExtra(PARAM_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(PARAM_MERGE_AND_DELETE, false);
					if (mergeAndDelete) {
						// Adopt the loaded cache merged with the current one, then delete its file
						boolean deleted = false;
						// The current file is never merged into itself or deleted.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
							// Acts only when the map was already registered under the loaded name;
							// otherwise nothing changes and no broadcast is sent.
							AudioCacheMap cacheMap = getCache(filename);
							if (cacheMap != null) {
								cacheMap.deleteCallback = deleteCallback;
								cacheMap.statusListener = cacheStatusListener;
								if (cacheMap != currentCache && currentCache != null) {
									cacheMap.mergeFrom(currentCache);
								}
								currentCache = cacheMap;
								// The adopted map is registered under currentFile, so the merged
								// entries are saved under the current name.
								registerCache(currentFile,currentCache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, so the name is treated as a file there.
								File f = getFileStreamPath(filename);
								final String deletePath = f.getAbsolutePath();
								if (f.exists()) {
									(new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
										@Override
										public void onComplete(boolean deleted) {
										}
									})).execute(deletePath);
								}
								// Marked even when the file had already gone, so mergeAndDelete
								// never requests it again.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									if (caches != null) {
										caches.remove(filename);
									}
								}
								deleted = true;
							}
						}
						if (deleted) {
							// The stamp makes the next saveIfChanged write the merged map under
							// currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						// switchCache finds the newly registered map and merges the entries
						// gathered during the load into it.
						switchCache(filename, true);
						if (filename.equals(queuedFile)) {
							queuedFile = "";
						}
						// Stamped after the merge, so the combined map counts as unsaved.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(PARAM_FILENAME);
				// Only the load in flight is reported cancelled.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
				String filename = intent.getStringExtra(PARAM_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(PARAM_MERGE_AND_DELETE, false);
				// A missing file in a merge-and-delete load is remembered, so it is skipped from
				// then on; a missing current file is reported as a generic error.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if (LOADER_BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(PARAM_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(PARAM_MERGE_AND_DELETE, false);
				// Merge-and-delete errors are dropped and not marked as not found, so a later
				// mergeAndDelete of that file tries again.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
	/* end of local receiver implementations */

	@Override
	public void onCreate() {
		// Sets up the broadcast manager, the notification channel, the first map's listener and
		// the four receivers; broadcasts sent before registration are not delivered to them.
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Applied to AudioCacheMap as a whole, before any download builds a path from getCacheDir.
		AudioCacheMap.setCacheDir(getExternalFilesDir("audio_cache"));

		// Notification channels exist only from Android 8.0 on; this one is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel androidChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.
			androidChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			androidChannel.setShowBadge(false);
			androidChannel.enableLights(false);
			androidChannel.enableVibration(false);

			notificationManager.createNotificationChannel(androidChannel);
		}
		// The field initializer already gave a map; this replaces it only if it is null or the
		// EMPTY map.
		if (this.currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		// The first map gets the listener here; maps adopted later get it in switchCache and in
		// the merge-and-delete branch.
		currentCache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
			intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
			intentFilter.addAction(SAVER_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// No save can be in flight before its receiver exists, so the guard is cleared
				// here.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
			intentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
			intentFilter.addAction(LOADER_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Likewise, no load can be in flight yet.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			intentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
			intentFilter.addAction(UPDATER_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches the ACTION_ constants. The save and load actions fall back to currentFile
		// when no filename is given; the download and delete actions forward to the public methods
		// and ignore their results.
		final String action = intent.getAction();

		if (ACTION_START.equals(action)) {
		} else if (ACTION_SAVE_CACHE.equals(action)) {
			String filename = intent.getStringExtra(PARAM_FILENAME);
			// If both the extra and currentFile are empty, saveFile gets an empty or null name and
			// startSaver does nothing.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length()>0) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(PARAM_ONLY_IF_CHANGED, false);
			// Without PARAM_ONLY_IF_CHANGED, the save runs even when nothing changed.
			if(!onlyIfChanged || hasChangedSinceSave()){
				saveFile(filename);
			}
		}else if (ACTION_LOAD_CACHE.equals(action)) {
			// A load of the file already loading is dropped by loadFile.
			String filename = intent.getStringExtra(PARAM_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length()>0) {
				filename = currentFile;
			}
			loadFile(filename);
		}else if (ACTION_SET_ITEM.equals(action)) {

		}else if (ACTION_DOWNLOAD.equals(action)){
			// The boolean result is dropped; callers learn the outcome from the broadcasts.
			startDownload(
					intent.getStringExtra(PARAM_FROM_URI),
					intent.getBooleanExtra(PARAM_OVERWRITE,false),
					intent.getBooleanExtra(PARAM_AUTOPLAY,false),
					intent.getParcelableExtra(PARAM_AUTOPLAY_INTENT)
			);
		}else if (ACTION_DELETE.equals(action)){
			String fromUri = intent.getStringExtra(PARAM_FROM_URI);
			deleteCache(fromUri);
		}
		// The system does not recreate the service after killing it until something starts it
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true has the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no helper reply reaches this instance once teardown
		// begins, including the reply to the save below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null){
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before currentCache is cleared, because the save reads both currentFile and
		// currentCache.
		saveIfChanged();
		// The map may stay in the static registry after this instance ends, so its callback and
		// listener are cleared to stop it from calling back into this service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}
}
