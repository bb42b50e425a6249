/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Every step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, so other components can poll it through the static
 * getStatus helpers. A load reads a file through Playlist.PlaylistLoader, checks its age, hands
 * the result to AudioService and stores it in the static currentPlaylist. An expand builds a new
 * playlist from currentPlaylist plus string-array resources and may then save it, and a save
 * writes currentPlaylist to a file. Expand and save depend on an earlier load or
 * setCurrentPlaylist having filled currentPlaylist.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * management requests (load, expand, save, cancel). The requester is
 * notified of the results through local broadcasts.
 */
public class Audio192267_PlaylistManager extends IntentService {
	/**
	 * Static, so a loaded playlist outlives this service instance and is what later expand and
	 * save requests operate on.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it to report why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel whichever loader or builder the
	 * worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio192267_PlaylistManager() {
		super("Audio192267_PlaylistManager");
	}

	/**
	 * Shared prefix for the action, broadcast and preference names.
	 */
	public static String getActionPrefix() {
		return "com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Removes the trailing dot, so the preference file name is the prefix without its final ".".
	 */
	static final String STATUS_PREF_NAME = getActionPrefix().replaceAll("\\.$",
			"");
	private static final String STATUS_PREF_KEY = "STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
	 * extra would default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent;
		serviceIntent = new Intent(ACTION_LOAD, null, context,
				Audio192267_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels an in-progress read or parse on teardown, but is skipped while the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isReading() || playlistLoader
						.isParsing())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isAddingTracks() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the active
		// loader or builder while onHandleIntent is still busy with an earlier request;
		// onHandleIntent itself has no branch for the cancel action.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent.
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A missing or empty filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Cancellation is checked even when a playlist came back, so a cancel that arrived
			// during loading reports CANCELLED_LOADING instead of publishing the result.
			if (cancelled
					|| ((playlistLoader != null) && playlistLoader.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// Status stays FRESH as set in loadPlaylist; AudioService is notified before
					// currentPlaylist changes and the broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME,
							filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason loadPlaylist recorded: NOT_FOUND, STALE or ERROR_LOADING.
				broadcastIntent
						.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME,
						filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once, so a concurrent setCurrentPlaylist cannot change which
			// playlist this request expands.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;

			Playlist expandedPlaylist = null;
			// Each id defaults to 0 when the extra is absent and is passed straight to
			// getStringArray, so callers must supply real string-array resource ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Needs the flag set and a filename other than the empty string; a null filename
			// passes this test, but savePlaylist then ends with ERROR_SAVING.
			final boolean saveAfterExpanding = ((!"".equals(filename)) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// An already-cancelled service skips the resource work and reports
			// CANCELLED_EXPANDING.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The builder starts with the current id and title, so the expanded playlist
					// keeps the id the broadcasts report.
					playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
							playlist.title);
					if (playlistExpander != null) {

						final String[] trackFilenames = resources
								.getStringArray(filesResId);
						final String[] trackTitles = resources
								.getStringArray(titlesResId);
						final String[] trackDescriptions = resources
								.getStringArray(descriptionsResId);
						final String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						// Carry the playlist's metadata over to the builder
						playlistExpander.description = playlist.description;
						playlistExpander.author = playlist.author;
						playlistExpander.category = playlist.category;
						playlistExpander.language = playlist.language;
						playlistExpander.activityClassName = playlist.activityClassName;

						// A null result from build() falls through to ERROR_EXPANDING below.
						expandedPlaylist = playlistExpander
								.addTracks(trackFilenames, trackTitles,
										trackDescriptions, trackTypes).build();
					}
				}
			}

			// Builder cancellation wins over a built result, so a cancel during building never
			// publishes the expanded playlist.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing currentPlaylist means a later save request writes the expanded
					// tracks.
					currentPlaylist = expandedPlaylist;
					broadcastIntent
							.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding) {
					// Runs synchronously after the EXPANDED broadcast, so listeners see EXPANDED
					// before SAVED or the saving error.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// While the status is SAVING, onDestroy leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
			// broadcast.
			savePlaylist(currentPlaylist, filename);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the status field, so callers set the failure status first; the filename and id extras
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so getStatus called from another component sees the new
		// value as soon as this returns.
		saveStatusToPrefs(STATUS_PREF_KEY, status);
	}

	private void saveStatusToPrefs(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeded and the file is fresh enough; otherwise it
	 * returns null with NOT_FOUND, STALE or ERROR_LOADING recorded, or with LOADING left in place
	 * if the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAge of one day (86,400,000 ms) and a timestamp 90,000,000
					// ms before now, diff exceeds maxAge and the result is STALE; a timestamp in
					// the future gives a negative diff, which is also STALE unless maxAge <= 0.
					final long diff = now
							- playlistLoader.timestamp;
					if ((maxAge <= 0)
							|| ((diff >= 0) && (diff <= maxAge))) {
						playlist = playlistLoader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
	 * or an IOException all end with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, 
			final String filename) {
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, so a cancel or teardown
			// now sees the saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status that setStatus persisted, returning UNKNOWN when nothing was stored;
	 * valueOf requires the stored string to match a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets a caller supply the playlist for a later expand or save without a load request.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Each of these helpers reads the persisted status, so it reflects the most recent setStatus
	 * from any service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
}
