/*
 * Callers start the service with LOAD, EXPAND, SAVE or CANCEL intents. IntentService queues them
 * and onHandleIntent runs each in turn, while onStartCommand also acts on CANCEL at once on the
 * main thread. The static currentPlaylist carries work between jobs: LOAD fills it from a file,
 * EXPAND replaces it with the built playlist, and SAVE writes it out. Each step goes through
 * setStatus before its broadcast is sent, so a receiver that calls loadStatus sees the matching
 * status. The volatile loader and expander fields let the main thread reach the job in progress to
 * cancel it.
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

/**
 * Loads, expands (fetches the podcast feed into episodes) and saves the playlist of Podcast25533,
 * one intent at a time on its worker thread. The status is also kept in shared preferences for
 * the static helpers, and each result goes out as a local broadcast.
 */
public class Podcast25533_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds only the status, which the static helpers read from any context.
     */
    private static final String PREF_NAME = "com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager";
    private static final String ACTION_PREFIX = "com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extras use a prefix without the Podcast25533 part, unlike the actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS_PREF = "STATUS";

    /** The playlist EXPAND and SAVE work on, and the one LOAD and EXPAND leave for the screens. */
    private static Playlist currentPlaylist;

    /**
     * CANCEL sets this and no code here clears it, so it holds for every later job this instance
     * handles.
     */
    private volatile boolean cancelled;
    /**
     * The last loader made by load or save; the main thread reads it when cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the stored status so broadcasts can add its name without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Podcast25533_PlaylistManager() {
        super("Podcast25533_PlaylistManager");
    }

    /** A LOAD of the file without an age limit. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast25533_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in load; without this extra, onHandleIntent uses a one-day
        // limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** UNKNOWN until the manager has stored a status. */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // valueOf throws if the stored text isn't a PlaylistStatus name.
        return PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        // Both states mean a job has started and has not yet set its result status.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL reaches the job the worker is on.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The worker checks this flag after load or expand returns, so a job that ends before
            // its loader or builder sees the cancel is still reported as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed on below and queued, where onHandleIntent matches
            // no branch for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save is never broken off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Only a builder still adding tracks or building is cancelled; a finished one is left as
        // it is.
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 24 * 3600 * 1000 = 86,400,000 ms, which is one day.
            Playlist playlist = load(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L));
            // Cancellation wins over any result, even a playlist that loaded in full.
            if (cancelled || (loader != null && loader.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                AudioService.onPlaylistLoaded(playlist);
                currentPlaylist = playlist;
                // The status is FRESH here; load set it.
                Intent loaded = broadcast("PLAYLIST_LOADED");
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loaded);
            } else {
                // The status extra tells receivers why the load failed: STALE, NOT_FOUND or
                // ERROR_LOADING, as set by load.
                Intent notLoaded = broadcast("PLAYLIST_NOT_LOADED");
                notLoaded.putExtra(EXTRA_STATUS, status.name());
                notLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoaded);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // No fetch is tried when there is no playlist or a CANCEL came first; the null result
            // then leads to ERROR_EXPANDING or CANCELLED_EXPANDING.
            Playlist expanded = playlist != null && !cancelled ? expand(playlist, intent) : null;
            String playlistId = playlist != null ? playlist.id : null;
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                currentPlaylist = expanded;
                Intent expandedIntent = broadcast("PLAYLIST_EXPANDED");
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename passes this test, and save then reports ERROR_SAVING; only an
                // empty filename skips saving.
                if (intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false) && !"".equals(filename)) {
                    save(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // currentPlaylist may be null, and save reports that as ERROR_SAVING.
            save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * The saved playlist, or null with the status telling why: STALE when older than maxAgeMillisecs
     * (0 for no limit), NOT_FOUND, or ERROR_LOADING.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        // A missing name is reported as ERROR_LOADING, not NOT_FOUND.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before reading, so the age is measured from when the load began.
            long before = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without setting a status; onHandleIntent then sets
            // CANCELLED_LOADING.
            if (loader.isCancelled()) {
                return null;
            }
            // Example: with a one-day limit, a file stamped 90,000,000 ms before the load gives
            // 90,000,000 > 86,400,000, so STALE; a stamp later than now gives a negative age,
            // which is also STALE.
            long ageMillisecs = before - loader.timestamp;
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Builds the shell playlist anew from the screen's four arrays, fetching the feed among them;
     * the shell's settings carry over. Null when a feed can't be read.
     */
    private Playlist expand(Playlist playlist, Intent intent) {
        Resources res = getResources();
        // Each job gets a new builder, kept in the field so onStartCommand can cancel it.
        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        expander.description = playlist.description;
        expander.category = playlist.category;
        expander.author = playlist.author;
        expander.image = playlist.image;
        expander.activityClassName = playlist.activityClassName;
        expander.shuffleMode = playlist.shuffleMode;
        expander.repeatMode = playlist.repeatMode;
        // Each resource id comes from an intent extra, or 0 when the extra is absent; the arrays
        // go in the order files, titles, descriptions, track types.
        return expander.addTracks(res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0)),
                res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0)),
                res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0)),
                res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0))).build();
    }

    private void save(Playlist playlist, String filename) {
        // A null playlist, a null name or an empty name each go straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the loader in the field lets onDestroy see it, and the SAVING status keeps
            // onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = broadcast("PLAYLIST_SAVED");
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
                // The return skips the error path below; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Kept in the field for the broadcasts and committed to the preference before any of them. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously on the calling thread, which is the worker thread for every
        // call here.
        getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(STATUS_PREF, status.name()).commit();
    }

    private static Intent broadcast(String name) {
        // The prefix makes each broadcast action unique to this manager.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = broadcast("ERROR");
        // The status extra is read from the field, so callers set the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Only the identifiers a job knows are added: LOAD and SAVE pass the filename, EXPAND the
        // playlist id.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
