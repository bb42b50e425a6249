/*
 * Shows a fixed audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with downloads and cached files handled by a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio173558_PlaylistManager through
 * startService intents. The results of that work come back as local broadcasts to
 * PlaylistManagerReceiver, which installs the playlist, syncs it into the service and refreshes
 * the list. onStart binds both services and registers the three receivers, and onStop saves,
 * unbinds and unregisters them, so service references and broadcasts are live only between those
 * two calls. Playback state reaches the screen through AudioServiceReceiver, refreshPlaybackUi, a
 * one-second progressUpdater and a blink timer while paused. Shuffle and repeat modes are kept in
 * shared preferences and pushed into both the activity's playlist and the service's playlist.
 */
package com.welvovio.qari.murottal.alquran;

import android.Manifest;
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
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

public class Audio173558 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateContextMenuListener, AudioViewHolder.OnAdapterItemClickListener, AudioViewHolder.OnAdapterItemLongClickListener {

	private static boolean enabled = true;

	/**
	 * Source used for the fallback share text. onCreate replaces -1 with
	 * SourceNames.getDefaultSourceId, so after creation it is never -1.
	 */
	int sourceId = -1;

    /**
     * Sound request waiting on a rationale dialog, the runtime permission prompt or the
     * write-settings screen: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. The same
     * value is passed as the permission request code, so onRequestPermissionsResult can map the
     * result back to a sound type.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index that goes with pendingRequestType. The two are always set and cleared
     * together, and -1 means no pending request.
     */
    private int pendingTrackIndex = -1;

    /**
     * Filled from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * A single Toast that showToast creates lazily and then reuses, so each new message replaces
     * the text of that one toast instead of building another.
     */
    private Toast toast = null;

    /**
     * Tint for enabled controls and for shuffle or repeat while on. It starts as white with alpha
     * 0xDF and is overwritten by applyThemeColors from the theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for shuffle and repeat while off. applyThemeColors derives it from activeColor through
	 * ThemeUtils.getInactiveColor when the toolbar theme attribute resolves.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Swatch colour from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * True only after onServiceConnected has run. onServiceDisconnected and onStop clear it.
	 */
	private boolean audioServiceBound = false;
    /**
     * True from the moment bindService is called, before any connection. onStart checks both flags
     * so that it never binds twice, and onStop unbinds whenever this is true, connected or not.
     */
    private boolean audioServiceBinding = false;
    /**
     * Set true just before bindService in onStart, so it means a bind was requested rather than a
     * connection made. It guards against a second bind and decides whether onStop unbinds.
     */
    private boolean cacheServiceBound;

    /**
     * Obtained from the binder in onServiceConnected and set to null in onDestroy. Most uses check
     * for null because a UI event or broadcast can come before the connection.
     */
    private AudioService audioService;
    /**
     * Present only while the cache service is connected; onStop sets it to null. When it is null,
     * the download and delete actions fall back to startService intents that carry the same data.
     */
    private AudioCacheService audioCacheService;

	/**
	 * The receivers below are null whenever they are not registered. onStart creates and registers
	 * them, and onStop unregisters them and sets them back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background pass that reconciles cache entries with the playlist. A new one starts on each
	 * cache service connection, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

    /**
     * These flags gate the context-menu items and the share action. While a flag is false, its
     * item is neither added nor acted on when selected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

	/**
	 * Ids for the managed dialogs that go through showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Layout of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * These values feed the track info dialog and are saved and restored across recreation, so an
	 * open dialog shows the same content and scroll offset afterwards.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null means a lookup is running. It is saved with the
	 * instance state so that onCreate can restart the lookup, and showTrackInfo or a cancel clears
	 * it.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of a live stream whose stats lookup came back null. Later lookups for that URI are
	 * skipped and the dialog opens with empty stats. The value survives recreation through the
	 * saved state.
	 */
	volatile String lastBadUrl;

	/**
	 * Whether the track resources need expansion by the playlist manager. It decides between
	 * loading asynchronously and building directly in onCreate, and it gates the reload in
	 * onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service exist.
	 * updateAdapter and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action in the options menu. It is null until onCreateOptionsMenu keeps it, and null
	 * when needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was requested before the menu item existed.
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu. It becomes true when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing. The dialog's OK and cancel handlers clear it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this activity shows. Manager broadcasts replace it, and onServiceConnected
     * swaps in the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private CacheController cacheController;

    /**
     * Visibility that the next blink tick applies to the current-time text; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Views are looked up lazily and cached here. onStop sets trackTitleView and seekBar to null
     * so that the next refresh finds them again.
     */
    private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * One reachability checker shared by all instances, used by isParentReachable.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Created with the activity on the main thread, so runnables posted to it from the task
	 * callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastDisplayRotation = -1;

