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
 * Runs each intent in turn on one worker thread. The status is also written to shared preferences
 * so other components can read it through the static helpers, and each result goes out as a local
 * broadcast.
 */
public class Audio173558_PlaylistManager extends IntentService {
    private static final String PREF_NAME = "com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager";
    private static final String ACTION_PREFIX = "com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Static, so it outlives a service instance. EXPAND and SAVE read it. setCurrentPlaylist and
     * the loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    // Cancellation
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent is
     * using these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcasting results to other activities
    private LocalBroadcastManager broadcastManager;

    public Audio173558_PlaylistManager() {
        super("Audio173558_PlaylistManager");
    }

    /**
     * Creates an Intent to load a Playlist from a file.
     * 
     * @param context
     *            the application context.
     * @param filename
     *            the name of the file to load the Playlist from.
     * @return the Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio173558_PlaylistManager.ACTION_LOAD, null, context,
                Audio173558_PlaylistManager.class);
        intent.putExtra(Audio173558_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 turns off the age check. Without this extra, onHandleIntent falls back to a 24 hour
        // limit.
        intent.putExtra(Audio173558_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a Playlist from a file.
     * 
     * @param filename
     *            the name of the file to load the Playlist from.
     * @param maxAgeMillisecs
     *            the maximum age in milliseconds that a saved Playlist can be to be used.
     *            If its age is too old, then the method returns null with a status of STALE. A
     *            maximum age of 0 means that there is no age limit.
     * @return the Playlist if it was successfully unmarshalled, or null if a problem occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Unmarshal the Playlist from the file.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading is not counted as
                // age. For example, a file stamped 2 hours before this point with a 24 hour limit
                // counts as FRESH.
                long before = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status as the caller set it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = before - loader.timestamp;

                    // A timestamp later than now gives a negative age. It counts as STALE only
                    // when a limit is set.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                } else if (loader.hasFailed()) {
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
     * Checks if the current Playlist is being expanded.
     * 
     * @param context
     *            the application context.
     * @return true is the current Playlist is being expanded, or. false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if a Playlist is being loaded or expanded.
     * 
     * @param context
     *            the application context.
     * @return true is a Playlist is being loaded or expanded or. false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A missing key gives UNKNOWN. valueOf throws for a stored string that no longer matches a
     * constant name, so renaming PlaylistStatus constants breaks statuses already saved.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS_PREF)) {
            String statusStr = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Checks if the current Playlist is being saved or expanded.
     * 
     * @param context
     *            the application context.
     * @return true is the current Playlist is being saved or expanded or. false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the Playlist to be managed by the PlaylistManager.
     * 
     * @param playlist
     *            the Playlist to be managed by the PlaylistManager.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio173558_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers that call loadStatus see
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts and the preference feeds loadStatus, so both must
     * change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    /**
     * Broadcasts an intent indicating that a Playlist has been successfully saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current operating status of the PlaylistManager to persistent storage so that it
     * can be accessed by other activities.
     * 
     * @param pref
     *            the name of the preference setting to be saved.
     * @param status
     *            the value of the preference setting to be saved.
     */
    private void saveStatusPref(String pref, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent indicating that an error occurred loading, saving or expanding a
     * Playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever setStatus stored last, so callers must set the status before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an intent indicating that a Playlist has been successfully expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist becomes current, so a later SAVE stores it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an intent indicating that a Playlist has been successfully loaded.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an intent indicating that a Playlist could not be successfully loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the application's broadcast manager, that will be used to broadcast
        // the results of loading or expanding a Playlist.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled. A load is cancelled only while reading or
        // parsing.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isParsing()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get 86,400,000 ms, which is 24 hours.
                // createLoadIntent always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancellation flag replaces the load result with CANCELLED_LOADING, even
                    // if a playlist was built.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // AudioService is told before the load is broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four array ids are required: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveOnFinish = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked only once here. A cancel during building is caught
                    // by expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expander.activityClassName = playlist.activityClassName;
                                expandedPlaylist = expander.
                                        addTracks(files,
                                                titles,
                                                descriptions,
                                                trackTypes).
                                        build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Receivers get the expanded broadcast before any save starts. A save then
                        // sends its own saved or error broadcast.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveOnFinish) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // job already running. The flag stays set for this service instance. The CANCEL intent is
        // still queued and matches no branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
