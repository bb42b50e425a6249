/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the loaded playlist with tracks from four string-array resources, and SAVE writes the
 * loaded playlist to a file. Results go out as local broadcasts, and LOAD and EXPAND also hand the
 * new playlist to AudioService. Each step is recorded by setStatus in a volatile field and in
 * SharedPreferences, so the static is…() helpers can query progress without a service instance.
 * The current playlist lives in a static field that LOAD, EXPAND or setLoadedPlaylist fills;
 * EXPAND and SAVE depend on it being set first. CANCEL is acted on in onStartCommand, which flags
 * the loader and builder that the worker thread may be using.
 */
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

public class Audio192878_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile; the persisted copy in preferences is what other components see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load and each save, so it refers to the most recent job; onStartCommand and
     * onDestroy reach into it from the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL intent and checked by later LOAD and EXPAND jobs.
     */
    private volatile boolean cancelled;

    /**
     * Static so that it outlives this service instance, which IntentService stops once its queue
     * is empty.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio192878_PlaylistManager() {
        super("Audio192878_PlaylistManager");
    }

    /**
     * Sets max age 0, which loadPlaylist treats as "accept any age", so loads started this way
     * never end as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio192878_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
     * and leaves the reason in status as NOT_FOUND, STALE or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Taken before loading, so the time spent reading the file is not counted toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                playlistStorage.load(this, filename);

                // On a cancelled load, the status is left as the caller set it (LOADING) and null
                // is returned.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()){


                    long age = now - playlistStorage.timestamp;

                    // With maxAge 86400000 and a file stamped 3600000 ms before now, age is
                    // 3600000 and the playlist is built (FRESH); a stamp 2 days old, or one in the
                    // future (negative age), gives STALE without building.
                    if (maxAge <= 0 || (age >= 0 && age <=maxAge)) {
                        playlist = playlistStorage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // WE can handle this one...
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the most recent setStatus of any instance; an
     * absent key gives UNKNOWN, and a stored string that is no constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Serves both as the preferences file name and as the prefix of action and broadcast names.
     */
    private static final String MANAGER_NAME = "com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager";
    private static final String PREFERENCES_FILENAME = MANAGER_NAME;

    private static final String ACTION_BASE = MANAGER_NAME + ".action.";
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /**
     * Extra keys use their own prefix, so getActionPrefix() does not cover them.
     */
    private static final String EXTRA_BASE = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    // one day
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    private static final String BROADCAST_BASE = MANAGER_NAME + ".broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * This prefixes every action and broadcast name here. The preferences file uses MANAGER_NAME
     * without the trailing dot.
     */
    public static String getActionPrefix() {
        return MANAGER_NAME + ".";
    }

    private static final String PREF_STATUS = "STATUS";

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Ends with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast; a null
     * playlist, null filename or empty filename fails before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // counter-intuitive. The idea here is to assess the status at the time of call rather
            // than have it get cancelled whilst writing
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a fresh loader, which replaces the one left over from any
            // earlier load.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only when save threw an IOException, as success returns above.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The preferences write uses commit(), which is synchronous, so a readStatus call made right
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        storeStatus(PREF_STATUS, newStatus);
    }

    /**
     * Carries the current status name, so receivers can tell which step failed; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load that is still reading or parsing gets
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null) {
                if (playlistStorage.isReading() || playlistStorage.isParsing()) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // Cancels the builder only while it is adding tracks or building.
        if (playlistExpander != null) {
            if (playlistExpander.isAddingTracks() || playlistExpander.isBuilding()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this once per queued intent, one at a time, so LOAD, EXPAND and SAVE
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so even an empty request passes through LOADING
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals wins over a result, so a playlist loaded just
                    // before a cancel is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            AudioService.onPlaylistLoaded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries NOT_FOUND, STALE or ERROR_LOADING, depending on how loadPlaylist
                        // ended.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Works only on a playlist already held in loadedPlaylist; a null one ends at
                // ERROR_EXPANDING with no id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so that the rest of the job uses one playlist even if
                // setLoadedPlaylist runs meanwhile.
                Playlist refPlaylist = loadedPlaylist;

                if (refPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = refPlaylist.id;

                    boolean saveAfterExpand = false;
                    // Callers must supply all four array ids: getStringArray below throws
                    // Resources.NotFoundException for an id that names no resource, such as the
                    // default 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename also passes this test, since "".equals(null) is false;
                    // saving is then requested and savePlaylist reports ERROR_SAVING for the null
                    // name.
                    if (!"".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, refPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (refPlaylist != null){
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the reference playlist's id and title,
                            // and the lines below copy its other fields, so only the track list
                            // changes.
                            playlistExpander = new Playlist.PlaylistBuilder(refPlaylist.id, refPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypeResourceId);
                                playlistExpander.author = refPlaylist.author;
                                playlistExpander.image = refPlaylist.image;
                                playlistExpander.activityClassName = refPlaylist.activityClassName;
                                playlistExpander.description = refPlaylist.description;
                                playlistExpander.category = refPlaylist.category;
                                // The tracks come from four arrays read from resources: files,
                                // titles, descriptions and track types.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // A builder cancelled from the main thread during addTracks or build takes
                    // precedence over whatever playlist came back.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as on load, so receivers and any
                            // later SAVE use the expanded playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the expanded broadcast, so status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand

            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * running job at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStorage != null) {
                    // Marks the loader cancelled even if it is in the middle of a save, unlike
                    // onDestroy.
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // We're being cancelled
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and it reaches onHandleIntent, where
        // the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