    /**
     * Last text put in the track title through setTrackTitle, even when the view is missing.
     * Several paths compare it with the no_track string to decide whether the title may be
     * replaced. It is saved across recreation.
     */
    private String statusText;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation; -1
     * means none. updateAdapter or onServiceConnected uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks for the storage permission if needed, then sets the track as a ringtone, notification or alarm sound.
     * @param requestType 1 (ringtone), 2 (notification sound) or 3 (alarm sound)
     * @param trackIndex the audio item's 0-based position in the playlist
     */
    private void requestSetSound(int requestType, final int trackIndex) {

        // The request is stored before the permission check, because the rationale dialog
        // callbacks and onRequestPermissionsResult have only these fields to find the track.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Copying the track for a system sound needs external storage write access. The ringtone
        // itself is applied only once this permission is held.
        if (ContextCompat.checkSelfPermission(Audio173558.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user sees an explanation first,
            // and only the positive button leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio173558.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType (1, 2 or 3) is the request code, so cases 1
                                // to 3 in onRequestPermissionsResult pick the matching sound type.
                                ActivityCompat.requestPermissions(Audio173558.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            // Any button other than positive falls through to the negative case
                            // and drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

                // The sound is set later, from onRequestPermissionsResult, if the user grants
                // access.
                return;
            }

            // No rationale needed: the system prompt is shown straight away, and its result
            // arrives in onRequestPermissionsResult with requestType as the code.
            ActivityCompat.requestPermissions(Audio173558.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            return;
        }

        // the request types 1, 2 and 3 map to the ringtone, notification and alarm sound types
        switch (requestType) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The request has been carried out, so nothing stays pending.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.action.LOAD", null, Audio173558.this, Audio173558_PlaylistManager.class);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio173558_playlist.json");
        // Oldest saved playlist the caller accepts: onCreate passes 0 when restoring track info
        // and one day otherwise, and onRestart passes one day.
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion path shared by the three info lookup tasks. It formats the result into the
     * trackInfo fields and opens the info dialog on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {

        // The lookup is over, so the task and the item are cleared at once. Otherwise a save and
        // restore at this point would make onCreate start the same lookup again.
        trackInfoTask = null;
        trackInfoItem = null;

        // The run() method runs in the UI thread
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {

                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Empty stats are treated the same as no stats, so only the item title and
                    // description appear.
                    if (stats != null && stats != StreamStats.empty()) {

                        String nl = System.getProperty("line.separator");
                        // With item title "X" and a stream song title "Y", the heading becomes
                        // "X", two line separators, then "Y". With no song title it stays "X".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when status is non-zero and offline otherwise,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate, joined with the platform line separator.
                        trackInfoShoutcast = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, stats.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank from this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown info dialog starts scrolled to the top; only a restored dialog
                    // keeps an offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog makes onPrepareDialog fill the view from the fields set just
                    // above.
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Only the shuffle indicator changes; the list order itself is handled in setShuffleMode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                // An unknown mode falls through to SEQUENTIAL, which shows the shuffle drawable in
                // the inactive tint.
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                // SHUFFLE keeps whatever drawable is already set and only switches to the active
                // tint.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and, separately, to the service's playlist, then
     * updates the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {

        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the playlist at once; switching to SEQUENTIAL only
                // changes the mode field here.
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the
                // activity's playlist, or when there is none. When both refer to one instance that
                // was just shuffled above, it is not shuffled a second time.
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // save the shuffle mode
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum constant name, which loadSavedShuffleMode turns back with
                // valueOf, so the constant names must not be renamed.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }
        // The options-menu paths pass null here to change the mode without a message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable in the active tint. ALL_TRACKS uses the same drawable
     * as OFF and is told apart only by its active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                default:
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttributeColor(Audio173558.this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the mode into the service and the playlist, redraws the indicator, stores the mode
     * for getRepeatMode, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {

        // set the audio service's mode appropriately
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // and tell the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update the appearance of the control panel
        updateRepeatIcon(mode);

        // save the mode
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The same listener handles both buttons, so each caller switches on the button value. The
     * cancel listener covers back-press and outside taps, which press neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Exactly one of the play and pause buttons is visible at any time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause is shown only when playback is running and the service holds this activity's
        // playlist; playback of another playlist shows play here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise the
     * answer depends on whether the file exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than the one recorded in lastBadUrl. onPrepareDialog uses
     * it to skip the network lookup for that URI.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean canWriteSettings() {
        // On API 23 and above, require permission to write system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the app must hold the user-granted write-settings permission before it
            // can change system sounds. Earlier versions need no check.
            return Settings.System.canWrite(Audio173558.this);
        }
        return true;
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package.
     * onActivityResult, under request code 50, retries the request or drops it.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welvovio.qari.murottal.alquran"));
                        // Request code 50 is the one that onActivityResult looks for.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Makes the service's playlist match the given one, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is not connected or no playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(playlist)) {
                    // The service holds some other playlist, so it is left alone: it is not
                    // replaced and its state is not copied.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current track is found by index. If that index is -1 or points
                    // to a different item than the one the service is on, the item is looked up in
                    // the new playlist, first by item and then by URI. Example: the service plays
                    // an item that sits at index 4 in its own list and at index 2 in the new one,
                    // so index 2 becomes current.
                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePlaylistTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (servicePlaylistTrackIndex == -1) {
                                servicePlaylistTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }

                    // An index that is not found leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }
                // The service's playback state is copied so that the new playlist reports playing,
                // paused or stopped the same way.
                newPlaylist.state = audioService.getState();
            }

            // save the new playlist
            audioService.setPlaylist(newPlaylist);
            // Wherever the activity hands a playlist to the service, it also resets errorCount.
            audioService.errorCount = 0;
        }
    }

    private boolean hasPhoneHardware() {
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // A missing TelephonyManager counts as phone hardware. Only PHONE_TYPE_NONE gives false,
	    // which hides the ringtone menu item and refuses setting a ringtone.
	    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Show a toast notification
     * @param message the message to be displayed
     */
    private void showToast(String message) {

        // make sure we have a message to display
        if (message != null && message.length() > 0) {

            // if we haven't yet created a toast
            if (toast == null) {
                // The toast is built with empty text once and reused; setText then puts each new
                // message into it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // after making sure that we have a toast
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means there is no swatch, so the active colour comes from the toolbar theme's
     * text colour. It stays as it was when the theme attribute does not resolve.
     */
    private void applyThemeColors(int color) {

        // if there was no swatch-specified color
        if (color == -1) {

            // get the default active color from the theme's attributes
            int theme = ThemeUtils.getAttributeResourceId(Audio173558.this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio173558.this, theme));
            }

        } else {
            activeColor = color;
        }

        // start with the active color for inactive elements
        inactiveColor = activeColor;

        // get the default inactive color from the theme's attributes
        int theme = ThemeUtils.getAttributeResourceId(Audio173558.this, R.attr.toolbar_theme);
        // The inactive tint is derived from the active one through the toolbar theme. Without that
        // theme it equals the active colour.
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio173558.this, theme), activeColor);
        }

        // reskin the view
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here. updateShuffleIcon and updateRepeatIcon
        // set the tint for the current mode whenever they run.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }

    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index with
     * an item, not a live stream, and for ringtones phone hardware. Each failure shows a long
     * toast and stops.
     */
    private void setItemAsSound(int index, int type) {

		if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {

                        // Devices without phone hardware can still get notification and alarm
                        // sounds; only the ringtone type is refused.
                        if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type. Its outcome arrives as a local broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }

                    } else {
                        // getSoundTypeName throws for unknown values, so type must be one of the
                        // three RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

		} else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    /**
     * Marks the track as current, hands the whole playlist to the service and asks it to play that
     * index. recyclerView must already exist, as it does after onCreate.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so the adapter has to be showing this playlist for
        // index to mean the same row.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // setShouldResume(false) is called on every path that starts, pauses, stops or rewinds
            // a track.
            audioService.setShouldResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio173558.this, audioService.getClass());
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // replace it with the new now-playing text.
            trackTitleView = null;

            // When the service is not bound yet, it is bound with the same play intent, and
            // onServiceConnected refreshes the screen. Otherwise the screen refreshes right away.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResource);
    }

    private void setTrackTitle(String text) {
	    // statusText is updated even when the view cannot be found, so the saved state and the
	    // no_track comparisons still see the latest text.
	    statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Starts a fresh expansion of the track resources by the playlist manager and shows the
	 * refresh animation. A PLAYLIST_EXPANDED broadcast, or ERROR with ERROR_EXPANDING, stops the
	 * animation.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173558_PlaylistManager.class);

		// The builder's name matches the directly built playlist in onCreate. The current repeat
		// and shuffle modes are carried in so that the expanded playlist starts with them.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio173558.this);
		builder.name = "Audio173558/playlist_2";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = Audio173558.this.getClass().getName();
		// The playlist is handed over through a static setter before the service starts, because
		// the intent carries only resource ids.
		Audio173558_PlaylistManager.setCurrentPlaylist(builder.build());

		// Four parallel resource arrays give the files, titles, descriptions and track types, plus
		// the JSON file to write after expanding.
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173558_track_files);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173558_track_titles);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173558_track_descriptions);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173558_track_types);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio173558_playlist.json");
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Puts the playlist into the list, restores the scroll position, then runs any pending
	 * autoplay once both a playlist and a service exist.
	 */
	private void updateAdapter() {

		if (recyclerView == null) {
			return;
		}

        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173558));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
            }
        }

		restoreListScroll();

		if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                // determine if we are already playing the correct playlist
                boolean alreadyPlayingThePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // play unless the service is busy with this playlist
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThePlaylist)) {
                    // Example: if the service is stopped, or is paused on another playlist, the
                    // track plays. If it is playing any playlist, or is paused on this one,
                    // nothing starts, which leaves the user's current listening untouched.
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played, so a later
                // playlist broadcast does not start it.
                autoPlayTrack = -1;

            } else if (autoPlayPending) {

                // determine if we are already playing the correct playlist
                boolean alreadyPlayingThePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // play unless the service is busy with this playlist
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThePlaylist)) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared only when both the playlist and the service exist.
            // Otherwise it waits for onServiceConnected.
            autoPlayPending = false;
		}
	}

    private SharedPreferences getAudioPreferences() {

        // A fixed preferences file name, unlike the per-activity getPreferences file that holds
        // the scroll state.
        return getSharedPreferences("com.welvovio.qari.murottal.alquran.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {

        // load the saved mode
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        // if we have no saved mode
        if (mode == null) {
            // loadSavedRepeatMode already returns OFF when nothing is saved, and returns null only
            // when there are no preferences. So the stored value, or OFF, wins over the playlist's
            // and the service's modes whenever preferences exist.
            if (playlist != null) {

                // get the mode from the playlist
                mode = playlist.repeatMode;

            } else if (audioService != null) {

                // get the mode from the service
                mode = audioService.getRepeatMode();

            } else {

                // return off by default
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same fallback order as getRepeatMode: the stored mode or SEQUENTIAL, then the playlist, then
     * the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // load the saved mode
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        // if we have no saved mode
        if (mode == null) {
            if (playlist != null) {

                // get the mode from the playlist
                mode = playlist.shuffleMode;

            } else if (audioService != null) {

                // get the mode from the service
                mode = audioService.getShuffleMode();

            } else {

                // return sequential by default
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getAudioPreferences();
        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant; setRepeatMode writes only constant names.
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getAudioPreferences();
        return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {

		// Per-activity preferences; a missing listIndex scrolls to the top.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {

        if (layoutManager != null) {
            // The first fully visible row is saved. When no row is fully visible the result is -1,
            // which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's state name and current index are stored next to the
                        // scroll position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	/**
	 * Despite its name, this only checks that the service holds the same playlist, so it is also
	 * true while that playlist is paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {

        // is the audio service playing the playlist we're currently showing
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * Before the options menu exists, the request is kept in startProgressWhenReady and
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			// The item exists, so the animation starts now and nothing is left to replay.
			startProgressWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Collapses the refresh action and drops any animation still waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

    /**
     * Redraws both indicators from the stored or fallback modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Mirrors the service's local broadcasts on the screen. onStart registers it and onStop
	 * unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another playlist never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.STATE");
				intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw, so the service must send
				// PlaybackState constant names.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
					// A new track is starting: the service's now-playing text goes in the title,
					// pause is shown, and progress resets to 0:00.
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
                        break;
					// The seek bar may have been dropped in onStop, so it is looked up again
					// before being reset.
					case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
						stopBlinking();
                        // The title is cleared unless it already shows the no_track message, which
                        // stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
						}
                        break;
					case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
					// While paused, the current time blinks; Preparing, Stopped and Playing stop
					// the blinking.
					case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
				}
                // Rows are redrawn after every state change so that the list marks the current
                // track and its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
			}

            // Position updates move the seek bar and time text, but only while the seek bar is
            // cached; refreshPlaybackUi finds it again.
            if ("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            // Empty text becomes the no_track message. If the service is stopped and the title is
            // not already no_track, the incoming text is replaced with "", which clears the title.
            if ("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.welvovio.qari.murottal.alquran.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
                return;
            }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			    return;
            }

            if ("com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR".equals(action)) {
			    return;
            }
		}
	}

	/**
	 * Receives the playlist manager's results and installs loaded or expanded playlists in the
	 * activity and, when appropriate, in the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// if there is an audio service and it has no playlist,
				// or the playlists from the audio service
				// and this activity are the same
				boolean noPlaylistOrPlaylistsAreTheSame = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// save the playlist's current repeat and shuffle modes
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// The modes are read before the swap, and getRepeatMode and getShuffleMode prefer
				// the stored preferences, so the loaded playlist takes the user's saved modes
				// rather than those in the file.
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				// get the current playlist from the playlist manager
				Playlist currentPlaylist = Audio173558_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves everything as it was.
                if (currentPlaylist != null) {

                    // put it in place of this activity's playlist
                    playlist = currentPlaylist;

                    // and restore the repeat and shuffle modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // and if the audio service's playlist needs replacing
                    syncServicePlaylist(playlist);

					// The list shows the new playlist, and any pending autoplay can run now.
					updateAdapter();

					updateModeIcons();

					// The loaded playlist is written back through the manager, with the restored
					// modes applied.
					savePlaylist();

					// The service gets this playlist when it had none or when it held the previous
					// version of this same playlist.
					if (noPlaylistOrPlaylistsAreTheSame) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

                    // Redraws the controls, and starts blinking again if the service is paused on
                    // this playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
				}
				return;
			}

			if ("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, one is built by expanding the track resources.
				expandPlaylist();
				return;
			}

			if ("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// if there is an audio service and it has no playlist,
				// or the playlists from the audio service
				// and this activity are the same
				boolean noPlaylistOrPlaylistsAreTheSame = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// save the playlist's current repeat and shuffle modes
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				// get the playlist which has been expanded from the playlist manager
				Playlist expandedPlaylist = Audio173558_PlaylistManager.getCurrentPlaylist();

                // Same installation as PLAYLIST_LOADED, without the write-back, because
                // expandPlaylist already asked the manager to save after expanding.
                if (expandedPlaylist != null) {

                    // put it in place of this activity's playlist
                    playlist = expandedPlaylist;

                    // and restore the repeat and shuffle modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // and if the audio service's playlist needs replacing
                    syncServicePlaylist(playlist);

					updateAdapter();

					updateModeIcons();

					if (noPlaylistOrPlaylistsAreTheSame) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The animation stops even when no expanded playlist is available.
				stopRefreshAnimation();
				return;
			}

			if ("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extraText = intent.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS");
				if (extraText != null) {
					// A STATUS that is not a PlaylistStatus name makes valueOf throw. Only
					// ERROR_EXPANDING has an effect, which is ending the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(extraText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder must be a ServiceBinder whose serviceRef leads to the AudioService; the
			// null checks below allow for get() returning null.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			audioServiceBound = true;
			// The screen is redrawn at once and starts blinking when the service is already paused
			// on this playlist.
			refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

                // A service without tracks adopts this playlist and does not resume anything on
                // its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When both hold the same playlist, the activity switches to the service's
                    // instance, so the two share the current index, order and state, and the
                    // adapter is moved over to it.
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setShouldResume(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
					}
				}
				// Autoplay that updateAdapter could not run, because the service was missing, runs
				// here. Unlike updateAdapter, it plays without checking what the service is doing.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
            // The mode indicators can use the service's modes as fallback now that it is
            // connected.
            updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};
    /**
     * Connection to the cache service. Once connected it selects the cache file and starts a
     * CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first; mergeAndDelete is then called with this
            // activity's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio173558_cache.dat");
            // A new task on every connection. It needs its activity field set before execute,
            // because doInBackground reads the activity's fields.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio173558.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheController = null;
        }
    };

	/**
	 * Handles the music control buttons, matching the clicked view by id.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands the playlist to the service and plays its current index, or 0 when there is
		// no playlist. Nothing happens until the service is connected.
		if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio173558");
            }
            return;
        }

		// Pause and stop are forwarded to the service whichever playlist it holds.
		if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;
        }

		if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;
        }

		// When the service holds this playlist it changes track. Otherwise only the playlist's
		// current index moves back and the list is redrawn, with no playback.
		if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

		// Same split as previous: service skip, or a manual advance of the idle playlist.
		if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
        // each step.
        if (id == R.id.indicator_repeat) {
            // get the last set repeat mode
            Playlist.RepeatMode mode = getRepeatMode();

            // and check what its new state ought to be
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                    return;
                default:
                    break;
            }
        }
	}

	@Override
    public void onTrackSelected(int index) {
        // start the audio service playing the selected item
        if (index < 0) {
			// A negative position, such as RecyclerView.NO_POSITION, is ignored.
			return;
		}

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio173558");
    }

    /**
     * Builds a row's context menu. The group id encodes the action, Menu.FIRST plus an offset, and
     * the item id carries the row position, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        AudioItem item;
        // Rows outside the playlist get no menu items at all.
        if (playlist != null && playlist.isValidIndex(position)) {

            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item. Otherwise a generic header
                // is shown, and the other actions still follow their flags.
                menu.add(Menu.FIRST + 0x5, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs phone hardware, the same rule setItemAsSound enforces.
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
				menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(Menu.FIRST + 0x1, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(Menu.FIRST + 0x2, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(Menu.FIRST + 0x3, position, 0, R.string.audio_context_menu_share);
			}
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio173558_activity_title);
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
	protected void setContentView() {

        setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {

		// This is a list activity, so return false
		return false;
	}

	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // returning from the write settings screen
        if (requestCode == 50) {
            // Back from the write-settings screen: when permission is now granted and a request is
            // stored, it resumes through requestSetSound, which may still ask for storage
            // permission.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // The user did not grant write-settings access, so the stored request is dropped.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Carries out context-menu actions. The item id is the row index and the group id selects the
	 * action; any unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// if we have a real context menu item selected
		int rowIndex = item.getItemId();
		// An item id of -1 is not a row action and is left to the superclass.
		if (rowIndex != -1) {
			AudioItem audioItem;

			// get the group id
			switch (item.getGroupId()) {

				// Each sound action re-checks its flag, then passes through two gates: the
				// write-settings permission first, then storage permission inside requestSetSound.
				case Menu.FIRST: // ringtone context menu

                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, rowIndex);
                        } else {
                            requestWriteSettingsPermission(1, rowIndex);
                        }
                    }
					break;

				case Menu.FIRST + 0x1: // notification sound context menu

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, rowIndex);
                        } else {
                            requestWriteSettingsPermission(2, rowIndex);
                        }
                    }
					break;

				case Menu.FIRST + 0x2: // alarm context menu

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, rowIndex);
                        } else {
                            requestWriteSettingsPermission(3, rowIndex);
                        }
                    }
					break;

				// Shares text about the row's item, falling back to the source name when
				// buildNowPlayingText gives an empty string.
				case Menu.FIRST + 0x3: // share context menu

                    if (shareMenuEnabled) {
                        int errorId = 0;
                        Intent shareIntent = null;

                        // if we have a playlist
                        if (playlist != null) {

                            // and we have a playlist item
                            AudioItem shareItem = playlist.getItem(rowIndex);
                            if (shareItem != null) {

                                // build the content of the intent's extras
                                String messageText = buildNowPlayingText(shareItem);
                                // The fallback text names the source chosen in onCreate.
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, SourceNames.getSourceName(Audio173558.this, sourceId));
                                }

                                // create the sharing intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);

                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }

                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (errorId != 0) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        // if we have a sharing intent, send it
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
					break;

                // Only stores the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case Menu.FIRST + 0x5: // show track info context menu

                    if (playlist != null) {
                        audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Downloads a remote, non-live track and plays it when the download finishes. The
                // play request is wrapped in a PendingIntent that the cache service fires
                // afterwards.
                case 11: // download the track and play it when it has been downloaded

                    if (playlist != null) {
                        audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                            // Fresh request codes keep each PendingIntent from matching an earlier
                            // one with the same request code and intent.
                            int requestCode = RequestCodes.next();

                            String title = audioItem.title;

                            // The deferred play intent targets this row in this playlist, and
                            // carries the manager's action prefix and a way to reload the
                            // playlist, for when the service no longer holds it.
                            Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", rowIndex);
                            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_ID", playlist.id);
                            }

                            // also pass along the id of the manager's actions
                            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_MANAGER_PREFIX", Audio173558_PlaylistManager.getActionPrefix());

                            // tell the service what the title of the audio item is
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TITLE", title);
                            }

                            // include an intent to use to reload the playlist if it can't be found
                            Intent playlistLoadIntent = Audio173558_PlaylistManager.createLoadIntent(Audio173558.this, "Audio173558_playlist.json");
                            // A PendingIntent to the manager's load action for this activity's
                            // playlist file.
                            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            // the intent that starts playback once the download has finished
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // Without a PendingIntent the download is not started, and the user is
                            // told the service cannot be started.
                            if (autoplayIntent != null) {

                                // A connected cache service is called directly; otherwise a
                                // DOWNLOAD intent carries the URI, the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null) {

                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);

                                } else {

                                    // The application context is used so that the started service
                                    // is not tied to this activity.
                                    Intent downloadIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);

                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio173558");

                            } else {

                                Toast.makeText(Audio173558.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;

                // Download only, for remote tracks that are not live streams, with no playback
                // afterwards.
                case 12: // download the track

                    if (playlist != null) {
                        audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {

                                Intent downloadIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", false);
                                startService(downloadIntent);

                            }
                        }
                    }
                    break;

                // Cancelling works only through a connected cache service; there is no intent
                // fallback.
                case 13: // cancel the download of the track

                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both just play the row.
                case 14: // play the track
                case 15:

                    playTrack(rowIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio173558");
                    break;

                // Pause is sent only when the service holds this playlist and the row is its
                // current track.
                case 16: // pause the track if it is the current one

                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(rowIndex)) {

                        audioService.errorCount = 0;
                        audioService.setShouldResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Stop follows the same rule as pause: it acts only on this playlist's current
                // track.
                case 17: // stop the track if it is the current one

                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(rowIndex)) {

                        audioService.errorCount = 0;
                        audioService.setShouldResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewinds the row's saved progress to 0. When the row is the track being played,
                // the service is also moved to position 0.
                case 18: // rewind the track and its cached position

                    boolean needToUpdateCachedItem = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {

                            audioService.errorCount = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(rowIndex), 0);
                            }
                            needToUpdateCachedItem = true;

                        } else if (audioCacheService != null) {
                            // A row that is not current only has its stored progress reset, which
                            // needs the cache service.
                            audioCacheService.setProgress(playlist.getItemKey(rowIndex), 0);
                            needToUpdateCachedItem = true;
                        }

                        // The list is redrawn only when something was reset, so the row shows its
                        // new progress.
                        if (needToUpdateCachedItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached audio, through the bound service or with a DELETE
                // intent.
                case 19: // delete the cached audio

                    if (playlist != null) {
                        audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {

                                Intent deleteIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);

                            }
                        }
                    }
                    break;

                default:
					return super.onContextItemSelected(item);
			}
			// Every handled group reports the selection as consumed.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// initialize the activity
		super.onCreate(savedInstanceState);

		// get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(Audio173558.this);

		// set the title's resource string
		setToolbarTitle(R.string.Audio173558_activity_title);

		// inflate the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		// The music controls are inflated into the stub before the buttons are wired up, because
		// the buttons live in that layout.
		if (stub != null) {

			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout instead of
			// getting one from the stub.
			stub.setInflatedId(View.NO_ID);
			// The inflated root keeps the id it has in music_controls, which onToolbarSwatchReady
			// later looks up.
			View inflatedView = stub.inflate();
			if (inflatedView == null) {

				// hide the stub
				stub.setVisibility(View.GONE);
			}
		}

        // wire the buttons
		if (playButton == null) {
			// onClick tells the buttons apart by view id, so every control shares this activity as
			// its listener.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audio173558.this);
		}

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

		// recyclerView is used later without null checks, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager since the cards are vertically scrollable
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when the saved state shows a track info lookup was running at save time.
		boolean needGettingTrackInfo = false;

		if (sourceId == -1) {
			sourceId = SourceNames.getDefaultSourceId(Audio173558.this);
		}

        // Restores the track info dialog fields, the title text and the refresh flags after
        // recreation.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup item makes onCreate ask for an immediate playlist reload, and
            // onPrepareDialog restarts the lookup for it.
            needGettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get the intent passed when this activity was started
        Intent intent = getIntent();
        // Autoplay is read only on first creation, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }

        // No autoplay of the first track is requested here; only AutoPlayTrack can start playback
        // on its own.
        autoPlayPending = false;
        // While the manager is loading or expanding, its broadcast will supply the playlist, so
        // none is started or built here.
        if (!Audio173558_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable tracks are loaded asynchronously, and PlaylistManagerReceiver later
            // installs the playlist. Otherwise the playlist is built synchronously from the four
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173558_track_types, R.array.Audio173558_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // reload at once when restoring track info, otherwise accept a playlist up to one day old
                loadPlaylist(showingTrackInfo || needGettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio173558.this);
                builder.name = "Audio173558/playlist_2";
                builder.loadTracks(Audio173558.this, R.array.Audio173558_track_files, R.array.Audio173558_track_titles, R.array.Audio173558_track_descriptions, R.array.Audio173558_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // The direct build gets the same name, expansion mode and modes as expandPlaylist,
                // and the list is filled at once.
                playlist = builder.build();
                updateAdapter();

            }

        } else {
            if (savedInstanceState == null) {
                // On first creation the flags are computed; after recreation they come from the
                // saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio173558_track_types, R.array.Audio173558_track_files);
            }
            // A running expansion gets its animation back.
            if (Audio173558_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // let the media volume keys control the output stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show any ads that are due for this activity
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// save the current display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The window manager is assumed to be present.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is recorded.
			lastDisplayRotation = display.getRotation();
		}

        // use the active color to set theme-colored items
        applyThemeColors( -1);
    }

	/**
	 * Builds the two managed dialogs. showDialog then reuses the built dialog, and removeDialog
	 * discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
			// Any other id is left to the superclass.
			default:
				dialog = super.onCreateDialog(id);
				break;

			case SHOW_TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(Audio173558.this);
				// The info layout is inflated once per dialog build, and onPrepareDialog fills it
				// each time the dialog is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio173558.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// User clicked OK
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// User cancelled the dialog
								showingTrackInfo = false;
							}
						})
						.create();
				break;

            // An indeterminate progress dialog stays up while the lookup runs; showTrackInfo
            // removes it.
            case GETTING_TRACK_INFO_DIALOG:

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels a running lookup and discards the
                // dialog, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
				break;

		}
		return dialog;
	}

	/**
	 * Inflates the options menu and removes the share and refresh actions that this screen does
	 * not offer.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action enabled, it always shows in the toolbar with a share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable playlists, and a refresh requested before
        // the menu existed starts now.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            // With no refresh action, the animation methods have no item to work on.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {

		// load the ad into the designated area
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Cancels the lookup task and drops the item and the service reference before the superclass
	 * tears down the activity.
	 */
	@Override
	public void onDestroy() {

		// if there is an asynchronous task running
		if (trackInfoTask != null) {

			// then cancel the task
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

        trackInfoItem = null;
        audioService = null;
        // The blink timer is created with the activity, so it is always present here.
        blinkTimer.stop();

		// destroy the activity
		super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items leave handled false, so the superclass also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before a fresh expansion replaces the playlist.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio173558");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Shares what is playing. The service's now-playing text comes first, followed by the
            // current item's URI when it has a link. Otherwise the playlist's current item is
            // used, and the source name when nothing else gives text.
            case R.id.share:

                // default to no message text
                String messageText = "";

                // if the audio service exists and has a track
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    // Text equal to the no_track message is not shared as a title.
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is described instead.
                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // if there is still no message text
                if (messageText.length() == 0) {
                    // The last fallback names the source chosen in onCreate.
                    messageText = getString(R.string.listening_to, SourceNames.getSourceName(Audio173558.this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);

                // invoke
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        // Unhandled items go to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {

		super.onPause();
		// The scroll position is saved on every pause and restored by updateAdapter.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog before each showing, or starts the lookup behind the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView headingText;

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:

                // The info view is filled only while showingTrackInfo is set and the layout has
                // been built.
                if (showingTrackInfo && trackInfoView != null) {

                    headingText = trackInfoView.findViewById(R.id.title_text);
                    if (headingText != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            headingText.setText(trackInfoTitle);
                        } else {
                            headingText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream stats, description) follows one
                    // rule: a null or empty value hides its heading, divider line and text, and
                    // any other value shows all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHeadingLine != null) {
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastHeadingLine != null) {
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHeadingLine != null) {
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the newly set text has
                            // been laid out; scrolling earlier would be limited by the old content
                            // height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionHeadingLine != null) {
                            descriptionHeadingLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case GETTING_TRACK_INFO_DIALOG: {

                final AudioItem item = trackInfoItem;
                // With no item there is nothing to look up. Removal is posted so that it runs
                // after the dialog finishes showing.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }

                // Live streams are queried over the network unless their URI matched the last
                // failed query.
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadUrl is not fetched again, and the
                    // dialog opens with empty stats.
                    if (isNotLastBadUrl(item.uri)) {

                        // save the item
                        trackInfoItem = item;

                        // show the stream's info when the task completes
                        final OnTrackInfoTaskCompleteListener listener = new OnTrackInfoTaskCompleteListener() {
                            @Override
                            public void onTaskComplete(StreamStats result) {
                                // a status page that fails is not asked for again
                                if (result == null) {
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        // create the asynchronous task
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        // The lookup runs off the UI thread, and its listener sends the result
                        // through showTrackInfo.
                        remoteTask.execute(item.uri);

                    } else {
                        // A known bad stream goes straight to the info dialog with empty stats.
                        showTrackInfo(item, StreamStats.empty());
                    }
                    break;
                }

                // save the item
                trackInfoItem = item;

                // show the track's info when the task completes
                final OnTrackInfoTaskCompleteListener listener = new OnTrackInfoTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(StreamStats result) {
                        showTrackInfo(item, result);
                    }
                };

                // Asset tracks are read from the APK through a file descriptor; the asset path is
                // the playlist folder plus "/" plus the file name, or the file name alone.
                // Example: folder "audio" and file "a.mp3" give "audio/a.mp3".
                if (item.isAsset()) {

                    // create the asynchronous task
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        // a lookup restored with the screen may come before its playlist
                        String folder = playlist != null ? playlist.folder : null;

                        // include the folder in the asset's path
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                        // openFd runs on the UI thread, and only the parsing happens in the task.
                        assetTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // An asset that cannot be opened ends the lookup quietly: the task and
                        // item are cleared and the progress dialog is removed.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                    break;
                }

                // create the asynchronous task
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                // Every other item goes to the stream task, which reads from the item's URI.
                trackInfoTask = streamTask;
                streamTask.execute(item.uri);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the current modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // initialize the shuffle menu option state
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeOptions = shuffleModeMenu.getSubMenu();
            if (shuffleModeOptions != null) {
                // Only SEQUENTIAL maps to the off item; every other shuffle mode ticks the on
                // item.
                MenuItem shuffleModeOptionsItem = shuffleModeOptions.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeOptionsItem != null) {
                    shuffleModeOptionsItem.setChecked(true);
                }
            }
        }

        // initialize the repeat menu option state
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeOptions = repeatModeMenu.getSubMenu();
            if (repeatModeOptions != null) {

                // Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off item.
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeOptionsItem = repeatModeOptions.findItem(repeatId);
                if (repeatModeOptionsItem != null) {
                    repeatModeOptionsItem.setChecked(true);
                }
            }
        }

        // let the superclass perform its activities
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // check whether the user granted the requested permission
        switch (requestCode) {
            // Codes 1 to 3 come from requestSetSound and pick the sound type. The track is taken
            // from pendingTrackIndex, and a denied or empty result does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes not raised by this activity go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, whatever the code.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart() {
		PlaylistStatus status;
		super.onRestart();
		// Only expandable playlists are reloaded on restart, depending on the manager's last saved
		// status.
		if (playlistExpandable) {
			AdManager.refresh();
			// An EXPANDED status triggers a fresh expansion, and SAVED reloads the file if it is
			// at most one day old. Any other status changes nothing.
			status = Audio173558_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				// accept a saved playlist up to one day old
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance is set when the activity hands over its state for a configuration
		// change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is running, so a restored activity restarts only
		// unfinished lookups.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is shown; otherwise it is
		// not written to the saved state.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is kept, so onCreate can put it back before the service reconnects.
        outState.putString("StatusText", statusText);
    }

	@Override
	public void onStart() {
		
		super.onStart();

      // The player type is read again on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      // if neither the audio service is bound nor binding
      if (!audioServiceBound && !audioServiceBinding) {

         // start the audio service
         audioServiceBinding = true;
         // Binding with BIND_AUTO_CREATE creates the audio service if needed, and
         // onServiceConnected finishes the setup.
         final Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // start and bind the cache service, which keeps running after onStop unbinds it
      if (!cacheServiceBound) {
         // The cache service is both started and bound, so it keeps running after onStop unbinds
         // it.
         cacheServiceBound = true;
         Intent cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(cacheIntent);
         bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // if there is no audio service receiver
      if (audioServiceReceiver == null) {

         // then register one to handle local broadcasts from the audio service
         IntentFilter intentFilter = new IntentFilter("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.ERROR");
         // Each receiver is registered with the local broadcast manager, so only broadcasts sent
         // inside this app reach it.
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      // if there is no ringtone receiver
      if (setRingtoneReceiver == null) {

         // then register one to handle local broadcasts from the set ringtone service
         IntentFilter intentFilter = new IntentFilter("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      // if there is no playlist manager receiver
      if (playlistManagerReceiver == null) {

		// then register one to handle local broadcasts from the playlist service
		IntentFilter intentFilter = new IntentFilter("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null) {
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

    // The screen is redrawn at once. Before the service connects, this shows the no-track state.
    refreshPlaybackUi();

	}

	@Override
	public void onStop() {

        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio173558_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled because its activity no longer holds the cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The service is unbound whenever bindService was called, connected or not. The receivers
        // are then dropped, so no local broadcast reaches the stopped activity.
        if (audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        // The cached views are dropped so that the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        // stop the refresh animation (if it is currently visible)
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyRgb) {

        // color the music controls with the swatch
        if (swatchRgb != -1) {
            // A swatch of -1 leaves the controls' background unchanged; any other value becomes
            // their background colour.
            toolbarColor = swatchRgb;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The body colour becomes the active tint, and -1 again means the theme default.
        applyThemeColors(bodyRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Redraws the seek bar, times, title and play or pause buttons from the service. When the
     * service does not hold this playlist, everything resets to the no-track state.
     */
    private void refreshPlaybackUi() {

        // get the seek bar
        seekBar = findViewById(R.id.seekbar);
        // Without a seek bar nothing is redrawn at all.
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, and positions from the service
                    // and broadcasts use the same scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was reset, no status exists or the
                    // status is no_track, so error or status text stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // show the current time
                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeString;
                    // A position of -1 means it is not known yet, which shows progress 0 and
                    // "0:00"; a duration of -1 likewise shows "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeString = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    // show the total time
                    int totalTime = audioService.getDuration();
                    String totalTimeString;
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater takes over the updates one second later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
            }
                // A new listener is installed on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, so the updater's own setProgress calls
                        // never loop back into seekTo.
                        if (fromUser && audioService != null) {

                            // move the timer to the selected time
                            if (isPlayingThisPlaylist()) {
                                // The service seeks only while it still holds this playlist; the
                                // time text follows the drag regardless.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // make the buttons correct for the playback mode
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // A service without this playlist leaves an idle, disabled seek bar, zero times
                // and the no_track title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
        }
    }
    }

    /**
     * Writes the current playlist through the manager service.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio173558.PlaylistManager.action.SAVE", null, Audio173558.this, Audio173558_PlaylistManager.class);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio173558_playlist.json");
		// The playlist is handed over through the static setter before the service starts, because
		// the intent carries only the file name.
		Audio173558_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Builds "title (artist, album, year) uri" for sharing and formats it into the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {

        String text = "";

        // A null item produces listening_to formatted with an empty string.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Missing parts are left out together with their comma. Example: title "T", artist
                // "A", no album and year "Y" give "T (A, Y)"; title "T" with only year "Y" gives
                // "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }

                // The URI is appended after a space only for items that report a link.
                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

            } else {
                // Without a title, the URI alone is used, and with no URI either the text stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stops the blinking and leaves the current-time text visible, since a tick may have made it
     * invisible. Nothing happens until that view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick applies blinkVisible to the current-time text and flips it, so the time shows and
     * hides in turn.
     */
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // listener that updates the SeekBar and displays the current time
    private Runnable progressUpdater = new Runnable() {

        // Moves the seek bar and time text to the service's position, then schedules itself again
        // one second later while playback continues. It stops when playback pauses or stops, and
        // refreshPlaybackUi restarts it.
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        // An unknown position of -1 is passed to the seek bar as it is, and
                        // ProgressBar clamps it to the minimum. The text shows "0:00".
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                }

                    // if the current track is still playing
                    if (audioService.isPlaying()) {

                        // check again soon
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs in the background and reconciles the cache service's entries for each playlist item:
     * pins are checked against the files on disk, and play states are updated. It reports whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; the task reads the activity's playlist and services through
         * it.
         */
        Audio173558 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean didSync = false;

            // Nothing is synced without a playlist or a connected cache service.
            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Both flags come from ConnectionPolicy.isAllowed. One gates pinning of cached
                // files, the other the download of queued entries.
                boolean cacheAllowed = ConnectionPolicy.isAllowed();
                boolean downloadAllowed = ConnectionPolicy.isAllowed();
                // With the audio service present, play states are synced too; otherwise only the
                // pins and the downloaded entries.
                if (activity.audioService != null) {

                    // determine if we are already playing the correct playlist
                    boolean alreadyPlayingThePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, an empty item stands in, so no row
                    // counts as current.
                    AudioItem currentPlaylistItem = alreadyPlayingThePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int audioItemCount = activity.playlist.size();
                    // The loop checks for cancellation before each item, so onStop can end it
                    // between items.
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {

                        // get the current audio item
                        AudioItem audioItem = activity.playlist.getItem(i);
                        // Rows with no item are skipped.
                        if (audioItem == null) {
                            continue;
                        }

                        String itemUri = audioItem.uri;

                        boolean isCurrentItem = audioItem.isSameAs(currentPlaylistItem);
                        if (activity.audioCacheService.hasEntry(itemUri)) {

                            // Entries are changed through the cache service by URI;
                            // cachedAudioItem still holds the values it had before these changes.
                            CacheItem cachedAudioItem = activity.audioCacheService.getItem(itemUri);
                            // A pinned entry stays pinned only while the cache may be used and its
                            // cached file still exists on disk. Otherwise the pin is dropped.
                            if (cachedAudioItem.pinned) {

                                // A pinned entry stays pinned only while caching is allowed and
                                // its file exists; otherwise the pin is dropped.
                                if (!(cacheAllowed && activity.isCachedFileAvailable(cachedAudioItem.fileName))) {
                                    activity.audioCacheService.setPinned(itemUri, false);
                                    didSync = true;
                                }

                            } else if (cachedAudioItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // A downloaded entry is pinned when the cache may be used and its
                                // file is present, and reset to NONE otherwise. Either way it
                                // counts as a change.
                                if (cacheAllowed && activity.isCachedFileAvailable(cachedAudioItem.fileName)) {
                                    // A downloaded entry becomes pinned when caching is allowed
                                    // and its file exists; otherwise it goes back to NONE. Either
                                    // way it counts as a change.
                                    activity.audioCacheService.setPinned(itemUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                didSync = true;
                            }

                            // get the state of the cached audio item
                            CacheItem.CacheState state = cachedAudioItem.state;

                            // Queued entries are downloaded only when ConnectionPolicy allows
                            // the cache, and never for local items or live streams. An entry still
                            // marked PLAYING or STREAMING becomes STOPPED once it is not the
                            // service's current item of this playlist.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {

                                // download it unless it is a live stream
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    // A queued entry for a local item or a live stream is left
                                    // queued.
                                    activity.audioCacheService.download(audioItem.uri, false);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!alreadyPlayingThePlaylist || !isCurrentItem)) {

                                // it is no longer the playing item
                                activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                didSync = true;
                            }
                        }

                        // if it's the currently playing item
                        if (alreadyPlayingThePlaylist && isCurrentItem) {
                            // The current item is marked STREAMING or PLAYING while the service
                            // plays, depending on isStreaming, and PAUSED while paused.
                            CacheItem.CacheState playingState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playingState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playingState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    // A stopped service leaves the current item's cache state as
                                    // it is.
                                    continue;
                                }
                                playingState = CacheItem.CacheState.PAUSED;
                            }
                            // The state is rewritten on every pass, so it counts as a change and
                            // the list redraws.
                            activity.audioCacheService.setStatus(itemUri, playingState);
                            didSync = true;
                        }
                    }
                } else {

                    // sync the cached items
                    int audioItemCount = activity.playlist.size();
                    // Without the audio service only the pin rules apply; queued and play states
                    // are left alone.
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {

                        // get the current audio item
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemUri = audioItem.uri;

                        if (activity.audioCacheService.hasEntry(itemUri)) {

                            CacheItem cachedAudioItem = activity.audioCacheService.getItem(itemUri);
                            if (cachedAudioItem.pinned) {

                                // Same pin rule as above: the pin is kept while the cache may be
                                // used, with the file present, and dropped otherwise.
                                if (cacheAllowed && activity.isCachedFileAvailable(cachedAudioItem.fileName)) {
                                    // A pin that is still valid is not a change.
                                    continue;
                                }
                                activity.audioCacheService.setPinned(itemUri, false);

                            } else {
                                // Only entries in the DOWNLOADED state are considered for pinning;
                                // the rest are skipped.
                                if (cachedAudioItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.isCachedFileAvailable(cachedAudioItem.fileName)) {
                                    activity.audioCacheService.setPinned(itemUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Any pin dropped, pin added or reset to NONE counts as a change.
                            didSync = true;
                        }
                    }
                }

            }
            return didSync;
        }

        @Override
        protected void onPostExecute(Boolean didSync) {
            // The list is redrawn on the UI thread only when the task was not cancelled, something
            // changed and the list exists.
            if (!isCancelled() && didSync && activity.recyclerView != null) {
                RecyclerView.Adapter contentsAdapter = activity.recyclerView.getAdapter();
                if (contentsAdapter != null) {
                    contentsAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
