/*
 * Runs playlist work on the service's single worker thread: loading a playlist from a file,
 * expanding the current playlist with tracks taken from string-array resources, saving a playlist
 * to a file, or cancelling work in progress. Each request arrives as an Intent, and onHandleIntent
 * picks load, expand or save by its action and reports the outcome as a local broadcast. Each
 * status change is also written as an enum name into private shared preferences, so other
 * components can poll it through readStatus and the isLoading, isSaving and isExpanding helpers.
 * The static currentPlaylist is replaced by successful load and expand broadcasts, and expand and
 * save read it. Cancel intents are handled in onStartCommand on the main thread, which sets flags
 * that the worker checks after loading and around expanding.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio192846_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file that holds the status; getActionPrefix also builds its
	 * prefix from it.
	 */
	private static final String PLAYLISTS_PREFS_NAME = "com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager";
	private static final String STATUS_PARAM = "STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_LOAD = "com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.action.CANCEL";
	public static final String EXTRA_STATUS = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance; other classes in the package read and
	 * replace it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value written by putStatus. Each new instance starts at UNKNOWN, while the
	 * preferences keep whatever an earlier instance wrote.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; onHandleIntent checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;

	public Audio192846_PlaylistManager() {
		super("Audio192846_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must be set before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A read or parse still in progress is marked cancelled when the service is destroyed.
		// This is skipped while status is SAVING, because save reuses the loader field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isAddingTracks() || builder.isBuilding())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				status = PlaylistStatus.LOADING;
				putStatus(STATUS_PARAM, status);

				// Load from file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day count as stale. createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing filename reaches broadcastError as null, so the error broadcast
				// carries only the status.
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					putStatus(STATUS_PARAM, status);
					broadcastError(filename, null);
					return;
				}

				playlist = load(filename, maxAgeMillis);
				// Cancellation can arrive while load runs. The builder check also catches a
				// builder left cancelled by an earlier expand on this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					status = PlaylistStatus.CANCELLED_LOADING;
					putStatus(STATUS_PARAM, status);
					broadcastError(filename, null);
					return;
				}

				// load returns null for not found, stale, failed and cancelled files. It has
				// already stored the matching status, and broadcastNotLoaded sends that status
				// along.
				if (playlist != null) {
					// Playlist was loaded from the file
					AudioService.onPlaylistLoaded(playlist);
					// AudioService is told first. broadcastLoaded then makes the playlist current
					// before it sends the broadcast.
					broadcastLoaded(playlist, filename);
				} else {
					// Didn't load successfully
					broadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				putStatus(STATUS_PARAM, status);

				// Get the current playlist
				playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist;

					// Read intent parameters
					int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Callers must supply all four resource ids. A missing extra gives 0, and
					// Resources.getStringArray throws NotFoundException for that id.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here. A null filename passes this test,
					// and save then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began skips the work entirely.
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						putStatus(STATUS_PARAM, status);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else {
						expandedPlaylist = expand(playlist, fileNamesResId, titlesResId, descriptionsResId,
								trackTypesResId);
					}

					// Test if the operation was cancelled in the middle of expanding
					if (builder != null && builder.isCancelled()) {
						// If the builder was cancelled during expansion, any partial result is
						// dropped and only the cancellation is reported.
						status = PlaylistStatus.CANCELLED_EXPANDING;
						putStatus(STATUS_PARAM, status);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						// Broadcast a successful expansion
						status = PlaylistStatus.EXPANDED;
						putStatus(STATUS_PARAM, status);

						// Notify the service of the expansion
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// broadcastExpanded makes the expanded playlist current.
						broadcastExpanded(expandedPlaylist);

						// See if the user asked to save the expanded playlist
						if (saveAfterExpanding) {
							// save takes the expanded playlist directly. broadcastExpanded has
							// already made it current as well.
							save(expandedPlaylist, filename);
						}
					} else {
						// Didn't expand successfully
						status = PlaylistStatus.ERROR_EXPANDING;
						putStatus(STATUS_PARAM, status);

						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist; probably an application error
					status = PlaylistStatus.ERROR_EXPANDING;
					putStatus(STATUS_PARAM, status);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				status = PlaylistStatus.SAVING;
				putStatus(STATUS_PARAM, status);

				// Saves whatever is current. A null playlist or a null or empty filename ends in
				// ERROR_SAVING inside save.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				save(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			// Cancellation must act immediately, so it runs here instead of waiting in the worker
			// queue behind the job it is meant to stop. The intent is still passed to super, so it
			// is queued too, and the ACTION_CANCEL branch of onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent for this service. A max age of 0 makes load accept a saved playlist of
		// any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio192846_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. Each other outcome stores its own
	 * status, except cancellation, which leaves LOADING for onHandleIntent to replace with
	 * CANCELLED_LOADING.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Record the start time of loading, in UTC milliseconds
				long startTimeMillis = System.currentTimeMillis();
				// The start time is taken before reading, so the time spent reading does not count
				// toward the playlist's age.
				loader.load(this, filename);

				if (loader.isCancelled()) {
					// Cancelled, so don't do anything
				} else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					putStatus(STATUS_PARAM, status);
				} else {
					// Compute milliseconds since creation
					long ageMillis = startTimeMillis - loader.timestamp;
					// If maxAgeMillis is greater than 0 and is less than milliseconds since creation, then we don't
					// trust what we loaded
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// Example: with the default limit of 86,400,000 ms and a timestamp
						// 90,000,000 ms before the start, the age is over the limit and the file
						// is STALE. A timestamp later than the start gives a negative age, which
						// is also treated as stale.
						status = PlaylistStatus.STALE;
						putStatus(STATUS_PARAM, status);
					} else {
						// Generate the playlist
						playlist = loader.createPlaylist(this);

						status = PlaylistStatus.FRESH;
						putStatus(STATUS_PARAM, status);
					}
				}
			} catch (FileNotFoundException e) {
				// Not found
				status = PlaylistStatus.NOT_FOUND;
				// This catch must come before IOException because FileNotFoundException is its
				// subclass. In the other order, a missing file would be reported as ERROR_LOADING.
				putStatus(STATUS_PARAM, status);
			} catch (IOException e) {
				// Error loading
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				putStatus(STATUS_PARAM, status);
			}
		}

		return playlist;
	}

	/**
	 * Builds a new playlist with the source's id and title, copies its metadata, and appends
	 * tracks from four string arrays. It returns null only when the source playlist or the
	 * resources are null. Exceptions from the builder pass to the caller.
	 */
	private Playlist expand(Playlist playlist, int fileNamesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		Resources resources;
		Playlist expandedPlaylist;

		expandedPlaylist = null;
		if (playlist != null) {
			resources = getResources();
			if (resources != null) {
				builder = new Playlist.PlaylistBuilder(
						playlist.id, playlist.title);
				if (builder != null) {
					// The arrays are read by resource id. How addTracks pairs their entries is up
					// to the builder.
					String[] fileNames = resources.getStringArray(fileNamesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);

					// Copying these fields lets the expanded playlist keep the source's metadata,
					// while the tracks come only from the resource arrays.
					builder.title = playlist.title;
					builder.author = playlist.author;
					builder.description = playlist.description;
					builder.image = playlist.image;
					builder.activityClassName = playlist.activityClassName;
					expandedPlaylist = builder.addTracks(
							fileNames,
							titles,
							descriptions,
							trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. The playlist is wrapped in a new loader,
	 * which replaces the loader field; onDestroy leaves that loader alone because status is
	 * SAVING.
	 */
	private void save(Playlist playlist, String filename) {
		// Can't save if there is no playlist or filename
		boolean canSave = playlist != null && (filename != null && !"".equals(filename));

		if (!canSave) {
			status = PlaylistStatus.ERROR_SAVING;
			putStatus(STATUS_PARAM, status);

			broadcastError(filename, null);
			return;
		}

		status = PlaylistStatus.SAVING;
		putStatus(STATUS_PARAM, status);

		loader = new Playlist.PlaylistLoader(
				playlist);
		if (loader == null) {
			// Wasn't able to create the loader; just return
			return;
		}
		try {
			// SAVED is broadcast only if save returns without an IOException. Otherwise the status
			// becomes ERROR_SAVING and an error is broadcast with the filename.
			loader.save(this, filename);

			status = PlaylistStatus.SAVED;
			putStatus(STATUS_PARAM, status);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_SAVING;
			putStatus(STATUS_PARAM, status);
			broadcastError(filename, null);
		}
	}

	/**
	 * Makes the playlist current before sending, so receivers that call getCurrentPlaylist see the
	 * new one.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent;

		if (playlist == null) {
			return;
		}
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers can turn it back into a PlaylistStatus
		// with valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent intent;

		if (playlist == null) {
			return;
		}
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status is always included. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void putStatus(String param, PlaylistStatus value) {
		String name;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences(PLAYLISTS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				name = value.name();
				editor.putString(param, name);
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return PLAYLISTS_PREFS_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status;

		status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too; isSaving below also counts it.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status;

		status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status;

		status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that does not match a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String name;
		PlaylistStatus defValue;
		PlaylistStatus status;
		SharedPreferences prefs;

		// Preset to a default status
		defValue = PlaylistStatus.UNKNOWN;

		// Get the manager's setting
		status = defValue;

		prefs = context.getSharedPreferences(PLAYLISTS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PARAM)) {
				name = prefs.getString(STATUS_PARAM, defValue.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

}
