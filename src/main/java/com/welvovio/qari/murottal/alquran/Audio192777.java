package com.welvovio.qari.murottal.alquran;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio192777
    extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
               AudioListAdapter.OnCreateContextMenuListener, AudioViewHolder.OnAdapterItemClickListener,
               AudioViewHolder.OnAdapterItemLongClickListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one lookup object; isParentReachable asks
     * it about this activity with the key "material".
     */
    private static AndromoActivity.ParentReachability parentLookup = new AndromoActivity.ParentReachability();

    // The tool bar's color
    private int toolbarColor;

    /**
     * Last text handed to setTitle, kept even when the title view could not be found. It is saved
     * and restored under "StatusText", and refreshPlaybackUi, the Stopped state and
     * NOW_PLAYING_TEXT_CHANGED compare it with the no_track string to decide whether the title may
     * be replaced or blanked.
     */
    private String statusText;

    // Audio service connections and messaging
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and onStop unregisters them and nulls the field again, so each started period holds exactly
     * one registration of each.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set to true by onStart as soon as the bind is requested, not when the connection arrives, so
     * it means a bind is outstanding or held. onStop uses it to decide whether unbindService must
     * be called, and the disconnect callback clears it so the next onStart binds again.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null before the connection arrives and after onStop. Actions that
     * may run without it, such as download, delete and cache in onContextItemSelected, send an
     * intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created anew each time the cache service connects and cancelled in onStop, which makes its
     * loops stop at the next item boundary and keeps onPostExecute from redrawing the list.
     */
    private CacheSyncTask cacheTask;

    // Track information (for the Track Info dialog)
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog's scroll view, onCreate restores it, refreshTrackInfoViews scrolls back to it, and
     * prepareTrackInfoDialog sets it to 0 so a newly shown track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the track info dialog displays; refreshTrackInfoViews hides any
     * section whose string is null or empty. fillShoutcastInfo writes all six, and
     * onSaveInstanceState and onCreate carry them across recreation under keys of the same names.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item whose track info is being fetched
    AudioItem gettingTrackInfo;

    // In-transit track info task
    TrackInfoTask infoTask;

    // Last URI checked for track info
    volatile String lastBadUrl;

    // Whether the playlist can be expanded by the playlist manager
    private boolean playlistExpandable;

    // Whether to start playing the first track once the playlist is ready
    private boolean pendingAutoPlay;

    // Whether or not a retained instance (used for restoring config state) is in use
    private boolean retainingInstance;

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Kept for restoreScroll and saveScroll, which scroll to a saved position and read the first
     * completely visible position.
     */
    protected LinearLayoutManager layoutManager;

    // Reference to action bar's "Refresh" item
    private MenuItem refreshItem;

    // Whether to show the refresh progress, holding until the action bar is ready
    private boolean progressWhenReady;

    // Whether or not the Refresh action is available
    private boolean needRefreshAction;

    // Whether or not the activity is showing "Track Info" information
    boolean showingTrackInfo;

    // List of playable tracks
    private Playlist playlist;

    private CacheController cacheController;

    /**
     * These views are looked up lazily with findViewById and then cached. onStop nulls seekBar and
     * titleView, and playTrack nulls titleView, so the next use finds them again in the current
     * layout rather than holding a view from an earlier one.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet. onCreate fills it from SourceNames.getDefaultSourceId.
     */
    int sourceId = -1;

    // Pending request for Write Settings Activity
    private int pendingRequestType = -1;

    // Pending index for request after permission is granted
    private int pendingTrackIndex = -1;

    // Currently-selected player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused with new text, so successive messages go
     * through the same toast object.
     */
    private Toast toast = null;

    // Colors for the music controls
    private int colorOn = 0xDFFFFFFF;
    /**
     * Both colors start equal; applyTheme derives colorOn from the toolbar theme or swatch and
     * colorOff from colorOn. The shuffle and repeat indicators use colorOn when their mode is
     * active and colorOff otherwise.
     */
    private int colorOff = 0xDFFFFFFF;

    /**
     * True from onServiceConnected until the disconnect callback or onStop. playTrack uses it to
     * decide whether it must bind first and leave the UI refresh to onServiceConnected.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared only in onStop after unbindService, so
     * onStart does not issue a second bind while one is pending or held.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches for the track context menu: onCreateTrackContextMenu adds the ringtone,
     * notification, alarm and share entries only when their flag is true, and
     * onContextItemSelected checks the same flag again before acting. The ringtone entry
     * additionally needs hasPhoneService.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;

    // Whether or not to show the Share menu item in the action bar
    private boolean shareAvailable = false;

    // Blinking time display
    private boolean blinkVisible = false;

    // Handler for updating UI from background threads
    private final Handler uiHandler = new Handler();

    // The last known rotation of the display
    private int displayRotation = -1;

    // Track to play when the playlist loads
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. Each connect adopts or seeds the service's playlist, applies any
     * pending autoplay request, and refreshes the playback controls and mode icons;
     * refreshPlaybackUi runs only after audioService is set because it reads it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The service is reached through the binder's serviceRef; the null checks on
            // audioService that follow cover the case where that reference yields nothing.
            audioService =
                (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Immediately update the play/pause buttons
            refreshPlaybackUi();
            // Blinking the time only when the service holds this activity's playlist and is paused
            // keeps a pause in some other playlist from making this screen blink.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Update the service with any saved changes to the playlist
            if (playlist != null && audioService != null) {
                // Get the service playlist
                Playlist servicePlaylist =
                    audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces the local one,
                // so the list shows the service's current track and state, and the adapter is
                // pointed at it; a different non-empty playlist is left alone here. A null or
                // empty service playlist is seeded with the local one. Both updates reset
                // errorCount and clear the resume flag.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service playlist
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setShouldResume(false);
                        AudioListAdapter adapter =
                            (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Initialize the service with the local playlist
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setShouldResume(false);
                }
                // An explicit track from the launching intent takes priority over pendingAutoPlay,
                // which plays track 0. Both are cleared after use so a later reconnect does not
                // start playback again. Example: launched with AutoPlayTrack 3, the first connect
                // with a playlist calls playTrack(3) and sets autoPlayTrack back to -1. If the
                // playlist is not there yet, refreshAdapter applies the request once it arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update the play mode buttons
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its reference here; only onDestroy sets it to null, so code after
            // a disconnect can still reach the old object.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connect points the service at the shared cache file,
     * hands it the activity-specific file to merge, and then starts a CacheSyncTask to bring the
     * list's cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            cacheService =
                (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // setCurrentFile runs before mergeAndDelete, and the sync task starts only after both,
            // so it reads the cache entries they leave behind.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio192777_cache.dat");
            // The task reads its activity field in doInBackground, so the field is set before
            // execute is called.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio192777.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache service reference itself is not cleared on disconnect. The controller field is.
            cacheController = null;
        }
    };

    // Toggles the current time display while paused
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current time between visible and invisible; blinkVisible holds
            // the state the next run applies. Example: starting from false, the first run hides
            // the time and sets true, the second shows it and sets false. A missing time view
            // leaves the flag unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once, then posts itself again 1000 ms later through the
     * seek bar for as long as the service reports playing. The chain ends when playback stops, the
     * service reference is gone, or onStop has cleared the seek bar.
     */
    private Runnable progressUpdater =
        new Runnable() {
        @Override
        public final void run() {
            // Update the seek bar
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the time label
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Repost, if the service is still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                            progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then album, artist and year in parentheses in that order,
     * each only when non-empty, then the uri when the item has a link. Example: title "T", artist
     * "B", year "2001" and no album gives "T (B, 2001)"; only a year gives "T (2001)". A null item
     * contributes an empty string, and the result always goes through the listening_to format.
     */
    private String describeTrack(AudioItem audioItem) {
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        String title = "";
        String album = "";
        String artist = "";
        String year = "";
        if (audioItem != null) {
            title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The link is appended only on the branch that has a title, with a separating
                // space when the text so far is non-empty.
                if (audioItem.hasLink()) {
                    // Add a space after the title
                    if (title.length() > 0) {
                        title += " ";
                    }

                    // Append the URL
                    title += audioItem.uri;
                }
            } else {
                // Without a title the uri becomes the description, or an empty string when the uri
                // is null or empty too.
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0)) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        }
        return
            getString(com.welvovio.qari.murottal.alquran.R.string.listening_to, title);
    }

    /**
     * type selects the target sound: 1 ringtone, 2 notification, 3 alarm, as the switch below and
     * onRequestPermissionsResult map them. type is also passed as the permission request code so
     * the result callback can tell which sound was asked for. The pending fields are written first
     * because the rationale dialog and the result callback read them later.
     */
    private void requestStoragePermission(int type, int position) {
        // Set the pending context menu parameters
        pendingRequestType = type;
        pendingTrackIndex = position;

        // Get permission for external storage
        if (android.support.v4.content
                    .ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, then request the permission again
                String message = getString(com.welvovio.qari.murottal.alquran.R.string.file_save_permission_request);
                // When the system says a rationale should be shown, the request waits for the
                // user; only the positive button asks for the permission again, using
                // pendingRequestType, which still holds type, as the request code.
                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        // Any answer except the positive button drops the pending request by
                        // resetting both fields to -1.
                        switch (which) {
                        default:
                             pendingRequestType = -1;
                             pendingTrackIndex = -1;
                             break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel ringtone, notification or alarm request
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Try again to request the permission
                            ActivityCompat.requestPermissions(
                                    Audio192777.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel ringtone, notification or alarm request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
            // The permission is already held, so the sound is set at once and the pending request
            // is cleared below, since no result callback will follow. Types other than 1 to 3 do
            // nothing but are still cleared.
            case 1:
                setRingtoneFromItem(position,
                                    RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position,
                                    RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position,
                                    RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            // Reset the pending request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMs through
     * as the allowed age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver starts an expansion in the second case. onCreate
     * passes one day, or 0 while track info is being restored, and onRestart passes 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.action.LOAD", null,
                                   this, Audio192777_PlaylistManager.class);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio192777_playlist.json");
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    // Fills the track info fields from the Shoutcast metadata
    private void fillShoutcastInfo(AudioItem audioItem, StreamStats streamStats) {
        // Fills every track info field from the item and the stream statistics; the result is read
        // by refreshTrackInfoViews when the info dialog is prepared.
        String description;
        // Identity test: only the exact object returned by StreamStats.empty() counts as no data.
        if (streamStats != null && streamStats != StreamStats.empty()) {
            // Example: with song title "S" the dialog title becomes the item's title, two line
            // separators and "S"; with an empty song title it is the item's title alone. The
            // description lists online status, current and unique listeners, peak, maximum and
            // bitrate, one per line.
            String NL = System.getProperty("line.separator");
            trackInfoTitle = streamStats.getSongTitle().length() > 0
                ? audioItem.title + NL + NL + streamStats.getSongTitle()
                : audioItem.title;
            description =
                getString(streamStats.status != 0 ?
                    com.welvovio.qari.murottal.alquran.R.string.metadata_status_online :
                        com.welvovio.qari.murottal.alquran.R.string.metadata_status_offline)
                   + NL +
                getString(
                    com.welvovio.qari.murottal.alquran.R.string.metadata_current_listeners,
                            streamStats.currentListeners,
                            streamStats.uniqueListeners) + NL +
                getString(
                    com.welvovio.qari.murottal.alquran.R.string.metadata_peak_listeners,
                               streamStats.peakListeners) + NL +
                getString(
                    com.welvovio.qari.murottal.alquran.R.string.metadata_max_listeners,
                               streamStats.maxListeners) + NL +
                getString(com.welvovio.qari.murottal.alquran.R.string.metadata_bitrate,
                              streamStats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            description = "";
        }
        // Artist, album and year are always emptied here, so the dialog hides those three sections
        // for this kind of lookup; the description always comes from the item, whatever the
        // statistics hold.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Shows the Track Info dialog for the item
    void showTrackInfo(final AudioItem audioItem,
                       final StreamStats streamStats) {
        // The lookup is finished, so its task and item are forgotten first; the dialog work is
        // posted to uiHandler, which was created together with the activity on its main thread.
        resetTrackInfoState();
        if (uiHandler != null) {
            uiHandler.post(
                new Runnable() {
                @Override
                public final void run() {
                    // Remove the waiting dialog
                    removeDialog(3);
                    // Order matters: the progress dialog is removed first, then the fields and
                    // scroll offset are set, and showingTrackInfo becomes true before showDialog,
                    // because onPrepareDialog fills the info views only while that flag is true.
                    fillShoutcastInfo(audioItem, streamStats);

                    // Request a new track dialog
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    // Forgets the lookup in progress and the item it was for
    void resetTrackInfoState() {
        // Clearing both means a later onSaveInstanceState stores no pending lookup and a cancel of
        // the progress dialog finds no task to stop.
        infoTask = null;
        gettingTrackInfo = null;
    }

    // A new track's info starts at the top of the dialog
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in colorOff; SHUFFLE only recolors
     * whatever drawable the button already has with colorOn.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Update the shuffle button
        ImageButton button = findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources()
                    .getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(
                         colorOn, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources()
                    .getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, repaints the icon,
     * stores the mode's name under PLAYLIST_MODE for loadShufflePref, and shows a toast only when
     * one is given. The local playlist is shuffled first so that hasSameOrder compares against its
     * new order; a service playlist that already has that order is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Shuffle mode changed
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Re-shuffle the playlist
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
            (audioService != null) ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Re-shuffle the service playlist?
                boolean reshuffle = true;
                if ((playlist != null) && servicePlaylist.hasSameOrder(playlist)) {
                    reshuffle = false;
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the saved mode is in place before getShuffleMode
                // is next asked for it.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in colorOff, ONE_TRACK the repeat-one icon
     * in colorOn, and ALL_TRACKS the plain repeat icon in colorOn.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Update the repeat button
        ImageView button =
            findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
            case OFF:
                button.setImageDrawable(getResources()
                    .getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(
                        colorOff, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources()
                    .getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources()
                    .getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.getAttributeColor(Audio192777.this,
                                                     com.welvovio.qari.murottal.alquran.R.attr.colorPrimary);
                button.setColorFilter(color);
                button.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources()
                    .getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service is told first, then the local playlist, so both agree; the mode name is stored
     * under REPEAT_MODE for loadRepeatPref. A toast appears only for non-empty text, so the
     * options-menu callers, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Repeat mode changed
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal by back or by touching outside, so every way out of the
     * dialog reaches one of the two listeners.
     */
    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create();
        dialog.show();
    }

    /**
     * Exactly one of the two buttons ends up visible. The pause button shows only when playback is
     * running and the service holds this activity's playlist. Example: the service is playing
     * another playlist, so isPlaying is true but the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isCurrentPlaylistPlaying());

        // Play button
        if (playButton == null) {
            playButton = findViewById(com.welvovio.qari.murottal.alquran.R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton =
                findViewById(com.welvovio.qari.murottal.alquran.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the URI differs from the last one checked
    private boolean isCacheFilePresent(String fileName) {
        // True only when the cache service is bound, the name is non-empty, and a file exists at
        // the path the cache service gives for that name. It touches the file system and is called
        // from CacheSyncTask's background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri gives false. Any other uri gives true unless it equals lastBadUrl.
     */
    private boolean isNotLastBadUrl(String uri) {
        return uri != null && ! uri.equals(lastBadUrl);
    }

    /**
     * Stores the pending request, then asks the user to open the system screen that grants
     * write-settings access to this package. The answer returns through onActivityResult with
     * request code 50, which continues to requestStoragePermission when access was granted.
     * Declining or cancelling resets both pending fields.
     */
    private void requestWriteSettings(int type, int position) {
        // Set the pending context menu parameters
        pendingRequestType = type;
        pendingTrackIndex = position;

        String message =
            getString(com.welvovio.qari.murottal.alquran.R.string.write_settings_permission_request);
        showConfirmDialog(message,
                          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog,
                                      int which) {
                switch (which) {
                default:
                     pendingRequestType = -1;
                     pendingTrackIndex = -1;
                     break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel ringtone, notification or alarm request
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Go to the settings activity
                    Intent intent =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.welvovio.qari.murottal.alquran"));
                    startActivityForResult(intent, 50);
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Cancel ringtone, notification or alarm request
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Pushes a freshly loaded or expanded playlist to the service; when the receivers call
        // this, the playlist field already holds loadedPlaylist. If the service playlist does not
        // match it and is not the same playlist either, the method returns without touching the
        // service, so playback of another playlist goes on. prepareComparison runs before matches
        // is called.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Restore the saved current track
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    // Carries the service's current track into the loaded playlist: the service's
                    // index is kept when the item there is the service's current item, otherwise
                    // the loaded playlist is searched for that item, first with indexOf and then
                    // by uri. Example: service index -1 and a current item whose uri sits at
                    // position 2 of the loaded playlist gives 2. An index that stays -1 or is out
                    // of range leaves the loaded playlist's own current index.
                    if (currentItemIndex == -1 ||
                        ! AudioItem.areSame(servicePlaylist.getItem(currentItemIndex),
                                            audioService.getCurrentItem())) {
                        AudioItem audioItem =
                            audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentItemIndex = loadedPlaylist.indexOf(audioItem);
                            if (currentItemIndex == -1) {
                                currentItemIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentItemIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentItemIndex)) {
                        loadedPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                // The playback state is copied even when the playlists match, so the list shows
                // the right state for the current track.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the one cached toast gets the text and is shown.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Computes colorOn and colorOff and tints the controls. titleColor -1 means use the toolbar
     * theme's text color; if the theme attribute is missing, colorOn keeps its previous value.
     * colorOff is the theme's inactive variant of colorOn, or equal to it without a toolbar theme.
     * Playback buttons and the title and time texts get colorOn, the shuffle and repeat indicators
     * colorOff.
     */
    private void applyTheme(int titleColor) {
        // Text color
        if (titleColor == -1) {
            // Use the theme's title color
            int themeResId = ThemeUtils.getAttributeResourceId(
                                     this, com.welvovio.qari.murottal.alquran.R.attr.toolbar_theme);
            if (themeResId != 0) {
                titleColor =
                    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                colorOn = titleColor;
            }
        } else {
            colorOn = titleColor;
        }

        // Off color
        colorOff = colorOn;
        int themeResId = ThemeUtils.getAttributeResourceId(
                                 this, com.welvovio.qari.murottal.alquran.R.attr.toolbar_theme);
        if (themeResId != 0) {
            colorOff = ThemeUtils.getInactiveColor(
                               ThemeUtils.getThemedContext(this, themeResId), colorOn);
        }

        // Apply the calculated color to music control buttons
        // Play button
        ImageView button = findViewById(com.welvovio.qari.murottal.alquran.R.id.play);
        if (button != null) {
            button.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        button = findViewById(com.welvovio.qari.murottal.alquran.R.id.pause);
        if (button != null) {
            button.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        // Track title text
        TextView titleText = findViewById(com.welvovio.qari.murottal.alquran.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(colorOn);
        }

        // Current time
        titleText = findViewById(com.welvovio.qari.murottal.alquran.R.id.time_current);
        if (titleText != null) {
            titleText.setTextColor(colorOn);
        }

        // Previous
        button = findViewById(com.welvovio.qari.murottal.alquran.R.id.prev);
        if (button != null) {
            button.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        // Next
        button = findViewById(com.welvovio.qari.murottal.alquran.R.id.next);
        if (button != null) {
            button.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        button = findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        button = findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        titleText = findViewById(com.welvovio.qari.murottal.alquran.R.id.time_total);
        if (titleText != null) {
            titleText.setTextColor(colorOn);
        }
    }

    // Set the ringtone from the track
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, position valid, item
        // not a live stream, and for TYPE_RINGTONE a phone service; each failure shows a long
        // toast and stops. Otherwise SetRingtoneService gets the item, the playlist folder and the
        // type. A position of -1, as after the pending fields are reset, fails isValidIndex and
        // shows the selected-item error.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Cannot set a live stream as the ringtone
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message =
                            getString(com.welvovio.qari.murottal.alquran.R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (! hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                       com.welvovio.qari.murottal.alquran.R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Use a service to set the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message =
                getString(com.welvovio.qari.murottal.alquran.R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String text) {
        // Update the total time value
        if (totalTimeView == null) {
            totalTimeView =
                findViewById(com.welvovio.qari.murottal.alquran.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the position as current, takes the item from the list adapter, and only then talks to
     * the service: it pushes the playlist, clears the error count and resume flag, and starts the
     * play action with TRACK_INDEX. Without an adapter item or a service reference nothing is
     * sent. titleView is nulled so setTitle finds the title view again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter =
            (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setShouldResume(false);
            Intent intent = new Intent(
                                audioService.getPlayAction(), null,
                                this, audioService.getClass());
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", position);
            startService(intent);

            // New item selected
            titleView = null;
            // Binding here covers a play request made while the connection is down; the same
            // intent is used for the bind, and refreshPlaybackUi then runs from onServiceConnected
            // instead of here.
            if (! serviceBound) {
                bindRequested = true;
                bindService(
                        intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(final String text) {
        // Update the current time
        if (currentTimeView == null) {
            currentTimeView =
                findViewById(com.welvovio.qari.murottal.alquran.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Creates the analytics event name
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value, so callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(com.welvovio.qari.murottal.alquran.R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(com.welvovio.qari.murottal.alquran.R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(com.welvovio.qari.murottal.alquran.R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated before the view lookup, so saved state and the no_track comparisons
     * see the newest text even when the title view is absent.
     */
    private void setTitle(final String text) {
        statusText = text;
        // Update the title
        if (titleView == null) {
            titleView = findViewById(com.welvovio.qari.murottal.alquran.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sends the EXPAND action with the resource arrays for files, titles, descriptions and types,
     * and asks the manager to save the result. A track-less playlist with the name used in
     * onCreate, the current modes and this activity's class is installed as the manager's current
     * playlist before the intent goes out. The refresh progress shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        // Get the additional items from the playlist manager service
        Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(),
                                   Audio192777_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio192777/playlist_9";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio192777_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID", com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_files);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID", com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_titles);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_descriptions);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_types);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME",
                        "Audio192777_playlist.json");
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Installs the adapter on the first call, with this activity as all three listeners, and
     * otherwise hands the current playlist to the existing adapter; then restores the saved scroll
     * position. It also settles autoplay requests that were waiting for the playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter =
                new AudioListAdapter(this, this, this, playlist,
                                    com.welvovio.qari.murottal.alquran.R.layout.audio_list_row_audio192777);
            recyclerView.setAdapter(adapter);
        } else {
            // Refresh
            AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        // Start a new track if autoplay is on
        if ((playlist != null) && (audioService != null)) {
            // An autoplay request is honoured only when the service is stopped, or paused on a
            // different playlist; in any other case it is dropped rather than kept. Example:
            // autoPlayTrack 2 while the service is playing plays nothing and resets autoPlayTrack
            // to -1. Without a service both requests stay for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (! pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, unlike saveScroll and
     * restoreScroll, which use getPreferences and therefore a file tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.welvovio.qari.murottal.alquran.AudioActivity",
                    Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatPref returns OFF when nothing is stored, so the playlist and service fallbacks
     * below apply only when getPrefs returns null; the same holds for getShuffleMode with
     * SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();

        // Not saved in prefs, use the current mode
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();

        // Not saved in prefs, use the current mode
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stored values come from mode.name(), so valueOf maps them back; a stored string that names
     * no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * With nothing saved the index defaults to 0, the top of the list.
     */
    private void restoreScroll() {
        // Set the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            // Restore the scroll position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible position, or 0 when none is fully visible, for example
     * when one row is taller than the list. The playlist's state name and current index go into
     * the same file under "playerState" and "currentTrack".
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save the scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar =
                findViewById(com.welvovio.qari.murottal.alquran.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped; the UI updates driven by the service are gated on this test.
     */
    private boolean isCurrentPlaylistPlaying() {
        // The service's playlist is the one shown by this activity
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so access is taken as given.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone; a missing manager
     * is treated as a phone being present.
     */
    private boolean hasPhoneService() {
        boolean present = true;
        android.telephony.TelephonyManager manager =
            (android.telephony.TelephonyManager)getSystemService(
                                                    Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == android.telephony.TelephonyManager.PHONE_TYPE_NONE) {
                present = false;
            }
        }
        return present;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and every other state make the ringtone actions refuse
     * with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return
            Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh item's action view shows the refresh progress. When the menu has not
     * been built yet, progressWhenReady asks onCreateOptionsMenu to do this once the item exists.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred request, so a
     * later menu build does not bring the progress back.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up afresh on each call. With this activity's playlist in the service,
     * the bar is enabled and set from the service's duration and position, the title is replaced
     * only when missing or showing no_track, the update chain starts while playing, and a seek
     * listener is installed. Otherwise the times reset to 0:00, the title shows no_track, the bar
     * is disabled, blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar =
            findViewById(com.welvovio.qari.murottal.alquran.R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaying =
                (audioService != null) && isCurrentPlaylistPlaying();
            if (isPlaying) {
                // Update the seek bar to reflect the player state
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the status bar
                    if ((titleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(com.welvovio.qari.murottal.alquran.R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // Update the current time
                        String timeText = TimeFormatter.format(position);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);

                        // Update the current time
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known and is shown as 0:00.
                    setTotalTime((duration != -1) ?
                                     TimeFormatter.format(duration) : "0:00");

                    // Update the seek bar position
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for user drags and only while the service still holds
                // this playlist; the time label follows a user drag in either case.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void
                    onProgressChanged (SeekBar seekbar,
                                       int progress,
                                       boolean fromUser) {
                        // Seek the track
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void
                    onStartTrackingTouch (SeekBar seekbar) {
                    }

                    @Override
                    public final void
                    onStopTrackingTouch (SeekBar seekbar) {
                    }
                });

                // Show the pause button if the audio service is playing
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Place the seek bar in a disabled state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update the pause button
                updatePlayPauseButtons(false);

                // Clear the time
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Clear the title
                setTitle(getString(com.welvovio.qari.murottal.alquran.R.string.no_track));

                // Stop blinking the current time
                showCurrentTime();

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is installed as the manager's current playlist before the SAVE intent goes out,
     * with the same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.action.SAVE", null, this,
                                   Audio192777_PlaylistManager.class);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio192777_playlist.json");
        Audio192777_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stopping the blinker alone could leave the time hidden mid-blink, so the view is made
     * visible as well.
     */
    private void showCurrentTime() {
        // Stop blinking and show the current time
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position is played through playTrack and the play
     * is logged.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        // Play the selected track
        playTrack(position);

        // Log play
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio192777");
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Track info is offered only when the item exists, and a position outside the
     * playlist gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Make sure the tapped position is valid
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // Track info
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                         com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                         com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                         com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                         com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                         com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.welvovio.qari.murottal.alquran.R.string.Audio192777_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.welvovio.qari.murottal.alquran.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If access is
     * now granted and a request is pending, the storage permission step follows; otherwise the
     * pending request is dropped. Every result is still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    // Start the file write permission request
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Reset the pending context menu parameters
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play pushes the playlist and starts the play action at the
     * current index, or 0 without a playlist, so a playlist with no current track sends -1. Pause
     * and stop go to the service whatever playlist it holds. Previous and next go through the
     * service only when it holds this playlist; otherwise they just move the local track pointer
     * and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            // Media control buttons
            int buttonId = v.getId();
            if (buttonId == com.welvovio.qari.murottal.alquran.R.id.play) {
                // Play button
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null, this, audioService.getClass());
                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log play
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio192777");
                }
            } else if (buttonId == com.welvovio.qari.murottal.alquran.R.id.pause) {
                // Pause button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == com.welvovio.qari.murottal.alquran.R.id.stop) {
                // Stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == com.welvovio.qari.murottal.alquran.R.id.prev) {
                // Prev button
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();  // Just move the track pointer
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == com.welvovio.qari.murottal.alquran.R.id.next) {
                // Next button
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvanceReason.MANUAL);  // Just advance the track pointer
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == com.welvovio.qari.murottal.alquran.R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved
                    // mode, with a toast naming the new state.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(com.welvovio.qari.murottal.alquran.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(com.welvovio.qari.murottal.alquran.R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == com.welvovio.qari.murottal.alquran.R.id.indicator_repeat) {
                // Cycle repeat mode
                Playlist.RepeatMode originalMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (originalMode) {
                case OFF:
                    setRepeatMode(
                          Playlist.RepeatMode.ONE_TRACK,
                          getString(com.welvovio.qari.murottal.alquran.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                          Playlist.RepeatMode.ALL_TRACKS,
                          getString(com.welvovio.qari.murottal.alquran.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(com.welvovio.qari.murottal.alquran.R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id the action, as set by
     * onCreateTrackContextMenu. Groups 1 to 3 first make sure settings may be written, then go
     * through the storage permission. Group 6 starts the track info lookup. An unknown group is
     * passed to super, while a position of -1 skips all of this.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                // Before API 23 canWriteSettings is true, so these requests go straight to the
                // storage permission step.
                case 1:  // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:  // Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:  // Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Shares a text built by describeTrack for the chosen row, falling back to the
                // app's source name when that text is empty; a missing playlist or item shows an
                // error toast and no share sheet.
                case 4: {  // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String info = describeTrack(audioItem);
                                if (info.length() == 0) {
                                    info = getString(com.welvovio.qari.murottal.alquran.R.string.listening_to,
                                                     SourceNames.getSourceName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, info);
                            } else {
                                Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Group 11 downloads a remote, non-live track and plays it once ready. The play
                // request is wrapped in a PendingIntent for AudioService carrying the index,
                // player type 0, the playlist id, the manager's action prefix, the title when
                // non-empty, and a second PendingIntent that reloads this playlist file; each
                // PendingIntent takes its own request code from RequestCodes.next(). The download
                // goes to the bound cache service, or as a DOWNLOAD intent with AUTOPLAY set when
                // none is bound.
                case 11: {
                    // Download the selected track and play it when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isRemote() &&
                            ! audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent =
                                new Intent(
                                    "com.welvovio.qari.murottal.alquran.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX",
                                                position);
                            playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE",
                                                0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_MANAGER_PREFIX", Audio192777_PlaylistManager.getActionPrefix());
                            if ((title != null) && ! title.isEmpty()) {
                                playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                Audio192777_PlaylistManager.createLoadIntent(this, "Audio192777_playlist.json");
                            playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                                               requestCode,
                                                               playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent autoplayIntent =
                                        new Intent(
                                          "com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD",
                                          null, getApplicationContext(), AudioCacheService.class);
                                    autoplayIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI",
                                                             audioItem.uri);
                                    autoplayIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY",
                                                             true);
                                    autoplayIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(autoplayIntent);
                                }

                                // Log play
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio192777");
                            } else {
                                Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Group 12 downloads without autoplay, under the same remote and non-live
                // conditions, through the bound service or a DOWNLOAD intent.
                case 12: {
                    // Cache the selected track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI",
                                                audioItem.uri);
                                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                }
                // Group 13 can cancel only through the bound cache service; without it the request
                // does nothing.
                case 13: {
                    // Cancel the download of the selected track
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both simply play the chosen track and log the play.
                case 14:
                case 15: {
                    // Play the track
                    playTrack(position);

                    // Log play
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio192777");
                    break;
                }
                // Groups 16 and 17 act only when the service holds this playlist and the chosen
                // position is its current track, so the menu of another row cannot pause or stop
                // the playing one.
                case 16: {
                    // Pause the playing track (if it is the selected item)
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setShouldResume(false);
                        Intent intent =
                            new Intent(audioService.getPauseAction(),
                                       null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // Stop the playing track (if it is the selected item)
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setShouldResume(false);
                        Intent intent =
                            new Intent(audioService.getStopAction(),
                                       null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Group 18 rewinds the current track in the service and clears its saved progress
                // in the cache; for any other row it only clears the saved progress, which needs
                // the cache service. The list is redrawn only when something changed.
                case 18: {
                    // Rewind the selected track to the start
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached copy through the bound service, or with a DELETE
                // intent when none is bound.
                case 19: {
                    // Delete the cached copy of the selected track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI",
                                                audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track information
                AudioItem audioItem = playlist.getItem(position);
                // The item is recorded before showDialog(3), because onPrepareDialog reads
                // gettingTrackInfo to decide which lookup to start.
                if (audioItem != null) {
                    // Start the Get Track Info dialog
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in order: music controls inflated from a stub, click listeners, the list
     * and its layout manager, saved state, the autoplay request from the launching intent, then
     * the playlist, and finally the ad banner, the display rotation and the colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.welvovio.qari.murottal.alquran.R.string.Audio192777_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(com.welvovio.qari.murottal.alquran.R.id.music_controls);
        // NO_ID as the inflated id leaves the inflated controls with the id they have in their own
        // layout; if inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(com.welvovio.qari.murottal.alquran.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(com.welvovio.qari.murottal.alquran.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.welvovio.qari.murottal.alquran.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(com.welvovio.qari.murottal.alquran.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(com.welvovio.qari.murottal.alquran.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(com.welvovio.qari.murottal.alquran.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = SourceNames.getDefaultSourceId(this);
        }

        // Restore the saved state
        boolean restoringTrackInfo;
        // Track info counts as being restored when the dialog was showing or a lookup was pending;
        // the playlist is then requested with a max age of 0 further down.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity, for
        // example after a rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Build or load the playlist
        if (! Audio192777_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is not busy, an expandable playlist is loaded through it and
            // arrives later by broadcast, while a fixed one is built here from the four resource
            // arrays, given the current modes and shown at once through refreshAdapter.
            playlistExpandable = Playlist.isExpandable(this, com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_types,
                                                       com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expire saved titles after 24 hours unless track info is being restored
                loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio192777/playlist_9";
                Playlist.PlaylistBuilder trackBuilder = builder.loadTracks(this, com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_files,
                        com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_titles,
                        com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_descriptions,
                        com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy its coming broadcast delivers the playlist; on a fresh
            // start the expandable flag is computed here, on recreation the saved flags stay, and
            // a running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_types,
                        com.welvovio.qari.murottal.alquran.R.array.Audio192777_track_files);
            }
            if (Audio192777_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(com.welvovio.qari.murottal.alquran.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // Records the rotation of the default display at creation time.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Colors are applied last, after the controls exist; onToolbarSwatchReady applies them
        // again once a swatch is known.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog discards that dialog, while
     * onPrepareDialog runs on every show. Dialog 2 is the track info dialog around the inflated
     * audio_track_info view, kept in trackInfoView for refreshTrackInfoViews and
     * onSaveInstanceState; both of its exits clear showingTrackInfo. Dialog 3 is the indeterminate
     * progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
         case 2:
             LayoutInflater factory = LayoutInflater.from(
                         this);
             trackInfoView = factory.inflate(
                         com.welvovio.qari.murottal.alquran.R.layout.audio_track_info,
                             null);

             dialog = new AlertDialog.Builder(this)
                     .setTitle(com.welvovio.qari.murottal.alquran.R.string.track_info_dialog_title)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    showingTrackInfo = false;
                                }
                             })
                     .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                             })
                     .create();
             break;
         case 3:
             ProgressDialog progress = new ProgressDialog(this);
             dialog = progress;
             progress.setMessage(getString(
                                 com.welvovio.qari.murottal.alquran.R.string.getting_track_info));
             progress.setIndeterminate(true);
             progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                 @Override
                 public final void onCancel (DialogInterface dialogInterface)
                 {
                     // Cancelling stops the lookup and removes the dialog, so the next
                     // showDialog(3) builds it again and its prepare step starts a new lookup.
                     // With no task in flight, the cancel leaves the fields as they are.
                     if (infoTask != null) {
                         // Cancel the lookup
                         infoTask.cancel(true);
                         infoTask = null;
                         gettingTrackInfo = null;
                         removeDialog(3);
                     }
                 }
             });
             break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar only when shareAvailable and removed otherwise. The
     * refresh item stays only when needRefreshAction; its reference is kept for showRefreshItem,
     * and a deferred progress request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the Audio-specific options
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.welvovio.qari.murottal.alquran.R.menu.audio_list_options_menu, menu);

        boolean showShareInActionBar = shareAvailable;
        if (showShareInActionBar) {
            MenuItem shareItem = menu.findItem(com.welvovio.qari.murottal.alquran.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.welvovio.qari.murottal.alquran.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.welvovio.qari.murottal.alquran.R.id.share);
        }
        if (needRefreshAction) {
            // Get a reference to the refresh menu item
            refreshItem = menu.findItem(com.welvovio.qari.murottal.alquran.R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.welvovio.qari.murottal.alquran.R.id.refresh);
        }
        // Get the generic options from the superclass
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(com.welvovio.qari.murottal.alquran.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels a running lookup and drops references; the blinker is stopped so no toggle runs
     * after the views are gone.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    // Handle menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for items handled here; the shuffle items and unknown ids get their result
        // from super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {
        case com.welvovio.qari.murottal.alquran.R.id.goto_current_track:
            Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case com.welvovio.qari.murottal.alquran.R.id.refresh:
            // Refresh menu item tapped
            saveScroll();
            // The scroll position saved just before lets refreshAdapter return to the same place
            // once the expanded playlist arrives.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio192777");
            handled = true;
            break;
        case com.welvovio.qari.murottal.alquran.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case com.welvovio.qari.murottal.alquran.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case com.welvovio.qari.murottal.alquran.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case com.welvovio.qari.murottal.alquran.R.id.share: {
            // Share menu item tapped
            String info = "";
            // Share text prefers the service's now-playing text plus the current item's link, then
            // the playlist's current item, then the app's source name. Example: now playing "T"
            // with a linked item gives the listening_to text for "T", a space and the uri.
            if ((audioService != null) && audioService.hasTrack()) {
                // Include information about the current audio item
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    ! title.equals(getString(com.welvovio.qari.murottal.alquran.R.string.no_track))) {
                    info = getString(com.welvovio.qari.murottal.alquran.R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.hasLink()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Else include information about the current item in the playlist
                info = describeTrack(playlist.getCurrentItem());
            }
            if (info.length() == 0) {
                // Share the name of this app, if no other information is
                // available
                info = getString(com.welvovio.qari.murottal.alquran.R.string.listening_to,
                                 SourceNames.getSourceName(this, sourceId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, info);
            startActivity(intent);
            handled = true;
            break;
        }
        case com.welvovio.qari.murottal.alquran.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case com.welvovio.qari.murottal.alquran.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case com.welvovio.qari.murottal.alquran.R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause, and the retaining flag set by
     * onRetainCustomNonConfigurationInstance is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save scroll position
        saveScroll();

        // Reset the retaining flag
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the track info fields each time it is shown; dialog 3 starts
        // the lookup for gettingTrackInfo.
        if (id == 2) {
             refreshTrackInfoViews();
        } else if (id == 3) {
             // Chooses the lookup for the item being prepared. Live streams go to
             // RemoteTrackInfoTask, assets go to AssetTrackInfoTask, and everything else goes to
             // StreamTrackInfoTask. Every path ends by closing this dialog.
             final AudioItem item = gettingTrackInfo;
             // Each started lookup is stored in infoTask, so cancelling dialog 3 or destroying the
             // activity can stop it.
             if (item != null) {
                 if (item.type.isLiveStream()) {
                     // A live stream whose uri equals lastBadUrl is not fetched again. The dialog
                     // shows the item's own info with empty StreamStats.
                     if (isNotLastBadUrl(item.uri)) {
                        // Get the Shoutcast metadata
                        gettingTrackInfo = item;
                        OnTrackInfoTaskCompleteListener downloadListener =
                            new TrackInfoDownloadCallback(this, item);
                        RemoteTrackInfoTask downloadTask =
                            new RemoteTrackInfoTask(
                                    downloadListener);
                        // The stream lookup runs on the item's uri, and its callback receives this
                        // activity and the item.
                        infoTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Nothing new to fetch, so immediately present the results
                    showTrackInfo(item, StreamStats.empty());
                    return;
                 }

                 // Get track or asset info
                 gettingTrackInfo = item;
                 OnTrackInfoTaskCompleteListener infoListener =
                     new TrackInfoLoadedListener(this, item);

                 if (item.isAsset()) {
                     AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(infoListener);
                     infoTask = assetInfoTask;
                     try {
                         String fromUri = item.uri;
                         // a lookup restored with the screen may come before its playlist
                         String folderName = playlist != null ? playlist.folder : null;
                         // Asset path example: folder "audio" with uri "a.mp3" gives
                         // "audio/a.mp3". A null or empty folder leaves the uri as it is.
                         String path = folderName != null && ! "".equals(folderName)
                             ? folderName + "/" + fromUri : fromUri;
                         // openFd throws IOException when the asset cannot be opened; the catch
                         // then clears the lookup state and posts ShowTrackInfoRunnable for the
                         // item instead of running the task.
                         assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                         return;
                     } catch (IOException e) {
                         e.printStackTrace();
                         infoTask = null;
                         gettingTrackInfo = null;
                         if (uiHandler != null) {
                             uiHandler.post(new ShowTrackInfoRunnable(this, item));
                         }
                         return;
                     }
                 }

                 // Remote track information
                 StreamTrackInfoTask remoteInfoTask = new StreamTrackInfoTask(infoListener);
                 // Items that are neither live streams nor assets use StreamTrackInfoTask on their
                 // uri.
                 infoTask = remoteInfoTask;
                 remoteInfoTask.execute(new String[]{item.uri});
                 return;
             }
             // Reached with no item to look up, which the user is told. The removal is posted, so
             // it runs after this prepare call returns.
             if (uiHandler != null) {
                 uiHandler.post(new TrackInfoErrorRunnable(this));
             }
        }
    }

    // Fills the track info dialog's views from the track info fields, once it is inflated
    void refreshTrackInfoViews() {
             // Fill in the track info dialog
             if (showingTrackInfo && trackInfoView != null) {
                 // Track title
                 TextView titleText =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.title_text);
                 // Runs only while the dialog is meant to show and its view exists. The title
                 // falls back to track_has_no_title when empty.
                 if (titleText != null) {
                     titleText.setText(
                       (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                           getString(com.welvovio.qari.murottal.alquran.R.string.track_has_no_title));
                 }

                 // Artist
                 View artistHeading =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.artist_heading);
                 View artistLine =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.artist_line);
                 TextView artistText =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.artist_text);
                 // Artist, album, year, stream details and description each show heading, divider
                 // line and text when their string is non-empty and are set to GONE otherwise, so
                 // a section from an earlier track never stays visible.
                 if (trackInfoArtist != null &&
                     trackInfoArtist.length() > 0) {
                     if (artistHeading != null) {
                         artistHeading.setVisibility(View.VISIBLE);
                     }
                     if (artistLine != null) {
                         artistLine.setVisibility(View.VISIBLE);
                     }
                     if (artistText != null) {
                         artistText.setText(trackInfoArtist);
                         artistText.setVisibility(View.VISIBLE);
                     }
                 } else {
                     // Hide the heading and text views
                     if (artistHeading != null) {
                         artistHeading.setVisibility(View.GONE);
                     }
                     if (artistLine != null) {
                         artistLine.setVisibility(View.GONE);
                     }
                     if (artistText != null) {
                         artistText.setVisibility(View.GONE);
                     }
                 }

                 // Album
                 View albumHeading =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.album_heading);
                 View albumLine =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.album_line);
                 TextView albumText =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.album_text);
                 if (trackInfoAlbum != null &&
                     trackInfoAlbum.length() > 0) {
                     if (albumHeading != null) {
                         albumHeading.setVisibility(View.VISIBLE);
                     }
                     if (albumLine != null) {
                         albumLine.setVisibility(View.VISIBLE);
                     }
                     if (albumText != null) {
                         albumText.setText(trackInfoAlbum);
                         albumText.setVisibility(View.VISIBLE);
                     }
                 } else {
                     // Hide the heading and text views
                     if (albumHeading != null) {
                         albumHeading.setVisibility(View.GONE);
                     }
                     if (albumLine != null) {
                         albumLine.setVisibility(View.GONE);
                     }
                     if (albumText != null) {
                         albumText.setVisibility(View.GONE);
                     }
                 }

                 // Year
                 View yearHeading =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.year_heading);
                 View yearLine =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.year_line);
                 TextView yearText =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.year_text);
                 if (trackInfoYear != null &&
                     trackInfoYear.length() > 0) {
                     if (yearHeading != null) {
                         yearHeading.setVisibility(View.VISIBLE);
                     }
                     if (yearLine != null) {
                         yearLine.setVisibility(View.VISIBLE);
                     }
                     if (yearText != null) {
                         yearText.setText(trackInfoYear);
                         yearText.setVisibility(View.VISIBLE);
                     }
                 } else {
                     // Hide the heading and text views
                     if (yearHeading != null) {
                         yearHeading.setVisibility(View.GONE);
                     }
                     if (yearLine != null) {
                         yearLine.setVisibility(View.GONE);
                     }
                     if (yearText != null) {
                         yearText.setVisibility(View.GONE);
                     }
                 }

                 // Shoutcast information
                 View shoutcastHeading =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.shoutcast_heading);
                 View shoutcastLine =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.shoutcast_line);
                 TextView shoutcastText =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.shoutcast_text);
                 if (trackInfoShoutcast != null &&
                     trackInfoShoutcast.length() > 0) {
                     if (shoutcastHeading != null) {
                         shoutcastHeading.setVisibility(View.VISIBLE);
                     }
                     if (shoutcastLine != null) {
                         shoutcastLine.setVisibility(View.VISIBLE);
                     }
                     if (shoutcastText != null) {
                         shoutcastText.setText(trackInfoShoutcast);
                         shoutcastText.setVisibility(View.VISIBLE);
                     }
                 } else {
                     // Hide the heading and text views
                     if (shoutcastHeading != null) {
                         shoutcastHeading.setVisibility(View.GONE);
                     }
                     if (shoutcastLine != null) {
                         shoutcastLine.setVisibility(View.GONE);
                     }
                     if (shoutcastText != null) {
                         shoutcastText.setVisibility(View.GONE);
                     }
                 }

                 // Description
                 View descriptionHeading =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.description_heading);
                 View descriptionLine =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.description_line);
                 TextView descriptionText =
                     trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.description_text);
                 if (trackInfoDescription != null &&
                     trackInfoDescription.length() > 0) {
                     if (descriptionHeading != null) {
                         descriptionHeading.setVisibility(View.VISIBLE);
                     }
                     if (descriptionLine != null) {
                         descriptionLine.setVisibility(View.VISIBLE);
                     }
                     if (descriptionText != null) {
                         descriptionText.setText(trackInfoDescription);
                         descriptionText.setVisibility(View.VISIBLE);

                         // Restore the saved scroll position
                         final ScrollView
                             scrollView =
                                 trackInfoView.findViewById(
                                    com.welvovio.qari.murottal.alquran.R.id.scrollview);
                         if (scrollView != null) {
                             // Posting applies the scroll after the new text has been laid out; it
                             // is restored only when there is a description to show.
                             scrollView.post(new Runnable() {
                                 @Override
                                 public final void run() {
                                     scrollView.scrollTo(
                                                     0, trackInfoScrollY);
                                 }
                             });
                         }
                     }
                 } else {
                     // Hide the heading and text views
                     if (descriptionHeading != null) {
                         descriptionHeading.setVisibility(View.GONE);
                     }
                     if (descriptionLine != null) {
                         descriptionLine.setVisibility(View.GONE);
                     }
                     if (descriptionText != null) {
                         descriptionText.setVisibility(View.GONE);
                     }
                 }
             }
    }

    /**
     * Checks the submenu item matching the current mode each time the menu is shown: any shuffle
     * mode other than SEQUENTIAL checks the "on" item, and any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct Shuffle Mode submenu item
        MenuItem menuItem = menu.findItem(com.welvovio.qari.murottal.alquran.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Get the current mode
                Playlist.ShuffleMode mode = getShuffleMode();

                int subId = com.welvovio.qari.murottal.alquran.R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subId = com.welvovio.qari.murottal.alquran.R.id.shuffle_mode_off;
                }

                // Select the item in the submenu
                MenuItem submenuItem = submenu.findItem(subId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        // Check the correct Repeat Mode submenu item
        menuItem = menu.findItem(com.welvovio.qari.murottal.alquran.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Get the current mode
                Playlist.RepeatMode mode = getRepeatMode();

                // Select the corresponding submenu item
                int subId = com.welvovio.qari.murottal.alquran.R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    subId = com.welvovio.qari.murottal.alquran.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subId = com.welvovio.qari.murottal.alquran.R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                // Select the item in the submenu
                MenuItem submenuItem = submenu.findItem(subId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestStoragePermission. A grant sets
     * that sound for pendingTrackIndex; an empty grantResults, as for an interrupted request,
     * counts as a denial. The pending request is cleared afterwards for every code, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Handle the request based on the type
        switch (requestCode) {
        case 1: {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingTrackIndex,
                                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingTrackIndex,
                                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingTrackIndex,
                                    RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode,
                                             permissions,
                                             grantResults);
        }
        }

        // Reset the pending request
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status expands again, and a
     * SAVED one reloads with a limit of 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int.
     * Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or expand the playlist
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio192777_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Expire existing titles every 24 hours
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the ones onCreate reads back. The dialog's scroll offset is captured only while
     * it is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds AudioService unless a bind is held or pending,
     * starts and binds the cache service, registers the three local receivers and refreshes the
     * controls; onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the user-selected audio player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
            bindService(
                intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the cache service, which keeps running after onStop unbinds it
        if (! cacheBound) {
            cacheBound = true;
            Intent cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.START", null,
                                            getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioReceiver == null) {
            // Only broadcasts sent through the same LocalBroadcastManager reach these receivers.
            IntentFilter filter =
                new IntentFilter("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                        "com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(
                                    audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                            "com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                                       ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                           "com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                                          playlistReceiver, filter);
            }
        }

        // Refresh the playback UI
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views and hides
     * the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && ! Audio192777_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release the audio service connection
        if (bindRequested) {
            // Unbound whenever bindService was called, also while the bind is still pending.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                                       ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                                          playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * swatchColor -1 means no swatch was found, and the control background is left as it is;
     * titleColor goes to applyTheme, where -1 again means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int titleColor) {
        // Tint the added controls if the Toolbar color was
        // determined
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Tint the music player background
            LinearLayout controls = findViewById(com.welvovio.qari.murottal.alquran.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.welvovio.qari.murottal.alquran.R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
               extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both install the manager's
     * current playlist while keeping the current shuffle and repeat modes; NOT_LOADED starts an
     * expansion; an ERROR with status ERROR_EXPANDING hides the refresh progress; SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver
               extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Check the intent action
            String action = intent.getAction();
            // syncService is decided before the playlist field is replaced, because it compares
            // the service against the old playlist; a service with no playlist also follows.
            if ("com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service's playlist should follow the loaded one
                boolean syncService = ((audioService != null) &&
                                       (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the current playlist and state
                Playlist newPlaylist =
                    Audio192777_PlaylistManager.getCurrentPlaylist();
                // The modes were read before the swap and are written onto the new playlist, so a
                // load never changes the user's shuffle or repeat choice.
                if (newPlaylist != null) {
                    // Restore the repeat and shuffle modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshAdapter();

                    // Reflect the shuffle and repeat modes in the UI
                    updateModeIcons();

                    // Saving at once writes the playlist back with the kept modes.
                    savePlaylist();

                    if (syncService) {
                        // Sync the service's playlist with the loaded one
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if it was not saved
                expandPlaylist();
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service's playlist should follow the expanded one
                boolean syncService = ((audioService != null) &&
                                       (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the current playlist and state
                Playlist newPlaylist =
                    Audio192777_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Restore the repeat and shuffle modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshAdapter();

                    // Reflect the shuffle and repeat modes in the UI
                    updateModeIcons();

                    if (syncService) {
                        // Sync the service's playlist with the expanded one
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh progress always stops
                // after an expansion.
                hideRefreshItem();
                return;
            }
            if (! "com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error =
                    intent.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                     case ERROR_EXPANDING:
                         hideRefreshItem();
                         break;
                     default:
                         break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast, and onStart registers no instance of it.
     */
    public class AudioCacheServiceReceiver
               extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies AudioService broadcasts into the controls, but only while the service holds this
     * activity's playlist; broadcasts for any other playlist return at once.
     */
    public class AudioServiceReceiver
               extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts from other playlists
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and name an AudioService.PlaybackState constant. A null
                // or unknown name makes valueOf throw.
                String state =
                    intent.getStringExtra(
                           "com.welvovio.qari.murottal.alquran.extra.STATE");
                intent.getIntExtra(
                           "com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);

                // Update the UI
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing already shows the pause button and resets the time, before any
                // position is known.
                case Preparing:
                    if (audioService != null) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Stopped clears the title only when it shows something other than no_track, so
                // the no_track text stays in place.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    showCurrentTime();

                    // Clear the status display unless it already shows "no track"
                    if ((statusText != null) &&
                        ! statusText.equals(getString(com.welvovio.qari.murottal.alquran.R.string.no_track))) {
                        setTitle("");
                    }
                    break;

                // Playing refreshes everything from the service, which also restarts the progress
                // chain.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;

                // Paused keeps the time where it is but makes it blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // The list is redrawn after every state broadcast so rows can show the new state.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek extra defaults to 0 when absent.
            if ("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra(
                               "com.welvovio.qari.murottal.alquran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the updated track title
                String title =
                    intent.getStringExtra(
                          "com.welvovio.qari.murottal.alquran.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track; while the service is stopped, an incoming title
                // is blanked when the current text is not no_track. Example: stopped, statusText
                // "T" and incoming "U" gives an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(com.welvovio.qari.murottal.alquran.R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           ! statusText.equals(getString(com.welvovio.qari.murottal.alquran.R.string.no_track))) {
                    title = "";
                }

                // Update the title
                setTitle(title);
                return;
            }
            // TRACK_CHANGED needs nothing here; an ERROR shows its message as the title when one
            // is present.
            if (! "com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welvovio.qari.murottal.alquran.broadcast.ERROR".equals(action)) {
                String error =
                    intent.getStringExtra(
                           "com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Show the error message
                    setTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask
              extends AsyncTask {
        /**
         * Set before execute; doInBackground and onPostExecute reach the playlist, services and
         * list through it.
         */
        Audio192777 activity;

        /**
         * Runs off the main thread and reads the activity's playlist and services directly. For
         * each item with a cache entry it reconciles pins and states with the cache files and the
         * connection policy, queues downloads, and marks tracks that are no longer playing. The
         * Boolean result tells onPostExecute whether to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshNeeded = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Get the current connection policy
                boolean cacheAllowed =
                    ConnectionPolicy.isAllowed();
                boolean downloadsAllowed =
                    ConnectionPolicy.isAllowed();

                // With a service the full rules apply; without one only the pin rules in the
                // second loop run.
                if (activity.audioService != null) {
                    boolean samePlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // selectedItem is the service's current item only when the service holds this
                    // playlist; otherwise AudioItem.empty() is used.
                    AudioItem selectedItem = samePlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop between items.
                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSelectedItem = item.isSameAs(selectedItem);

                            if (activity.cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A pinned entry is kept only while the cache may be used and
                                // its file is still in the cache directory. Otherwise it loses the
                                // pin.
                                if (cacheItem.pinned) {
                                    if (! (cacheAllowed && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(fromUri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry becomes pinned when its file is present
                                    // and the cache may be used. Otherwise it falls back to NONE.
                                    // Both outcomes count as a change.
                                    if (cacheAllowed && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading when downloads are allowed and
                                // the track is remote and not live; PLAYING or STREAMING entries
                                // that are not the service's current item of this playlist become
                                // STOPPED.
                                if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download the track
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                           (! samePlaylist || ! isSelectedItem)) {
                                    // The track is no longer playing
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // Mirror the audio service's state for the selected item
                            if (samePlaylist && isSelectedItem) {
                                // Example: the service is playing this playlist's selected item
                                // from a stream, so the entry becomes STREAMING; paused gives
                                // PAUSED, and any other state skips the item without counting a
                                // change.
                                AudioCacheService cache;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(fromUri, state);
                                refreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a service the same pin rules apply, but nothing is downloaded and no
                    // playing state is touched. Each entry that is pinned without a usable file,
                    // or DOWNLOADED, counts as a change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (cacheAllowed && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return refreshNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread; the list is redrawn only when something changed, the task
            // was not cancelled and the list still exists.
            Boolean refreshNeeded = (Boolean)o;
            if (! isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
