/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through a bound AudioService
 * and manages downloaded copies through a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service for it, and the manager
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart
 * binds both services and registers three local receivers; onStop undoes these steps and saves an
 * expandable playlist. The service connections reconcile the screen's playlist with the service's
 * one, start any pending auto-play and launch CacheSyncTask, which corrects cache records on a
 * background thread. Buttons and per-row menus become service intents, and setting a ringtone
 * passes through a write-settings check and then a storage-permission check, with the menu group
 * and track parked in pendingRequestCode and pendingTrackIndex between prompts.
 */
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.welvovio.qari.murottal.alquran.Playlist.RepeatMode;
import com.welvovio.qari.murottal.alquran.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar and as the callback for the list adapter and
 * its row views. Row taps arrive in onTrackSelected, per-row menus are built in
 * onCreateTrackContextMenu and their choices are handled in onContextItemSelected.
 */
public class Audio192878 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnCreateContextMenuListener,
        AudioViewHolder.OnAdapterItemClickListener,
        AudioViewHolder.OnAdapterItemLongClickListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this screen shares one policy object; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentReachability sActivityPolicy = new AndromoActivity.ParentReachability();
    /**
     * -1 means no source chosen yet; onCreate replaces it with SourceNames.getDefaultSourceId, and
     * both share actions use that source's name as fallback text when no track can be described.
     */
    int stationId = -1;
    /**
     * The trackInfo fields hold the content of the track info dialog (id 2). showTrackInfoDialog
     * fills them, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate
     * carry them across recreation so a dialog open during rotation comes back with the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's description. It is read from the live ScrollView
     * when state is saved and applied by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether the shown title may be overwritten,
     * and it is saved with instance state.
     */
    private String statusText;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so a
     * start and stop pair never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * While a permission is being asked, pendingRequestCode holds the menu group (1 to 3) and
     * pendingTrackIndex the track position. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Started from the cache service connection; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background colour of the music controls bar; set only when onToolbarSwatchReady receives a
     * colour other than -1.
     */
    private int toolbarSwatchColor;
    /**
     * One Toast object reused by showToast, which only changes its text and shows it again.
     */
    private Toast toast = null;
    /**
     * accentColor tints the main controls and the title and time texts; iconTintColor tints
     * shuffle and repeat while they are off. Both literals are only starting values, since
     * applyColorTheme recomputes them from onCreate and again from onToolbarSwatchReady.
     */
    private int accentColor = 0xdfffffff;
    private int iconTintColor = 0xdfffffff;
    /**
     * The allowed flags gate both sides of the per-row menu: onCreateTrackContextMenu adds an
     * entry only when its flag is set, and onContextItemSelected checks the flag again before
     * acting. The ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Read in onCreateOptionsMenu to keep the toolbar share item as an always-shown icon or to
     * remove it.
     */
    private boolean shareMenuShown = false;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position; it stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
     * in instance state, and onCreate counts a restored value as a pending info request.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared once the result dialog is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status page gave no metadata; saved in instance state and
     * compared by isNotLastBadUrl before a new stream lookup. Being volatile, a write from any
     * thread is seen by the next read.
     */
    volatile String lastBadUrl;
    /**
     * True when the track list must go through the playlist manager service (load, expand, save)
     * instead of being built directly from the resource arrays. Playlist.isExpandable computes it
     * on a fresh start, and saved state restores it otherwise.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu applies it once refreshMenuItem is set.
     */
    private boolean progressWhenReady;
    /**
     * Null until the menu is built, and whenever the refresh action is not wanted, so
     * showRefreshAction falls back to the deferred flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists and
     * carried through saved state.
     */
    private boolean refreshActionNeeded;

    /**
     * Each run of the blink runnable flips this flag and applies it to the elapsed-time view, so
     * successive runs alternate visible and invisible. stopTimeBlink forces the view visible when
     * blinking ends.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created together with the activity, so its posts run on the thread that created the
     * activity. showTrackInfoDialog and the info lookup use it to run dialog work there.
     */
    private final Handler mainHandler = new Handler();
    private BlinkScheduler timeBlinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. onServiceConnected or refreshAdapter consumes it, whichever first has both a
     * playlist and a service, and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Null before the service connects and after onDestroy; every use checks it, because the UI
     * can run before binding finishes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBinding is true from the bindService call until onStop unbinds, and it keeps onStart
     * from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the app's ServiceBinder, whose serviceRef yields the running
            // AudioService; the result of get() is stored as it is, and later code checks it for
            // null.
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            serviceBound = true;
            // Refresh the seek bar, times and title now that the service can be queried.
            updatePlaybackUi();

            // If the service is paused on this same playlist, the elapsed time starts blinking, as
            // the receiver does for a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // Reconciles the two playlists. A service with no playlist, or an empty one, is given
            // this screen's playlist. A service that already holds the same playlist has its
            // instance adopted here and by the adapter, so index and state changes made by the
            // service show in the list without copying. Both paths reset errorCount and turn off
            // resume.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setShouldResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play track wins over playFirstOnConnect. Whichever track plays,
                // both are cleared so a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The icons follow the stored modes, since getShuffleMode and getRepeatMode read
            // preferences before looking at the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBinding stays true, so onStop still unbinds the
            // connection.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
            // The cache service is called directly from here on. While it is null, the download
            // and delete actions in onContextItemSelected send intents to AudioCacheService
            // instead.
            cacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio192878_cache.dat");
            // CacheSyncTask is started only here, once cacheService is set, because its background
            // work does nothing while cacheService is null. It gets the activity through its
            // field, not a constructor, and starts after setCurrentFile and mergeAndDelete have
            // run.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio192878.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // activeLoader is dropped along with the binding.
            activeLoader = null;
        }
    };
    /**
     * The views below are found lazily and cached. onStop clears seekBar and trackTitleView, and
     * playTrack clears trackTitleView, so later calls look them up again.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Asks for track 0 to start once both playlist and service are present; it is handled like
     * autoPlayTrack and cleared after use.
     */
    private boolean playFirstOnConnect;
    /**
     * The playlist shown by the list. onServiceConnected may replace it with the service's
     * instance and PlaylistManagerReceiver with a loaded one; many handlers check it for null
     * because loading is asynchronous.
     */
    private Playlist playlist;
    private CacheController activeLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service once per second while it plays and moves the seek bar and elapsed time. It
     * posts itself again only while isPlaying is true, so pausing or stopping ends the loop; a
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int currentPosition;
            if (Audio192878.this.audioService != null && Audio192878.this.seekBar != null) {
                currentPosition = Audio192878.this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    Audio192878.this.seekBar.setProgress(currentPosition);
                    String positionStr = TimeFormatter.format(currentPosition);
                    Audio192878.this.setCurrentTime(positionStr);
                } else {
                    Audio192878.this.seekBar.setProgress(currentPosition);
                    Audio192878.this.setCurrentTime("0:00");
                }

                if (Audio192878.this.audioService.isPlaying()) {
                    Audio192878.this.seekBar.postDelayed(Audio192878.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }

        }
    };

    /**
     * True while the info dialog should be visible: set just before showDialog(2), cleared by its
     * OK button or by cancel, and saved so the dialog is filled again after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. A non-empty title is followed by artist, album and year
     * in brackets, comma-separated and leaving out empty ones, and a link item also gets its uri
     * after a space. An item without a title is described by its uri alone. Example: title A,
     * artist B, year 1999 and no link give "A (B, 1999)". The result is the argument of the
     * listening_to string, so a null item still yields that string with empty text.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasMetadata = hasArtist || hasAlbum || hasYear;
                desc = title;
                if (hasMetadata) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc = desc + artist;
                        if (hasAlbum) {
                            desc = desc + ", " + album;
                        }

                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc = desc + album;
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasYear) {
                        desc = desc + year;
                    }

                    desc = desc + ")";
                }

                // hasLink is checked only when there is a title; without one the uri already is
                // the whole description.
                if (item.hasLink()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }

                    desc = desc + item.uri;
                }
            } else {
                String filename = item.uri;
                desc = "";
                if (filename != null && filename.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return getString(com.welvovio.qari.murottal.alquran.R.string.listening_to, desc);
    }

    /**
     * menuGroup is the context-menu group (1 ringtone, 2 notification, 3 alarm) and doubles as
     * the permission request code, so onRequestPermissionsResult gets it back unchanged. index is
     * the track position and is parked in pendingTrackIndex until the answer arrives. With
     * permission already held, the group maps to the type setRingtone expects: 1 to 1, 2 to 2, 3
     * to 4. Any other group sets nothing but still clears the pending fields.
     */
    private void handleRingtoneRequest(int menuGroup, int index) {
        this.pendingRequestCode = menuGroup;
        this.pendingTrackIndex = index;
        int ringtoneType;
        // Without storage permission the sound cannot be set yet. An explanation dialog or the
        // system request follows, and onRequestPermissionsResult finishes the job from the parked
        // values.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog shows when the platform reports that the user declined
            // before. Its positive button requests the permission with the parked
            // pendingRequestCode, so the result comes back to the same group handling.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.welvovio.qari.murottal.alquran.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Every path except the positive button drops the parked request, so
                            // an old position cannot be applied later.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio192878.this.pendingRequestCode = -1;
                                Audio192878.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio192878.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio192878.this.pendingRequestCode);
                                break;
                            default:
                                Audio192878.this.pendingRequestCode = -1;
                                Audio192878.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio192878.this.pendingRequestCode = -1;
                        Audio192878.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed: request at once, with the menu group as the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuGroup);
            }
        } else {
            ringtoneType = 0;
            switch (menuGroup) {
                case 1:
                    ringtoneType = 1;
                    this.setRingtone(index, ringtoneType);
                    break;
                case 2:
                    ringtoneType = 2;
                    this.setRingtone(index, ringtoneType);
                    break;
                case 3:
                    ringtoneType = 4;
                    this.setRingtone(index, ringtoneType);
            }

            // The permission was already held, so the work is done and nothing must stay parked
            // for a later callback.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, giving it the maximum
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast; the
     * second makes the receiver expand the playlist from the resource arrays. onCreate passes 0 or
     * a day, and onRestart passes a day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistManagerIntent = new Intent("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.action.LOAD", null, this, Audio192878_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio192878_playlist.json");
        playlistManagerIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(playlistManagerIntent);
    }

    /**
     * Entry point for a finished info lookup. The pending fields are cleared first, so a state
     * save after this point does not restart the lookup, and all dialog work is posted to
     * mainHandler.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamStats stats) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String statsText = "";
                    // Close the progress dialog before the result dialog takes its place.
                    Audio192878.this.removeDialog(3);
                    // Platform line separator, placed between title and song title and between the
                    // stream status lines.
                    String lineSep = System.getProperty("line.separator");
                    // Stream stats are shown only for real data. Both null and the shared
                    // StreamStats.empty() skip this block and leave trackInfoShoutcast empty.
                    if (stats != null && stats != StreamStats.empty()) {
                        statsText = stats.getSongTitle();
                        if (statsText.length() > 0) {
                            // A stream with a current song shows it under the item title after a
                            // blank line, for example "Live radio", a blank line, then "Song
                            // name".
                            Audio192878.this.trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
                        } else {
                            Audio192878.this.trackInfoTitle = item.title;
                        }

                        // The stats block lists online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, one per line.
                        statsText = Audio192878.this.getString(stats.status != 0 ? com.welvovio.qari.murottal.alquran.R.string.metadata_status_online : com.welvovio.qari.murottal.alquran.R.string.metadata_status_offline);
                        statsText = statsText + lineSep;
                        statsText = statsText + Audio192878.this.getString(com.welvovio.qari.murottal.alquran.R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        statsText = statsText + lineSep;
                        statsText = statsText + Audio192878.this.getString(com.welvovio.qari.murottal.alquran.R.string.metadata_peak_listeners, stats.peakListeners);
                        statsText = statsText + lineSep;
                        statsText = statsText + Audio192878.this.getString(com.welvovio.qari.murottal.alquran.R.string.metadata_max_listeners, stats.maxListeners);
                        statsText = statsText + lineSep;
                        statsText = statsText + Audio192878.this.getString(com.welvovio.qari.murottal.alquran.R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        Audio192878.this.trackInfoTitle = item.title;
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides their rows;
                    // only title, stream stats and description can show.
                    Audio192878.this.trackInfoShoutcast = statsText;
                    Audio192878.this.trackInfoArtist = "";
                    Audio192878.this.trackInfoAlbum = "";
                    Audio192878.this.trackInfoYear = "";
                    Audio192878.this.trackInfoDescription = item.description;
                    Audio192878.this.trackInfoScrollY = 0;
                    // showingTrackInfo has to be true before showDialog(2), because
                    // onPrepareDialog leaves the views unfilled while the flag is false.
                    Audio192878.this.showingTrackInfo = true;
                    Audio192878.this.showDialog(2);
                    Audio192878.this.isNotLastBadUrl(item.uri);
                }
            });
        }

    }

    /**
     * Shuffle on keeps the current drawable and takes the accent colour; sequential restores the
     * shuffle drawable in the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffle) {
        ImageButton shuffleButton = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_shuffle_black_24dp));
                    color = this.iconTintColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * button tint and the stored preference. Switching to SHUFFLE reorders the local list at once.
     */
    private void setShuffleMode(ShuffleMode shuffle, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffle;
                // The service's list is reshuffled only when there is no local list or
                // hasSameOrder reports a different order from the local one.
                if (shuffle == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffle);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored by enum name with commit, which writes synchronously; loadShuffleMode
                // parses it back with valueOf.
                ed.putString("PLAYLIST_MODE", shuffle.name());
                ed.commit();
            }
        }

        // Options-menu callers pass null to change mode silently; the toolbar buttons pass a
        // message.
        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * OFF shows the repeat drawable in the inactive tint, ONE_TRACK the repeat-one drawable in
     * accent, and ALL_TRACKS the repeat drawable in accent. The closing SRC_IN filter sets the
     * final colour in each case, replacing the primary-colour filter set for ALL_TRACKS.
     */
    private void updateRepeatIcon(RepeatMode repeat) {
        ImageView repeatButton = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeat) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, com.welvovio.qari.murottal.alquran.R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_repeat_black_24dp));
                    color = this.iconTintColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(com.welvovio.qari.murottal.alquran.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same fan-out as setShuffleMode, except that the service gets the mode through setRepeatMode
     * instead of through its playlist, and nothing is reordered.
     */
    private void setRepeatMode(RepeatMode repeat, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }

        this.updateRepeatIcon(repeat);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeat.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * One listener serves both buttons, which tell themselves apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or a touch outside goes to
     * cancelListener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this very playlist; if it plays a different
        // one, this screen still offers Play.
        boolean isCurrentPlaylist = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.play);
        }

        if (this.playButton != null) {
            if (isCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // True when the cached file for the given name exists on disk.
    private boolean isCacheFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the argument is non-null and differs from lastBadUrl. Callers pass a stream
     * uri. A null argument counts as unchanged.
     */
    private boolean isNotLastBadUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    /**
     * First stage of setting a sound on API 23 and later. The track is parked, a confirm dialog
     * explains the need, and its positive button opens the system write-settings page for this
     * package with request code 50. onActivityResult checks the permission again and, if it is
     * granted, continues into handleRingtoneRequest with the parked values.
     */
    private void requestWriteSettingsPermission(int menuGroup, int index) {
        pendingRequestCode = menuGroup;
        pendingTrackIndex = index;
        showConfirmDialog(getString(com.welvovio.qari.murottal.alquran.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio192878.this.pendingRequestCode = -1;
                        Audio192878.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.welvovio.qari.murottal.alquran"));
                        Audio192878.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio192878.this.pendingRequestCode = -1;
                        Audio192878.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio192878.this.pendingRequestCode = -1;
                Audio192878.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens until both the service and a loaded list exist.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareComparison();
                // When the service's list already matches the local one, no index needs carrying
                // over. Otherwise the service must hold the same playlist as the loaded one, or
                // the method returns without handing anything over.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Carries the service's position over. The service's own index is kept when
                    // that slot still holds the item being played; otherwise the playing item is
                    // looked up in the loaded list, first as an item and then by uri. Example: the
                    // service has index -1 while playing X, and X is at 3 in the loaded list, so
                    // the loaded list's index becomes 3.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's own index as it was.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state comes from the service whenever the service had a list, on
                // the matching path too.
                loadedPlaylist.state = this.audioService.getState();
            }

            // Also reached when the service held no list, so a fresh service gets the loaded list
            // directly.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only replace the text.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Computes the two theme colours and tints the control bar. -1 means no swatch colour: the
     * accent then comes from the text colour of the toolbar theme, or keeps its value when no such
     * theme attribute exists. The icon tint is the theme's inactive shade of the accent, or the
     * accent itself when there is no theme.
     */
    private void applyColorTheme(int swatchColor) {
        ImageView pause;
        TextView time;
        if (swatchColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, com.welvovio.qari.murottal.alquran.R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = swatchColor;
        }

        this.iconTintColor = this.accentColor;
        int theme = ThemeUtils.getAttributeResourceId(this, com.welvovio.qari.murottal.alquran.R.attr.toolbar_theme);
        if (theme != 0) {
            this.iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
        }

        ImageView play = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        pause = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }

        time = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.time_current);
        if (time != null) {
            time.setTextColor(this.accentColor);
        }

        ImageView prev = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when a mode is on.
        ImageView shuffle = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        time = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.time_total);
        if (time != null) {
            time.setTextColor(this.accentColor);
        }

    }

    /**
     * The checks run in this order: external storage mounted, a playlist, a valid index, a
     * non-null item, not a live stream, and telephony present when the type is ringtone (1). The
     * first failure shows a long toast; otherwise SetRingtoneService gets the item, its folder and
     * the type. An index of -1 fails isValidIndex and ends in the could-not-get-item toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.welvovio.qari.murottal.alquran.R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService, whose RINGTONE_SET and ERROR
                        // broadcasts reach the receiver registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.welvovio.qari.murottal.alquran.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Plays a row. The local current index moves first, even if nothing else succeeds. The item
     * comes from the adapter, so a position outside its range stops here, and without a service
     * only the index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            // Before the play intent carries the index, the service gets this playlist, a fresh
            // error count and resume turned off.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setShouldResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Makes setTrackTitle look the title view up again.
            this.trackTitleView = null;
            // A play request while not bound also binds with the same play intent, so the UI can
            // follow the service; when already bound, the UI is refreshed right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.serviceConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Label used inside the failure toasts of setRingtone. Only types 1, 2 and 4 exist; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case 1:
                label = this.getString(com.welvovio.qari.murottal.alquran.R.string.ringtone);
                break;
            case 2:
                label = this.getString(com.welvovio.qari.murottal.alquran.R.string.notification_sound);
                break;
            case 4:
                label = this.getString(com.welvovio.qari.murottal.alquran.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return label;
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * built from the builder without loadTracks, carrying the current modes, is placed in the
     * manager's shared slot, and the arrays go as resource ids. The manager saves after expanding
     * and answers with PLAYLIST_EXPANDED, or with an ERROR whose status ERROR_EXPANDING hides the
     * progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio192878_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio192878/playlist_12";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio192878_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID", com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_files);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID", com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_titles);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_descriptions);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_types);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio192878_playlist.json");
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as all
     * three listeners and this screen's row layout; later calls swap the playlist into the
     * existing adapter. The saved scroll position is then restored.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, com.welvovio.qari.murottal.alquran.R.layout.audio_list_row_audio192878));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            // Pending auto-play runs only when the service is stopped, or paused on another
            // playlist; a paused session of this same playlist is left alone. Example: with the
            // service paused on this list and autoPlayTrack 4, nothing plays, yet autoPlayTrack is
            // still reset to -1.
            if (this.playlist != null && this.audioService != null) {
                boolean same;
                if (this.autoPlayTrack >= 0) {
                    same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Nothing was requested, so both flags stay as they are.
                    if (!this.playFirstOnConnect) {
                        return;
                    }

                    same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                        this.playTrack(0);
                    }
                }

                this.playFirstOnConnect = false;
            }

        }
    }

    /**
     * The modes are kept in a named preferences file, while the list position uses getPreferences,
     * which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.welvovio.qari.murottal.alquran.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value wins. Because loadRepeatMode supplies OFF as its default, the playlist,
     * service and OFF fallbacks are reached only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeat = this.loadRepeatMode();
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = this.loadShuffleMode();
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode repeat = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
            // setRepeatMode always stores name().
            repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return repeat;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffle = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            shuffle = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffle;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int visiblePosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(visiblePosition);
            }
        }

    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), and, with a playlist,
     * its state name and current index. Runs from onPause and before a refresh reloads the list.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.state.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }

    }

    /**
     * Compares playlists only, not playback state, so it is also true while the service is paused
     * or stopped on this list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so only newer devices
        // need the settings page.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE hides the
        // ringtone entry and makes the ringtone type fail in setRingtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage
        // fails this check.
        return "mounted".equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // Cleared in both cases, so a deferred request never outlives a hide.
        this.progressWhenReady = false;
    }

    /**
     * Brings the whole control bar in line with the service. The seek bar is looked up on each
     * call, since onStop drops it. With the service on this playlist, maximum and progress come
     * from the service, the title is set from it only when nothing or no_track is shown, and the
     * progress poll starts while playing. Otherwise the bar is disabled and reset to 0:00 and
     * no_track, and blinking stops.
     */
    private void updatePlaybackUi() {
        this.seekBar = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                String positionStr;
                int pos;
                int duration;
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Keeping a non-empty status text stops this refresh from overwriting, for
                    // example, an error message set by the receiver.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.welvovio.qari.murottal.alquran.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        positionStr = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        positionStr = "0:00";
                    }

                    this.setCurrentTime(positionStr);
                    duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service holds this playlist; the
                // time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio192878.this.audioService != null) {
                            if (Audio192878.this.isPlayingThisPlaylist()) {
                                Audio192878.this.audioService.seekTo(progress);
                            }

                            String positionStr = TimeFormatter.format(progress);
                            Audio192878.this.setCurrentTime(positionStr);
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(com.welvovio.qari.murottal.alquran.R.string.no_track));
                this.stopTimeBlink();
                // Rows are redrawn to match the idle state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * This list is placed in the manager's shared loaded-playlist slot before the SAVE intent is
     * sent. The PLAYLIST_SAVED answer causes no action in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.action.SAVE", null, this, Audio192878_PlaylistManager.class);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio192878_playlist.json");
        Audio192878_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Leaves the elapsed time visible, so blinking never ends on the hidden phase. Nothing happens
     * before the time view has been found.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // A successful tap also logs a Play event.
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio192878");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the track position and the group the action: 6 info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
        // back. An invalid position gets an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound entries under a generic header, but no info
                // entry.
                menu.setHeaderTitle(com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, com.welvovio.qari.murottal.alquran.R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.welvovio.qari.murottal.alquran.R.string.Audio192878_activity_title);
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
        return this.getResources().getStringArray(com.welvovio.qari.murottal.alquran.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings page opened by requestWriteSettingsPermission. The result
        // code is not consulted; the permission is checked directly. If it is granted and values
        // are parked, the storage check follows, otherwise the parked values are dropped. Every
        // result also goes to the superclass.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleRingtoneRequest(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the control bar by view id. Play, pause and stop need a connected service and
        // do nothing without one.
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == com.welvovio.qari.murottal.alquran.R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or 0 without a playlist, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio192878");
                }
            } else if (id == com.welvovio.qari.murottal.alquran.R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == com.welvovio.qari.murottal.alquran.R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else {
                Intent skipIntent;
                // Prev and next go to the service while it holds this playlist. Otherwise only the
                // local current index moves and the rows are redrawn, without starting playback,
                // so the next Play starts from the new position.
                if (id == com.welvovio.qari.murottal.alquran.R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        skipIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(skipIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == com.welvovio.qari.murottal.alquran.R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        skipIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(skipIntent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    ShuffleMode shuffle;
                    RepeatMode repeat;
                    // The shuffle button toggles between the two modes and toasts the new state.
                    if (id == com.welvovio.qari.murottal.alquran.R.id.indicator_shuffle) {
                        shuffle = this.getShuffleMode();
                        if (shuffle == ShuffleMode.SEQUENTIAL) {
                            this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(com.welvovio.qari.murottal.alquran.R.string.audio_shuffle_is_on));
                        } else {
                            this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(com.welvovio.qari.murottal.alquran.R.string.audio_shuffle_is_off));
                        }
                    } else if (id == com.welvovio.qari.murottal.alquran.R.id.indicator_repeat) {
                        repeat = this.getRepeatMode();
                        // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                        // again.
                        switch (repeat) {
                            case ALL_TRACKS:
                                this.setRepeatMode(RepeatMode.OFF, this.getString(com.welvovio.qari.murottal.alquran.R.string.repeat_is_off));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(com.welvovio.qari.murottal.alquran.R.string.repeating_all_songs));
                                break;
                            case OFF:
                                this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(com.welvovio.qari.murottal.alquran.R.string.repeating_current_song));
                        }
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles every per-row menu: the item id is the track position, with -1 passed to the
        // superclass, and the group picks the action. Each known group returns true even when its
        // checks stop it from acting.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) is handled last: it parks the item and shows progress dialog 3,
            // whose preparation starts the lookup.
            if (groupId != 6) {
                Intent intent;
                boolean hasItem;
                Intent cacheIntent;
                AudioItem trackItem;
                switch (groupId) {
                    // Groups 1 to 3 set a sound. On API 23 and later without write-settings
                    // permission the settings page comes first; otherwise the storage check in
                    // handleRingtoneRequest runs at once.
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.handleRingtoneRequest(1, index);
                            } else {
                                this.requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.handleRingtoneRequest(2, index);
                            } else {
                                this.requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.handleRingtoneRequest(3, index);
                            } else {
                                this.requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    // Share sends the described track as plain text; an empty description falls
                    // back to the source name.
                    case 4:
                        if (this.shareAllowed) {
                            intent = null;
                            if (this.playlist != null) {
                                trackItem = this.playlist.getItem(index);
                                if (trackItem != null) {
                                    String msg = this.describeTrack(trackItem);
                                    if (msg.length() == 0) {
                                        msg = this.getString(com.welvovio.qari.murottal.alquran.R.string.listening_to, SourceNames.getSourceName(this, this.stationId));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", msg);
                                } else {
                                    Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    default:
                        // Groups 11 to 19 are a row's cache and playback actions; the download
                        // groups (11, 12) apply only to remote, non-live items.
                        switch (groupId) {
                            // 11: download, then play when done. The play intent names the track,
                            // the playlist id and the playlist manager prefix, and carries a
                            // second PendingIntent that loads the saved playlist file.
                            case 11:
                                if (this.playlist != null) {
                                    trackItem = this.playlist.getItem(index);
                                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        // Request codes come from RequestCodes.next() rather
                                        // than a constant. With flags 0, a PendingIntent that
                                        // matches an earlier one in action, component and request
                                        // code is returned carrying the earlier extras. A fixed
                                        // code could therefore replay an old TRACK_INDEX.
                                        int autoPlayPendingIntentId = RequestCodes.next();
                                        String itemTitle = trackItem.title;
                                        Intent playNowIntent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, this, AudioService.class);
                                        playNowIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", index);
                                        playNowIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
                                        if (this.playlist != null) {
                                            playNowIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_ID", this.playlist.id);
                                        }

                                        playNowIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_MANAGER_PREFIX", Audio192878_PlaylistManager.getActionPrefix());
                                        if (itemTitle != null && !itemTitle.isEmpty()) {
                                            playNowIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TITLE", itemTitle);
                                        }

                                        Intent playlistRequestIntent = Audio192878_PlaylistManager.createLoadIntent(this, "Audio192878_playlist.json");
                                        playNowIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistRequestIntent, 0));
                                        PendingIntent playNowPendingIntent = PendingIntent.getService(this, autoPlayPendingIntentId, playNowIntent, 0);
                                        if (playNowPendingIntent != null) {
                                            // With the cache service bound the call goes to it
                                            // directly; otherwise a DOWNLOAD intent carries the
                                            // same uri and autoplay PendingIntent to
                                            // AudioCacheService.
                                            if (this.cacheService != null) {
                                                this.cacheService.startDownload(trackItem.uri, false, true, playNowPendingIntent);
                                            } else {
                                                Intent cacheServiceIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                cacheServiceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", trackItem.uri);
                                                cacheServiceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", true);
                                                cacheServiceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY_INTENT", playNowPendingIntent);
                                                this.startService(cacheServiceIntent);
                                            }

                                            getEventName();
                                            this.getActivityTitleForAnalytics();
                                            Analytics.logEvent("Audio", "Play", "Audio192878");
                                        } else {
                                            Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // 12: download without autoplay.
                            case 12:
                                if (this.playlist != null) {
                                    trackItem = this.playlist.getItem(index);
                                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(trackItem.uri, false);
                                        } else {
                                            cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", trackItem.uri);
                                            cacheIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", false);
                                            this.startService(cacheIntent);
                                        }
                                    }
                                }
                                break;
                            // 13: cancel a download; needs a bound cache service and has no intent
                            // fallback.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    trackItem = this.playlist.getItem(index);
                                    if (trackItem != null) {
                                        this.cacheService.cancelDownload(trackItem.uri);
                                    }
                                }
                                break;
                            default:
                                switch (groupId) {
                                    // 14 and 15 both play the row.
                                    case 14:
                                    case 15:
                                        this.playTrack(index);
                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                        Analytics.logEvent("Audio", "Play", "Audio192878");
                                        break;
                                    // 16 and 17 pause or stop only when the row is the service's
                                    // current track on this same playlist; for any other row they
                                    // do nothing. Both reset errorCount and turn off resume first.
                                    case 16:
                                        if (this.audioService != null && this.playlist != null) {
                                            hasItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                            if (hasItem && this.playlist.isCurrentIndex(index)) {
                                                this.audioService.errorCount = 0;
                                                this.audioService.setShouldResume(false);
                                                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                                this.startService(intent);
                                            }
                                        }
                                        break;
                                    case 17:
                                        if (this.audioService != null && this.playlist != null) {
                                            hasItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                            if (hasItem && this.playlist.isCurrentIndex(index)) {
                                                this.audioService.errorCount = 0;
                                                this.audioService.setShouldResume(false);
                                                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                                this.startService(intent);
                                            }
                                        }
                                        break;
                                    // 18 restarts a track: the service's current track is rewound
                                    // and its saved progress set to 0. For any other row only the
                                    // saved progress is reset, which needs the cache service. Rows
                                    // are redrawn only when one of the two branches ran.
                                    case 18:
                                        if (this.audioService != null && this.playlist != null) {
                                            hasItem = false;
                                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                                hasItem = true;
                                                this.audioService.errorCount = 0;
                                                this.audioService.setShouldResume(false);
                                                this.audioService.seekTo(0);
                                                if (this.cacheService != null) {
                                                    this.cacheService.setProgress(this.playlist.getItemKey(index), 0);
                                                }
                                            } else if (this.cacheService != null) {
                                                hasItem = true;
                                                this.cacheService.setProgress(this.playlist.getItemKey(index), 0);
                                            }

                                            if (hasItem) {
                                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                                if (adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                        break;
                                    // 19 deletes the cached file, directly or through a DELETE
                                    // intent.
                                    case 19:
                                        if (this.playlist != null) {
                                            trackItem = this.playlist.getItem(index);
                                            if (trackItem != null) {
                                                if (this.cacheService != null) {
                                                    this.cacheService.deleteCache(trackItem.uri);
                                                } else {
                                                    cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                                    cacheIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", trackItem.uri);
                                                    this.startService(cacheIntent);
                                                }
                                            }
                                        }
                                        break;
                                    // Unknown groups go to the superclass.
                                    default:
                                        return super.onContextItemSelected(item);
                                }
                        }
                }
            } else if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(index);
                if (trackItem != null) {
                    // pendingItem has to be set before showDialog(3), because onPrepareDialog
                    // reads it to choose the lookup.
                    this.pendingItem = trackItem;
                    this.showDialog(3);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen. The control bar is inflated from its stub, buttons are wired to onClick
     * and saved state is restored. The playlist then arrives one of three ways: from a load or
     * expansion already running in the manager, from a load request sent here for expandable
     * lists, or built here from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.welvovio.qari.murottal.alquran.R.string.Audio192878_activity_title);
        ViewStub stub = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.welvovio.qari.murottal.alquran.R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its layout.
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            // If the stub yields nothing, it is hidden so no empty bar is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so adapter updates skip
        // re-measuring it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = SourceNames.getDefaultSourceId(this);
        }

        boolean needTrackInfo = false;
        // Recreation path: the info dialog flag, an interrupted lookup, the dialog texts, the
        // status title and the refresh flags come back from the bundle.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                needTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent openingIntent = this.getIntent();
        // Auto-play from the launching intent is read only on a fresh start, so a rotation does
        // not replay it.
        if (openingIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = openingIntent.getIntExtra("AutoPlayTrack", -1);
            openingIntent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;
        // A load or expansion is already running and its broadcast will deliver the playlist, so
        // no new request is sent. On a fresh start the expandable flag is computed here; otherwise
        // it came from the bundle.
        if (Audio192878_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_types, com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }

            // Refresh progress shows only during an expansion, not during a plain load.
            if (Audio192878_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_types, com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_files);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                // Max age 0 while restoring track info, otherwise one day.
                this.loadPlaylist(needTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio192878/playlist_12";
                // Not expandable: the tracks come straight from the four resource arrays with the
                // stored modes, and refreshAdapter shows them with no round trip to the manager.
                Playlist.PlaylistBuilder pb = builder.loadTracks(this, com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_files, com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_titles, com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_descriptions, com.welvovio.qari.murottal.alquran.R.array.Audio192878_track_types);
                pb.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                pb.shuffleMode = this.getShuffleMode();
                pb.repeatMode = this.getRepeatMode();
                pb.activityClassName = this.getClass().getName();
                this.playlist = pb.build();
                this.refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, this.findViewById(com.welvovio.qari.murottal.alquran.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // With no display, displayRotation stays -1.
            this.displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a colour.
        this.applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track info dialog. Its view is kept in trackInfoView for
            // onPrepareDialog and for saving the scroll position; OK and cancel both clear
            // showingTrackInfo so a later state save does not reopen it.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(com.welvovio.qari.murottal.alquran.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(com.welvovio.qari.murottal.alquran.R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio192878.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio192878.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog shown while the lookup runs. Cancelling
            // it stops a running task, forgets the pending item and removes the dialog; with no
            // task running, the cancel only dismisses.
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(com.welvovio.qari.murottal.alquran.R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio192878.this.pendingTask != null) {
                            Audio192878.this.pendingTask.cancel(true);
                            Audio192878.this.pendingTask = null;
                            Audio192878.this.pendingItem = null;
                            Audio192878.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * refreshMenuItem is kept only when the refresh action is wanted. A progress request made
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.welvovio.qari.murottal.alquran.R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        // Share stays in the toolbar as an always-shown icon only when shareMenuShown is set;
        // otherwise it is removed from the menu.
        if (this.shareMenuShown) {
            shareItem = menu.findItem(com.welvovio.qari.murottal.alquran.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.welvovio.qari.murottal.alquran.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.welvovio.qari.murottal.alquran.R.id.share);
        }

        // The refresh item is kept only for playlists that need it, and a deferred progress
        // request is applied now that the item exists.
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(com.welvovio.qari.murottal.alquran.R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.welvovio.qari.murottal.alquran.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, this.findViewById(com.welvovio.qari.murottal.alquran.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Stops the lookup task, drops the references to the item and the service, and stops the
        // blinker.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        this.timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu. The shuffle items change the mode but leave handled false, so the
        // superclass also sees them; the repeat items act only when a playlist exists.
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case com.welvovio.qari.murottal.alquran.R.id.refresh:
                // The list position is saved first so the reloaded list can scroll back to it.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio192878");
                handled = true;
                break;
            case com.welvovio.qari.murottal.alquran.R.id.share:
                String msg = "";
                // Share text prefers the service: its now-playing text unless empty or no_track,
                // plus the playing item's uri when it is a link. Without a service track the local
                // current item is described, and the source name is the last fallback.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.welvovio.qari.murottal.alquran.R.string.no_track))) {
                        msg = this.getString(com.welvovio.qari.murottal.alquran.R.string.listening_to, nowPlaying);
                    }

                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasLink()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + playingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    msg = this.describeTrack(currentItem);
                }

                if (msg.length() == 0) {
                    msg = this.getString(com.welvovio.qari.murottal.alquran.R.string.listening_to, SourceNames.getSourceName(this, this.stationId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(intent);
                handled = true;
                break;
            // Always answers with the no-current-track toast.
            case com.welvovio.qari.murottal.alquran.R.id.goto_current_track:
                Toast.makeText(this, com.welvovio.qari.murottal.alquran.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.welvovio.qari.murottal.alquran.R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case com.welvovio.qari.murottal.alquran.R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case com.welvovio.qari.murottal.alquran.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.welvovio.qari.murottal.alquran.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.welvovio.qari.murottal.alquran.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop counts as handled even when no service is connected.
            case com.welvovio.qari.murottal.alquran.R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves list position, playlist state and current index each time the screen leaves the
        // foreground.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * The fetch has ended: nothing is pending any more, so a state save does not restart it.
     */
    void cancelPendingTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * A new info dialog starts its description at the top.
     */
    void clearTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do: onPrepareDialog fills dialog 2 from the trackInfo fields when it is shown.
     */
    void refreshTrackInfoViews() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialogs just before they show. For dialog 2 the title falls back to
        // track_has_no_title, and each of artist, album, year, stream stats and description shows
        // its heading, divider and text only when non-empty, and hides all three otherwise.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // A recreated dialog 2 that was already dismissed, or whose view is not inflated, is
            // left as it is.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleView = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.title_text);
            if (titleView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleView.setText(this.trackInfoTitle);
                } else {
                    titleView.setText(this.getString(com.welvovio.qari.murottal.alquran.R.string.track_has_no_title));
                }
            }

            View heading = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.artist_heading);
            View line = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.artist_line);
            TextView text = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.album_heading);
            line = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.album_line);
            text = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.year_heading);
            line = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.year_line);
            text = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.shoutcast_line);
            text = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.description_heading);
            line = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.description_line);
            text = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scroller = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.scrollview);
                    if (scroller != null) {
                        // Posted so the scroll runs after the dialog has laid out its content.
                        scroller.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroller.scrollTo(0, Audio192878.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog, and preparing it starts the info fetch for
            // pendingItem. Each path ends in showTrackInfoDialog or a callback, which remove
            // dialog 3 and show dialog 2. With no pendingItem, dialog 3 is removed straight away
            // and a toast says the info could not be had.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its uri differs from lastBadUrl.
                    // That field holds the uri of the last stream whose status page gave no
                    // metadata. Such a stream goes straight to an info dialog without listener
                    // figures.
                    if (this.isNotLastBadUrl(item.uri)) {
                        // Kept in pendingItem while the task runs, so a state save can restart the
                        // lookup.
                        this.pendingItem = item;
                        // The stats listener gets the activity and the item, the task gets the
                        // uri, and pendingTask lets the progress dialog cancel it.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio192878StreamStatsListener(this, item));
                        this.pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        // StreamStats.empty() makes showTrackInfoDialog leave out the stats block.
                        this.showTrackInfoDialog(item, StreamStats.empty());
                    }
                } else {
                    // Non-stream items share one tag listener; asset files and remote files differ
                    // only in the task and its input.
                    this.pendingItem = item;
                    Audio192878TrackInfoLoadedListener listener = new Audio192878TrackInfoLoadedListener(this, item);
                    // Packaged assets are read through an AssetFileDescriptor; openFd throws
                    // IOException when the file is missing.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        this.pendingTask = task;

                        try {
                            String fileName = item.uri;
                            // A lookup restored with the screen may come before its playlist.
                            // Assets sit under the playlist folder when one is set: folder "audio"
                            // and uri "01.mp3" give "audio/01.mp3".
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                fileName = this.playlist.folder + "/" + fileName;
                            }

                            task.execute(this.getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // On failure the pending fields are cleared so state saves stop
                            // retrying, and a runnable for this item is posted instead.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio192878ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Remote non-stream items read their tags by uri.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        // pendingTask lets the progress dialog's cancel stop the remote read.
                        this.pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Audio192878TrackInfoErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries of the current shuffle and repeat modes each time the menu is
        // shown, so the menu follows changes made with the toolbar buttons.
        int itemId = com.welvovio.qari.murottal.alquran.R.id.shuffle_mode;
        MenuItem shuffleItem = menu.findItem(itemId);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subItem = null;
                ShuffleMode shuffle = this.getShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    itemId = com.welvovio.qari.murottal.alquran.R.id.shuffle_mode_off;
                    subItem = shuffleMenu.findItem(itemId);
                } else {
                    itemId = com.welvovio.qari.murottal.alquran.R.id.shuffle_mode_on;
                    subItem = shuffleMenu.findItem(itemId);
                }

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        itemId = com.welvovio.qari.murottal.alquran.R.id.repeat_mode;
        MenuItem repeatItem = menu.findItem(itemId);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = this.getRepeatMode();
                // OFF is the default choice; ALL_TRACKS and ONE_TRACK replace it.
                int id = com.welvovio.qari.murottal.alquran.R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = com.welvovio.qari.murottal.alquran.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = com.welvovio.qari.murottal.alquran.R.id.repeat_mode_single;
                }

                MenuItem subItem = repeatMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the menu group that handleRingtoneRequest used (1, 2 or 3).
     * pendingTrackIndex carries the track position, not a type, so it is passed as setRingtone's
     * index. Group 3 maps to type 4, matching getRingtoneTypeLabel. A result of 0 is
     * PackageManager.PERMISSION_GRANTED. An empty grantResults array counts as denied. Both
     * pending fields are cleared whatever the outcome, so a stale position is never replayed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back from the background refreshes ads and, for expandable playlists, acts on the
        // manager's recorded status: EXPANDED starts a new expansion, SAVED reloads with a one-day
        // maximum age, and any other status does nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio192878_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the superclass returns its object; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores. The pending item is written only while a lookup runs, and
        // the scroll offset only while the info dialog shows and its ScrollView exists; otherwise
        // onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scroll;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scroll = this.trackInfoView.findViewById(com.welvovio.qari.murottal.alquran.R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds both services and registers three local receivers; onStop undoes each step. Each
        // step is guarded by its field, so a second onStart without onStop repeats nothing.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Bind only when neither bound nor binding; onServiceConnected then finishes setup
        // asynchronously.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            // The flag is set before the connection arrives, so onStop unbinds even if the
            // connection never completed and onStart does not bind twice.
            this.cacheServiceBound = true;
            Intent cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it, until it is stopped.
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheServiceConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.ERROR");
            // LocalBroadcastManager delivers only within this process.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        IntentFilter ringtoneFilter;
        if (this.ringtoneReceiver == null) {
            ringtoneFilter = new IntentFilter("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is present; onServiceConnected refreshes again once
        // binding completes.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, stops
        // the cache sync, unbinds both services, unregisters the receivers, drops cached views and
        // hides refresh progress.
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio192878_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The connection is unbound whenever bindService was called, connected or not;
        // unbindService on a connection that was never bound throws IllegalArgumentException.
        if (this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch, so the controls keep their background; the title colour still passes
        // through applyColorTheme.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controls = this.findViewById(com.welvovio.qari.murottal.alquran.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyColorTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.welvovio.qari.murottal.alquran.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Turns the playlist manager's broadcasts into a new local playlist, refresh progress changes
     * or a new expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playerChanged;
            RepeatMode repeat;
            ShuffleMode shuffle;
            Playlist loadedPlaylist;
            if ("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playerChanged is decided before the local playlist is replaced: true when the
                // service has no list or holds the same playlist as the old local one, so the
                // service should take the new instance.
                playerChanged = false;
                if (Audio192878.this.audioService != null) {
                    playerChanged = Audio192878.this.audioService.getPlaylist() == null || Audio192878.this.audioService.getPlaylist().isSamePlaylist(Audio192878.this.playlist);
                }

                // The stored modes override whatever the loaded file held.
                repeat = Audio192878.this.getRepeatMode();
                shuffle = Audio192878.this.getShuffleMode();
                loadedPlaylist = Audio192878_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio192878.this.playlist = loadedPlaylist;
                    Audio192878.this.playlist.repeatMode = repeat;
                    Audio192878.this.playlist.shuffleMode = shuffle;
                    Audio192878.this.syncServicePlaylist(Audio192878.this.playlist);
                    Audio192878.this.refreshAdapter();
                    Audio192878.this.updateShuffleIcon(Audio192878.this.getShuffleMode());
                    Audio192878.this.updateRepeatIcon(Audio192878.this.getRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    Audio192878.this.savePlaylist();
                    if (playerChanged) {
                        Audio192878.this.audioService.setPlaylist(Audio192878.this.playlist);
                        Audio192878.this.audioService.errorCount = 0;
                    }

                    Audio192878.this.updatePlaybackUi();
                    if (Audio192878.this.audioService != null && Audio192878.this.isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = Audio192878.this.audioService.getState();
                        // A paused session starts blinking and ends the handling here.
                        if (playbackState == AudioService.PlaybackState.Paused && Audio192878.this.timeBlinker != null) {
                            Audio192878.this.timeBlinker.start();
                            return;
                        }
                    }
                }
            } else if ("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable: rebuild it from the resource arrays.
                Audio192878.this.expandPlaylist();
            } else if ("com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playerChanged = false;
                if (Audio192878.this.audioService != null) {
                    playerChanged = Audio192878.this.audioService.getPlaylist() == null || Audio192878.this.audioService.getPlaylist().isSamePlaylist(Audio192878.this.playlist);
                }

                repeat = Audio192878.this.getRepeatMode();
                shuffle = Audio192878.this.getShuffleMode();
                loadedPlaylist = Audio192878_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio192878.this.playlist = loadedPlaylist;
                    Audio192878.this.playlist.repeatMode = repeat;
                    Audio192878.this.playlist.shuffleMode = shuffle;
                    Audio192878.this.syncServicePlaylist(Audio192878.this.playlist);
                    Audio192878.this.refreshAdapter();
                    Audio192878.this.updateShuffleIcon(Audio192878.this.getShuffleMode());
                    Audio192878.this.updateRepeatIcon(Audio192878.this.getRepeatMode());
                    // As on the load path, except that no save is requested, because
                    // expandPlaylist asked the manager to save after expanding, and refresh
                    // progress is hidden.
                    if (playerChanged) {
                        Audio192878.this.audioService.setPlaylist(Audio192878.this.playlist);
                        Audio192878.this.audioService.errorCount = 0;
                    }
                }

                Audio192878.this.hideRefreshAction();
            } else if (!"com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welvovio.qari.murottal.alquran.Audio192878.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status the enum does not know;
                    // only ERROR_EXPANDING leads to an action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio192878.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the audio service's broadcasts, but only while the service holds this playlist;
     * events for another playlist leave the screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio192878.this.isPlayingThisPlaylist()) {
                String extraText;
                if ("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED".equals(action)) {
                    extraText = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.STATE");
                    intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);

                    // The state arrives as an enum name and is parsed with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraText);
                    switch (state) {
                        // Paused: show Play and blink the elapsed time.
                        case Paused:
                            Audio192878.this.updatePlayPauseButtons(false);
                            if (Audio192878.this.timeBlinker != null) {
                                Audio192878.this.timeBlinker.start();
                            }
                            break;
                        // Playing: a full refresh also restarts the once-a-second progress poll.
                        case Playing:
                            Audio192878.this.updatePlaybackUi();
                            Audio192878.this.updatePlayPauseButtons(true);
                            Audio192878.this.stopTimeBlink();
                            break;
                        // Preparing: show the service's now-playing text, show Pause and reset the
                        // position to 0:00 while the track loads.
                        case Preparing:
                            if (Audio192878.this.audioService != null) {
                                Audio192878.this.setTrackTitle(Audio192878.this.audioService.getNowPlayingText());
                            }

                            Audio192878.this.updatePlayPauseButtons(true);
                            Audio192878.this.stopTimeBlink();
                            if (Audio192878.this.seekBar != null) {
                                Audio192878.this.seekBar.setProgress(0);
                            }

                            Audio192878.this.setCurrentTime("0:00");
                            break;
                        // Stopped: reset the position, show Play and stop blinking; a real title
                        // is replaced by empty text, while no_track stays.
                        case Stopped:
                            if (Audio192878.this.seekBar == null) {
                                Audio192878.this.seekBar = Audio192878.this.findViewById(com.welvovio.qari.murottal.alquran.R.id.seekbar);
                            }

                            if (Audio192878.this.seekBar != null) {
                                Audio192878.this.seekBar.setProgress(0);
                            }

                            Audio192878.this.setCurrentTime("0:00");
                            Audio192878.this.updatePlayPauseButtons(false);
                            Audio192878.this.stopTimeBlink();
                            if (Audio192878.this.statusText != null && !Audio192878.this.statusText.equals(Audio192878.this.getString(com.welvovio.qari.murottal.alquran.R.string.no_track))) {
                                Audio192878.this.setTrackTitle("");
                            }
                    }

                    // Rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = Audio192878.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int seekPosition;
                    String timeString;
                    // Position jumps come with a SEEK_POSITION extra; without a seek bar the
                    // update is dropped.
                    if ("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio192878.this.seekBar != null) {
                            seekPosition = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_POSITION", 0);
                            Audio192878.this.seekBar.setProgress(seekPosition);
                            timeString = TimeFormatter.format(seekPosition);
                            Audio192878.this.setCurrentTime(timeString);
                        }
                    } else if ("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        extraText = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track; non-empty text is blanked while the service
                        // is stopped and a real title is already shown.
                        if (extraText != null && extraText.length() != 0) {
                            if (Audio192878.this.audioService != null && Audio192878.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio192878.this.statusText != null && !Audio192878.this.statusText.equals(Audio192878.this.getString(com.welvovio.qari.murottal.alquran.R.string.no_track))) {
                                extraText = "";
                            }
                        } else {
                            extraText = Audio192878.this.getString(com.welvovio.qari.murottal.alquran.R.string.no_track);
                        }

                        Audio192878.this.setTrackTitle(extraText);
                    } else if (!"com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED".equals(action)
                            && "com.welvovio.qari.murottal.alquran.broadcast.ERROR".equals(action)) {
                        // Errors replace the title with the message; TRACK_CHANGED and unknown
                        // actions are ignored.
                        extraText = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");
                        if (extraText != null) {
                            Audio192878.this.setTrackTitle(extraText);
                        }
                    }
                }
            }

        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback, on a background thread.
     * It walks every playlist item, adjusts the cache service's records through setPinned,
     * setStatus and download, and returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio192878 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheUsable = ConnectionPolicy.isAllowed();
                boolean downloadsAllowed = ConnectionPolicy.isAllowed();
                AudioItem currentTrackItem;
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentTrackItem is
                    // AudioItem.empty() and currentPlaylist is false, so the current-track rules
                    // below do not apply.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (currentPlaylist) {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each step, so the cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrackItem);
                            if (activity.cacheService.hasEntry(fileUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileUri);
                                if (cacheItem.pinned) {
                                    // An available entry stays available only while the cache
                                    // may be used and its file is present. Otherwise it is
                                    // marked unavailable.
                                    if (!(cacheUsable && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned entry becomes pinned if its file
                                    // is usable, or drops to NONE if not; either way the list
                                    // needs a redraw.
                                    if (cacheUsable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(fileUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are queued again once the cache may be used.
                                // PLAYING or STREAMING marks left on anything but the
                                // current track become STOPPED.
                                if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // status as it is.
                            if (currentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded rules run; play states are
                    // left untouched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        currentTrackItem = activity.playlist.getItem(i);
                        if (currentTrackItem != null) {
                            String fileUri = currentTrackItem.uri;
                            if (activity.cacheService.hasEntry(fileUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileUri);
                                if (cacheItem.pinned) {
                                    if (!(cacheUsable && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(fileUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed as a Boolean through the raw AsyncTask types; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only after an uncancelled run that changed something, and only
            // while the list still exists.
            if (!this.isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
