package com.welvovio.qari.murottal.alquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves Playlist definitions off the UI thread.
 *
 */
public class Audio187752_PlaylistManager extends IntentService {
	private final static String PACKAGE_NAME = "com.welvovio.qari.murottal.alquran";
	// Also the prefix of the actions and broadcasts.
	private final static String PREFS_NAME = PACKAGE_NAME + ".Audio187752.PlaylistManager";
	
	// Fields that are valid in the LOAD intent.
	/** The file from which to load a saved Playlist. */
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	/** If this value is positive and a Playlist file is older (in milliseconds) than it, don't load it. */
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Fields that are valid in the EXPAND intent.
	/** The id of a string-array resource with the files of the tracks
	 * to be added to the current playlist. */
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	/** The id of a string-array resource with the titles for the tracks in EXTRA_FILES_RES_ID. */
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	/** The id of a string-array resource with the descriptions for the tracks in EXTRA_FILES_RES_ID. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The id of a string-array resource with the track types for the tracks in EXTRA_FILES_RES_ID. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** If this value is true, save the new expanded playlist to the file specified in EXTRA_FILENAME.  */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Fields that are valid in the SAVE intent.
	//
	// The filename to use when saving a playlist is EXTRA_FILENAME.
	
	// Fields broadcast as a result of an Intent that was sent to us:
	/** The id of the playlist concerned. */
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	/** The status of the PlaylistManager */
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	
	/**
	 * Kept equal to the stored preference by setStatus; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	// The primary features of the PlaylistManager that others make use of:

	/** The intent action to load a new playlist: */
	public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	/** The intent action to expand the current playlist: */
	public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	/** The intent action to save the current playlist: */
	public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	/** The intent action to cancel a loading, expanding or saving in progress. */
	public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	
	/** Loading a Playlist has succeeded.  Find out the details
	 * via EXTRA_FILENAME and EXTRA_PLAYLIST_ID */
	public static final String ACTION_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";

	/** Loading a Playlist has failed.  Find out the details
	 * via EXTRA_STATUS and EXTRA_FILENAME */
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	
	/** The active Playlist has been expanded successfully.  Find out the details
	 * via EXTRA_PLAYLIST_ID */
	public static final String ACTION_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	
	/** The active Playlist has been successfully saved.  Find out the details
	 * via EXTRA_FILENAME. */
	public static final String ACTION_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	
	/** Some other error was encountered during loading, expanding or saving.
	 * Find out more details via EXTRA_STATUS, EXTRA_PLAYLIST_ID (if
	 * available), and EXTRA_FILENAME (if available).
	 */
	public static final String ACTION_ERROR = PREFS_NAME + ".broadcast.ERROR";
	
	/** The preference key under which this object's current status is stored. */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it lasts longer than a single service instance; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio187752_PlaylistManager() {
		super("Audio187752_PlaylistManager");
	}
	
	/**
	 * Prefix shared by the preference file name and the actions built from it.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips writing and goes straight to
	 * ERROR_SAVING with an ACTION_ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Creates an intent that tells PlaylistManager to load a Playlist from a
	 * particular file.
	 * 
	 * @param ctx
	 *            An application context used to locate PlaylistManager.
	 * @param filename
	 *            The file from which to load a Playlist.  Use the same filename
	 *            that was originally used to save the playlist.
	 *            
	 * The max age is set to 0, so the playlist is loaded regardless of its
	 * last-modification time.
	 *
	 * @return An intent that can be passed to startService.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		// Explicit intent, so it reaches only this service.
		Intent retval = new Intent(ACTION_LOAD, null, ctx, Audio187752_PlaylistManager.class);
		retval.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check; without this extra, onHandleIntent uses one day instead.
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return retval;
	}
	
	/**
	 * Returns a Playlist object by loading it from the specified filename.
	 * @param filename
	 * 
	 * Also, if maxAgeMillisecs > 0 and the file is older than <maxAgeMillisecs>,
	 * treat this as a failure and return null.
	 * @return A Playlist object, or null if there is some kind of failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist retval = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus;
			try {
				// Time is taken before the read, so time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel, null is returned and the status is left as the caller set it.
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						long ageMillis = now - playlistLoader.timestamp;
						// A negative age, from a modification time in the future, counts as stale
						// too. For example, with maxAge 86,400,000 and a file modified 90,000,000
						// ms ago, this returns null with STALE.
						if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
						retval = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				return retval;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}  catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		
		return retval;
	}

	/**
	 * UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus name, or valueOf
	 * throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			retval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void saveStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, val.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				edit.commit();
			}
		}
	}
	
	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Stop a loading or expanding that's running.
	 * Don't stop a save in progress. 
	 */
	@Override
	public void onDestroy() {
		
		// A save in progress keeps its loader running; only loads are stopped here.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isParsing())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus stat) {
		status = stat;
		saveStatus(PREF_STATUS, stat);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * LOADING does not count as busy here.
	 */
	static boolean isBusy(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio187752_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio187752_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio187752_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the current status, so setStatus must be called before broadcastError.
		intent.putExtra(Audio187752_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio187752_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio187752_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 24*60*60*1000 = 86,400,000 ms, one day, when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so it wins even if a playlist was loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// AudioService is told before currentPlaylist changes, which happens later
						// in broadcastLoaded.
						AudioService.onPlaylistLoaded(playlist);
						broadcastLoaded(filename, playlist);
					} else {
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so the whole expand works on one object.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// All four ids are needed; getStringArray on the default 0 throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still gives true here; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveNewPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist expandedPlaylist;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								final String [] fileArray = resources.getStringArray(filesResId);
								final String [] titlesArray = resources.getStringArray(titlesResId);
								final String [] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String [] trackTypesArray = resources.getStringArray(trackTypesResId);
								// Starts from the old items and playback settings, so the expanded
								// playlist keeps them.
								playlistBuilder.items = playlist.items;
								playlistBuilder.shuffleMode = playlist.shuffleMode;
								playlistBuilder.currentIndex = playlist.currentIndex;
								playlistBuilder.repeatMode = playlist.repeatMode;
								playlistBuilder.activityClassName = playlist.activityClassName;
								expandedPlaylist = playlistBuilder.addTracks(
										fileArray,
										titlesArray,
										descriptionsArray,
										trackTypesArray
									).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
					
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);

						broadcastExpanded(expandedPlaylist);
						
						// Runs after the expand is announced; a failed save is reported separately
						// as ACTION_ERROR with ERROR_SAVING.
						if (saveNewPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
				// The cancellation will be done in onStartCommand, since
				// onHandleIntent isn't even called until after the loading,
				// saving, or expanding is done.
				
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio187752_PlaylistManager.ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(Audio187752_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio187752_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
	    }
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio187752_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio187752_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio187752_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio187752_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(Audio187752_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never cleared within this instance.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
    	}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
