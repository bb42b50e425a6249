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
import android.support.v4.app.ActivityCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Besides the usual view clicks, the list adapter calls back into this activity through
 * onTrackSelected for taps and onCreateTrackContextMenu for long presses, which is why it
 * implements the adapter and view holder listener interfaces.
 */
public class Audio187752 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateContextMenuListener, AudioViewHolder.OnAdapterItemClickListener, AudioViewHolder.OnAdapterItemLongClickListener {
    private static final String EVENT_ID = "Audio";
    /**
     * Bundle key under which onSaveInstanceState stores lastBadUrl and onCreate reads it back.
     */
    private static final String LAST_BAD_URL = "LastBad7Html";
    /**
     * Bundle key for needRefreshAction, so a restored screen keeps or drops the refresh menu item
     * the same way as before.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Bundle key for playlistExpandable; onCreate only recomputes the flag itself when there is no
	 * saved state or the manager is idle.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one reachability checker; isParentReachable
     * passes it the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a resource array and used by the
        // base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so every use is null-checked and commands issued before the connection arrives are dropped
     * or deferred through autoPlayTrack and autoPlayPending.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop. When it is null, the download,
     * delete and autoplay actions fall back to sending intents to AudioCacheService instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null only between onStart, which registers it with the local
     * broadcast manager, and onStop, which unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop before
     * audioCacheService is cleared, because the task reads that field from the background thread.
     */
    private Audio187752.CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * The playlist shown in the list. It can be replaced by the manager's loaded or expanded
     * playlist, or by the service's own instance when both are the same playlist, so other code
     * should not keep an old reference to it.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It survives rotation under "StatusText", and several
     * checks compare it with the no_track string to tell the placeholder apart from a real title.
     */
    private String statusText;
    // Variables that are used to hold and restore track info dialog values.
    private View trackInfoView;
    /**
     * True while info dialog 2 is meant to be on screen. showTrackInfo sets it, the OK button and
     * cancel clear it, onPrepareDialog fills nothing while it is false, and onCreate loads the
     * playlist with a zero max age when it was true at save time.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog text. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog reapplies it so the dialog reopens at the same place after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Asynchronous task used to obtain the track info offscreen.
    AudioItem gettingTrackItem;
    /**
     * The running info fetch for gettingTrackItem. The progress dialog's cancel listener and
     * onDestroy cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose url equals this value skips the remote download in onPrepareDialog.
     * Because the field is volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadUrl;
    // Flag that indicates that the playlist can be expanded or not.
    private boolean playlistExpandable;
	// Flag that tracks if we want to autostart or not.
	private boolean autoPlayPending;
	// Set while the activity retains its instance across a configuration change.
    private boolean retainingInstance;
    // Instance variables
    protected RecyclerView recyclerView;
    /**
     * Used to restore the list position from preferences and to read the first fully visible row
     * when saving it.
     */
    protected LinearLayoutManager layoutManager;
    @Override
    protected void setContentView() {
        // Inflates the screen layout whose recycler, controls stub and ad container onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }
    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
    // Toolbar refresh menu item used to activate the animation when expanding the playlist.
    private MenuItem refreshMenuItem;
    // Flag that is used to retain the start animation parameter so that we can activate the progress drawable when the menu is ready.
    private boolean startProgressWhenReady;
    // Flag for activities that can expand the list manually, has the refresh option, etc.
    private boolean needRefreshAction;
    // Playback info variables
    int sourceId = -1;
    /**
     * Group id of the pending sound choice: 1 ringtone, 2 notification, 3 alarm. It stays set
     * across the settings screen and the permission dialog, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting for the sound choice in pendingRequestCode; it is reset
     * to -1 together with it whenever the request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast so quick repeated taps replace the text instead of stacking
     * messages.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Always-visible controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Both colors start as a translucent white and are replaced by applyToolbarTheme. Controls use
     * activeColor, and off shuffle or repeat indicators use inactiveColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Becomes true only once onServiceConnected runs and false when the service disconnects or
     * onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. onStart checks it together with serviceBound so
     * a bind still waiting for its connection is not requested twice.
     */
    private boolean serviceBinding = false;
    /**
     * Set before bindService and again on connection; onStop unbinds only when it is true and then
     * clears it.
     */
    private boolean cacheBound;
    private CacheController cacheController;
    // Context menu flags
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar.
     */
    private boolean shareOptionVisible = false;
    // Toggles the visibility of the current time readout while blinking.
    private boolean blinkVisible = false;
    // Handler used to post track info updates to the UI thread.
    private final Handler handler = new Handler();
    /* Local broadcast manager used to handle requests from the app. */
    private LocalBroadcastManager localBroadcastManager;
    // Display rotation when the activity was created.
    private int displayRotation = -1;
    // Track index to auto-play, or -1 if none.
    private int autoPlayTrack = -1;
	@Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Returns the activity type, to be passed to an analytics handler.
     *
     * @return The activity type. For Analytics purposes.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_ID;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187752_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu from Android resources
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated in full and entries the screen does not use are removed afterwards,
        // so the menu resource can stay the same for every configuration.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share option as an action or remove it.
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Check for refresh menu resource and enable/disable it based on state
        if (needRefreshAction) {
            // Remember the menu item so we can show progress.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we're supposed to be refreshing the playlist, kick off the animation when the menu is ready.
            if (startProgressWhenReady) {
                // Covers the case where expansion started before the menu existed, for example
                // when onCreate found the manager already expanding.
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu , true);
    }
    /**
     * Returns a Dialog object or throws an exception if not recognized.
     *
     * @param dialogId An integer ID used to identify the Dialog. Useful if there are various Dialog objects and they need to be
     * differentiated.
     *
     * @return The Dialog to show for the provided dialogId.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        // Only ids 2 (track info) and 3 (progress while fetching info) are built here; any other
        // id is built by the base class.
        switch (dialogId) {
            // Track info dialog.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this view's children and
                // onSaveInstanceState reads its scroll position while the dialog is showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from refilling the
                                // dialog and keeps a later rotation from reopening it.
                                Audio187752.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio187752.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Progress dialog shown while getting the track info.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch. removeDialog(3) throws
                // the dialog away so the next showDialog(3) builds a fresh one and prepares it
                // again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }
    /**
     * Fills in the Dialog before it is shown.
     *
     * @param dialogId An integer ID used to identify the Dialog.
     * @param dialog   The Dialog about to be shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown, including after a
        // rotation restores those fields from the bundle.
        if (dialogId == 2) {
            // Without a pending request or an inflated view there is nothing to fill, so the
            // dialog keeps whatever it showed last.
            if ((!showingTrackInfo) || (trackInfoView == null)) return;

            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows the track_has_no_title string rather than a blank
            // heading.
            if (titleTextView != null) titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            // Each optional section has a heading, a divider line and a text view that are shown
            // or hidden together. The album, year, shoutcast and description blocks below repeat
            // this pattern, so an empty value removes the whole section.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the stored offset is applied after the new description text
                        // has been laid out; the offset is only meaningful once the content has
                        // its final height.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
            }
        } else if (dialogId == 3) {
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream whose url equals the last remembered bad url skips the
                    // download and shows the dialog without stream data. lastBadUrl survives
                    // restarts through the saved instance state.
                    if (isNotLastBadUrl(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        // The callback keeps the activity and item so the finished download can
                        // report back, and the task is stored in trackInfoTask so a cancel can
                        // stop it.
                        Audio187752DownloadCallback callback = new Audio187752DownloadCallback(this, trackItem);

                        // Get the remote HTML.
                        RemoteTrackInfoTask downloader = new RemoteTrackInfoTask(callback);
                        trackInfoTask = downloader;
                        downloader.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, StreamStats.empty());
                    }
                } else {
                    // For tracks that are not live streams, the same listener type serves both the
                    // asset task and the stream task, chosen by whether the item is a packaged
                    // asset.
                    gettingTrackItem = trackItem;
                    Audio187752TrackInfoListener callback = new Audio187752TrackInfoListener(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask infoTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = infoTask;
                        try {
                            String assetPath = trackItem.uri;

                            // a lookup restored with the screen may come before its playlist
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                            // empty folder opens "a.mp3" as given.
                            if ((folder != null) && (!"".equals(folder))) assetPath = folder + "/" + assetPath;

                            // openFd throws IOException when the path cannot be opened as a file
                            // descriptor, which leads to the catch below instead of running the
                            // task.
                            AssetFileDescriptor assetInfo = getAssets().openFd(assetPath);
                            infoTask.execute(assetInfo);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The failed fetch is cleared first so a later cancel of the progress
                            // dialog finds no task. The info runnable is then posted for the same
                            // item instead of being run inline.
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio187752ShowInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(trackItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    // Without an item there is nothing to fetch, and only the toast runnable is
                    // posted.
                    handler.post(new Audio187752ToastRunnable(this));
                }
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep a reference to the local broadcast manager used to handle requests from the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Use the base activity title and icon depending on mode.
        setToolbarTitle(R.string.Audio187752_activity_title);

        // Inflate the playback controls layout into the placeholder
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from the music_controls layout itself
            // instead of giving it the stub's inflated id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Setup controls
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up the recycler view.
        recyclerView = findViewById(R.id.recycler);
        // Rows are assumed not to change the recycler's own size, so adapter updates skip a full
        // relayout of the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // See if source id has not been set (normal case) and use the default.
        if (sourceId == -1) {
            // -1 marks the source id as unset.
            sourceId = SourceNames.getDefaultSourceId(this);
        }

        // Check saved instance state if it exists.
        boolean needGettingTrackInfo = false;
        // Every value read here is written under the same key by onSaveInstanceState; missing keys
        // give null, false or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved gettingTrackItem means a fetch was running at save time; the flag makes the
            // playlist load below use a zero max age.
            if (gettingTrackItem != null) needGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text before the service reconnects; refreshPlaybackUi may
                // replace it later.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not start the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            // If the intent contains a desired play track, keep it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Assume we don't want to autostart.
        autoPlayPending = false;

		// Create or refresh the playlist.
		if (!Audio187752_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_types, com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is DAY_IN_MILLIS (86,400,000 ms) on a normal start and 0 when a track
				// info dialog or fetch is being restored.
				loadPlaylist((!showingTrackInfo) && (!needGettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Construct the playlist from the resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio187752/playlist_7";
				builder.loadTracks(this, com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_files, com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_titles, com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_descriptions, com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();

                refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the flags are worked out again; on a restore the saved values kept
			// from the bundle are used.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_types, com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restarts the toolbar animation for an expansion still running from before, for
			// example across a rotation.
			if (Audio187752_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // Specifically set so that the volume control buttons (hard buttons) affect the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads in the ad layout.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation as reported by the default display when the activity was created.
            displayRotation = display.getRotation();
        }

        // Update toolbar based on theme color.
        applyToolbarTheme(-1);

    }

    /**
     * Asks the manager service to load the saved playlist JSON; maxAgeMillis goes to it as the
     * MAX_AGE extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes PlaylistManagerReceiver expand the playlist again.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.action.LOAD", null, this, Audio187752_PlaylistManager.class);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio187752_playlist.json");
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded once in onCreate and again here when the base activity reports a
        // delayed ad load.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * This is the standard Android Activity onDestroy event listener.
     */
    @Override
    public void onDestroy() {
        // Make sure that our async task is stopped as well, not that it would do any harm if left running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared even when no task was running, so a later dialog preparation does not start a
        // fetch for a stale item.
        gettingTrackItem = null;
		audioService = null;
		// Stops the blink timer so the current-time toggle does not keep running once the activity
		// is gone.
		blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are synced on restart. EXPANDED triggers a new expansion,
        // SAVED reloads with a one-day max age, and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio187752_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreListPosition can scroll back to the same row after the
        // playlist adapter is rebuilt.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the current HTML check.
        if (gettingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        savedInstanceState.putString(LAST_BAD_URL, lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // key is missing and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a bind started earlier and not yet connected is not
        // requested again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.START", null, this, AudioService.class);
            // The service is created by the bind if needed; PLAYER_TYPE is always sent as 0 here,
            // not as playerType.
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound; it keeps running after onStop unbinds it.
        if (!cacheBound) {
            cacheBound = true;
            // The application context is used for the cache intent, so the started service is not
            // tied to this activity.
            Intent cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per onStart; onStop unregisters it and sets the field
        // to null so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.ERROR");

            // Auto-registered intents.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR");

            // Auto-registered intents.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.broadcast.ERROR");

            // Auto-registered intents.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service connects to show the idle state with the "no track" title;
        // onServiceConnected runs it again once the service is known.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

		// Write the playlist to disk before we clean up.
		if (playlistExpandable) {
			// Saving is skipped while the manager reports it is busy, so an unfinished load or
			// expansion is not raced by a save.
			if (!Audio187752_PlaylistManager.isBusy(this)) savePlaylist();
		}

        // Cancelled before audioCacheService is set to null below, since the task's loop reads
        // that field from its background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens whenever bindService was called, connected or not, and both binding
        // flags are reset so the next onStart binds again.
        if (serviceBinding) {
            // Unbinds whenever a bind was requested, even if it never connected, and resets both
            // flags so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cleared so the next use looks the views up again; setTrackTitle, resetSeekBar and
        // refreshPlaybackUi each find them on demand.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and also clears a pending start, so a menu created
        // later does not begin animating.
        stopRefreshAnimation();
    }

    /**
     * Called when a color swatch has been obtained so that the activity can update the theme.
     *
     * @param swatchRgb The RGB color used as the toolbar background color.
     * @param contentRgb The RGB color used as the toolbar text color.
     *
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int contentRgb) {
        // Set up the primary color for the activity.
        if (swatchRgb != -1) {
            // -1 means no swatch was found; then the controls keep their background and only the
            // content color is passed on.
            this.toolbarColor = swatchRgb;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(contentRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * This is the standard Android event listener for when the Options menu is created, but
     * right before it's made visible.
     *
     * @param menu The android.view.Menu object that is about to be shown.
     * @return True to continue menu processing, or false to halt it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Shuffle and repeat are shown as checked radio items: SEQUENTIAL checks "off" and
                // any other shuffle mode checks "on".
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted repeat mode leave "off" checked; ALL_TRACKS and ONE_TRACK
                // pick their own items.
                int repeatId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }

                    default: {
                        break;
                    }
                }
                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This is the standard Android event listener for when a menu item in the Options menu is
     * selected.
     *
     * @param item The android.view.MenuItem object that was selected.
     * @return boolean Return <b>false</b> to allow normal menu processing to proceed, <b>true</b>
     * to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // The stop intent is built from the bound service's own action string and
                    // class, so nothing is sent while the service is unbound.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // This item always shows the no_current_track toast instead of scrolling the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so the expanded playlist, once loaded, can be
                // scrolled back to the same row.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio187752");

                handled = true;
                break;
            }

            case R.id.share: {
                // Share text is built from the playing track when the service has one, for example
                // listening_to formatted with "Track A" plus a space and the item's uri when it
                // has a link. A title equal to the no_track string is left out.
                String message = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasLink()) {
                            if (message.length() > 0) message += " ";
                            message += currentItem.uri;
                        }
                    }
                } else {
                    // With no service track, the activity playlist's current item is described
                    // instead; -1 means no current item and leaves the message empty.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (currentIndex != -1) {
                        // Use track info for better description.
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }

                // An empty message falls back to "listening to" and the source name for the source
                // id.
                if (message.length() == 0) message = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items report handled as false, so the base class's onOptionsItemSelected
                // still runs after the mode changes; the repeat items below report true when a
                // playlist exists.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist. Without one the selection is passed on to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The view is found on first use and cached; a layout without it silently ignores the text.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        Intent intent;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this activity's playlist and a zero error count before
                // play, so play always starts this list at its current index, or at index 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio187752");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service already plays this playlist, the command goes to the service.
            // Otherwise only the local current index moves and the list is redrawn, without
            // starting playback.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each tap flips shuffle and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles repeat: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * This is executed when an item in the adapter view is clicked.
     *
     */
    @Override
    public final void onTrackSelected(int index) {
        // A negative index, such as a row position that is no longer in the adapter, is ignored.
        if (index < 0)
            return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio187752");
    }

    /**
     * This is executed when an item in the adapter view is long clicked and the context menu is about to be shown.
     *
     * @param menu  The context menu being shown
     * @param index The index of the list row used to show the context menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;

        // Nothing is added for an invalid index, so no context menu entries reference a track that
        // does not exist.
        if ((playlist == null) || (!playlist.isValidIndex(index)))
            return;

        item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids identify the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
            // and the item id carries the track index, which onContextItemSelected reads back with
            // getItemId.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when hasTelephony reports a phone radio, which also
        // holds when no telephony manager exists.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * This is the parent class' callback executed when a context menu item is selected by the user.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Item id -1 carries no track index, so such items go straight to the base class.
        if (id != -1) {
            int groupId = item.getGroupId();

            if (groupId == 6) {
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        gettingTrackItem = trackItem;
                        // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
                        // gettingTrackItem; the info dialog follows when the task reports back.
                        showDialog(3);
                    }
                }
            } else {
                Intent intent = null;

                switch (groupId) {
                    case 1: {
                        if (ringtoneEnabled) {
                            // The sound groups need permission to write system settings first and
                            // then storage permission; without the first, the user is sent through
                            // the settings screen before the storage check.
                            if (canWriteSettings()) {
                                checkStoragePermissionThenSet(1, id);
                            } else {
                                requestWriteSettingsThenSet(1, id);
                            }
                        }
                        break;
                    }

                    case 2: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionThenSet(2, id);
                            } else {
                                requestWriteSettingsThenSet(2, id);
                            }
                        }
                        break;
                    }

                    case 3: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionThenSet(3, id);
                            } else {
                                requestWriteSettingsThenSet(3, id);
                            }
                        }
                        break;
                    }

                    case 4: {
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(id);

                                if (trackItem != null) {
                                    String message = describeTrack(trackItem);
                                    if (message.length() == 0) message = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));

                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) startActivity(intent);
                        }
                        break;
                    }

                    case 11: {
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(id);
                            // Only remote, non-live tracks can be downloaded, so live streams and
                            // local assets are skipped without a message.
                            if ((trackItem != null) && (trackItem.isRemote()) && (!trackItem.type.isLiveStream())) {
                                // Each PendingIntent takes its own request code from
                                // RequestCodes, so the play intent and the load intent stay
                                // distinct.
                                int requestCode = RequestCodes.next();
                                String title = trackItem.title;
                                // The play intent names the track index, this playlist's id and
                                // the manager's action prefix, so the service can start the right
                                // track once the download it is wrapped in finishes.
                                intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", id);
                                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_MANAGER_PREFIX", Audio187752_PlaylistManager.getActionPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio187752_PlaylistManager.createLoadIntent(this, "Audio187752_playlist.json");
                                // The load intent gets its own PendingIntent with a fresh request
                                // code, so the service can ask the manager to reload the playlist
                                // JSON if it needs it.
                                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                                if (playIntent != null) {
                                    // With the cache service bound, the download is started
                                    // directly with autoplay; otherwise the same request goes
                                    // through a DOWNLOAD intent with the AUTOPLAY and
                                    // AUTOPLAY_INTENT extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(trackItem.uri, false, true, playIntent);
                                    } else {
                                        intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", true);
                                        intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio187752");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    case 12: {
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(id);
                            if ((trackItem != null) && (trackItem.isRemote()) && (!trackItem.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    // Same as the download-and-play case but with autoplay false
                                    // and no play intent.
                                    audioCacheService.download(trackItem.uri, false);
                                } else {
                                    intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }

                    case 13: {
                        // Cancelling a download needs the bound cache service; there is no intent
                        // fallback for it.
                        if ((playlist != null) && (audioCacheService != null)) {
                            final AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                        break;
                    }

                    case 14:
                    case 15: {
                        playTrackAt(id);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio187752");
                        break;
                    }

                    case 16: {
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current track; setShouldResume(false) keeps playback
                        // from resuming on its own.
                        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                            audioService.errorCount = 0;
                            audioService.setShouldResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }

                    case 17: {
                        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                            audioService.errorCount = 0;
                            audioService.setShouldResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }

                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the track now playing, the player seeks to 0 and the saved
                            // progress is cleared. For any other track only the saved progress in
                            // the cache is reset, and the list is redrawn only if something
                            // changed.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.errorCount = 0;
                                audioService.setShouldResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) audioCacheService.setProgress(playlist.getItemKey(id), 0);
                                changed = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemKey(id), 0);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }

                    case 19: {
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                if (audioCacheService != null) {
                                    // Deletes the cached copy directly when bound, or through a
                                    // DELETE intent to the cache service otherwise.
                                    audioCacheService.deleteCache(trackItem.uri);
                                } else {
                                    intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", trackItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }

                    default: {
                        // Unknown groups return the base class result right away instead of the
                        // true returned for handled groups.
                        return super.onContextItemSelected(item);
                    }
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // Central test used by the controls and receivers: the service is bound, a playlist
        // exists, and the service's playlist is the same playlist as this screen's.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // On devices before api level 23, this always return true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static String getEventName() {
        // Lower-cases "Audio", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isPlayerUiEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Always false, so onServiceConnected passes false to setShouldResume in both of its playlist
     * branches.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the context menu group ids for ringtone, notification and
        // alarm. They come back here from requestPermissions, so those three numbers must stay in
        // step across onCreateTrackContextMenu, onContextItemSelected,
        // checkStoragePermissionThenSet and this switch.
        switch (requestCode) {
            case 1: {
                // An empty grantResults, which happens when the request is interrupted, is treated
                // as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Let super handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending values are cleared whatever the outcome, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtoneFromItem(int index, int type) {
        AudioItem item = null;

        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for the ringtone type. Each failure shows its own toast and
        // stops there.
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws IllegalArgumentException for any type other than the
            // three RingtoneManager constants; the callers here pass only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The actual copying and assignment are left to SetRingtoneService, which gets the
                // item, the playlist folder and the sound type as extras.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toast messages.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * Records the choice before asking, because the answer comes back much later through
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_NEGATIVE: {
                        // Cancel.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case AlertDialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings screen for this package; code 50 is the
                        // only request code onActivityResult handles itself.
                        intent.setData(Uri.parse("package:com.welvovio.qari.murottal.alquran"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        // Cancel.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Handles the result of the write settings request.
     *
     * @param requestCode The activity request code set when the activity was started.
     * @param resultCode  The response code from the activity, such as Activity.RESULT_OK
     * @param data        The result data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The request to set write settings has completed. See if it's allowed.
            boolean allowed = canWriteSettings();
            if (allowed) {
                // Both pending values must still be set, because a cancel of the confirmation
                // dialog clears them.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Chain to the parent.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        // Expansion runs in the manager service. The result arrives as PLAYLIST_EXPANDED or as an
        // ERROR broadcast with status ERROR_EXPANDING, and both stop the refresh animation.
        Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187752_PlaylistManager.class);

        // Build a new playlist that will be active.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio187752/playlist_7";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // A new empty playlist with the screen's name and current modes is registered as the
        // manager's current playlist before the service starts.
        Audio187752_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set parameters for the resources by type expansion.
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID", com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_files);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID", com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_titles);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.welvovio.qari.murottal.alquran.R.array.Audio187752_track_descriptions);
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187752_track_types);

        // The filename to save the expanded list resource to.
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio187752_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the JSON file
        // itself, so the expanded branch of the receiver does not call savePlaylist.
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist adapter and starts a pending auto-play track if needed.
     *
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its click and context menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.welvovio.qari.murottal.alquran.R.layout.audio_list_row_audio187752));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scrolls back to the row saved by saveListPosition each time the playlist is shown or
        // replaced.
        restoreListPosition();

        // Auto-play needs both a playlist and a bound service; if either is missing, autoPlayTrack
        // and autoPlayPending stay set for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // Playback starts only when the service is stopped, or when it is paused on a
                // different playlist, so a paused session of this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The current index is set before the item is read, so the adapter and the service see
            // the same current track.
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is read through the adapter, so an index the adapter cannot resolve sends no
        // play command.
        AudioItem trackItem = adapter != null ? ((AudioListAdapter)adapter).getItem(trackIndex) : null;
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setShouldResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setTrackTitle to look up the title view again when the next title arrives.
            trackTitleView = null;

            // If the service is not bound, the play intent is also used to bind it and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isNotLastBadUrl(String url) {
        // A null url counts as bad, so a live stream with no url shows its info with empty stats
        // instead of downloading anything.
        return (url != null) && (!url.equals(lastBadUrl));
    }

    // Ends the pending track info fetch, so a progress dialog cancel arriving later does nothing.
    void endTrackInfoFetch() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    // The track info fields are shown by onPrepareDialog when showDialog(2) opens the dialog, so
    // there is nothing to fill before.
    void updateTrackInfoText() {
    }

    // A new track info dialog starts its text at the top.
    void resetTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the "listening to" share text for a track.
     *
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)" leaving out empty parts: title "T", album "A",
        // artist "R" and no year give "T (A, R)", and a link adds " " plus the uri. With no title
        // the uri alone is used, and the text is always wrapped in the listening_to string.
        String message = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                message = item.title;

                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }

                if (item.hasLink()) {
                    if (message.length() > 0) message += " ";
                    message += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                message = item.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Shows track info in a dialog. Extracted to a separate method so the guts can get executed
     * from another thread without affecting the UI thread.
     *
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // The fetch fields are cleared on the calling thread at once, so a cancel of the progress
        // dialog arriving before the posted work runs finds no task.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removed rather than dismissed so the next showDialog(3) builds and prepares
                    // a new progress dialog.
                    removeDialog(3);

                    String desc;
                    String trackAlbum = "";
                    String trackArtist = "";
                    String trackYear = "";
                    String trackShoutcastInfo = "";

                    // This is a reference comparison: only the exact instance returned by
                    // StreamStats.empty() is treated as having no data.
                    if ((stats != null) && (stats != StreamStats.empty())) {
                        String br = System.getProperty("line.separator");

                        // A non-empty song title from the stream goes under the track title after
                        // a blank line: "Radio" and "Song" give "Radio", two line separators, then
                        // "Song".
                        desc = (stats.getSongTitle().length() > 0) ? item.title + br + br + stats.getSongTitle() : item.title;

                        // Status 0 reads as offline and any other value as online, followed by
                        // listener counts and bitrate, one per line.
                        trackShoutcastInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + br +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        desc = item.title;
                    }

                    Audio187752.this.trackInfoTitle = desc;
                    Audio187752.this.trackInfoShoutcast = trackShoutcastInfo;

                    // Artist, album and year are always set to empty strings here, so
                    // onPrepareDialog hides those sections for this dialog.
                    Audio187752.this.trackInfoArtist = trackArtist;
                    Audio187752.this.trackInfoAlbum = trackAlbum;
                    Audio187752.this.trackInfoYear = trackYear;
                    Audio187752.this.trackInfoDescription = item.description;
                    Audio187752.this.trackInfoScrollY = 0;

                    Audio187752.this.showingTrackInfo = true;
                    // The flag is set first because onPrepareDialog fills nothing unless
                    // showingTrackInfo is true.
                    showDialog(2);

                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    private void checkStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        // Pending values are recorded on every path so a permission answer that comes later
        // through onRequestPermissionsResult knows which track and sound type to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first, and only
            // OK sends the request using the stored pending code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_NEGATIVE: {
                                // Cancel.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case AlertDialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio187752.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                // Cancel.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending values
            // are cleared.
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Shows a confirmation dialog.
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so callers switch on the button id they receive.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    // Scans for changes between the player state and the UI and updates toggle buttons accordingly.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The isPlaying flag was obtained from the AudioService, but we don't know what that service is
        // currently playing. It could be a different playlist or track that isn't associated with this activity.
        // Tweak the state to match what we need here based on the current playlist.
        isPlaying = (isPlaying) && (isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible at a time: pause while this playlist is
            // playing, play otherwise.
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
	 * Syncs the cache entry status of the playlist items with what's on disk and with the player state.
	 * 
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Assigned by cacheConnection before execute; doInBackground reads the activity's playlist
		 * and services through it from the worker thread.
		 */
		Audio187752 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void[] params) {
			boolean updatePage = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Both flags come from the same ConnectionPolicy.isAllowed() call, so caching and
				// downloading are allowed or refused together.
				boolean cacheAllowed = ConnectionPolicy.isAllowed();
				boolean downloadAllowed = ConnectionPolicy.isAllowed();

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead, so the checks below treat tracks of this list as not the current
					// one.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks for cancellation each step so onStop can end it early.
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isSameTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasEntry(url)) {
								CacheItem cachedItem = activity.audioCacheService.getItem(url);

								// First see if we need to unpin a previously pinned file.
								if (cachedItem.pinned) {
									if (!(cacheAllowed && activity.isCachedFileAvailable(cachedItem.fileName))) {
										activity.audioCacheService.setPinned(url, false);
										updatePage = true;
									}
								} else
								// If it's downloaded, see if we can use it.
								if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If we are allowed to use the cache, make the entry pinned.
									if (cacheAllowed && activity.isCachedFileAvailable(cachedItem.fileName)) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updatePage = true;
								}

								CacheItem.CacheState state = cachedItem.state;
								// Queued entries are asked to download again, but only for remote
								// tracks that are not live streams.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isSamePlaylist) || (!isSameTrack))) {
									// This entry is still being played, but is not the current playlist or not the current track, so set the entry's state to STOPPED.
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updatePage = true;
								}
							}

							// If the playlist and track match what's playing, update it accordingly.
							if (isSamePlaylist && isSameTrack) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setStatus(url, state);
									updatePage = true;
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setStatus(url, state);
									updatePage = true;
								}
							}
						}
					}
				} else {
					// There is no playing state to synchronize so just update as needed.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.hasEntry(url)) {
								CacheItem cachedItem = activity.audioCacheService.getItem(url);

								// Without a service, only pinning is updated: pinned entries that
								// are still usable and unpinned entries that are not DOWNLOADED
								// are skipped, and every other entry marks the page for a redraw.
								if (cachedItem.pinned) {
									if (cacheAllowed && activity.isCachedFileAvailable(cachedItem.fileName)) {
										continue;
									}
									// If we aren't allowed to use the cache, remove the pinned status.
									activity.audioCacheService.setPinned(url, false);
								} else {
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// If we are allowed to use the cache, make the entry pinned.
									if (cacheAllowed && activity.isCachedFileAvailable(cachedItem.fileName)) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								updatePage = true;
							}
						}
					}
				}
			}

			// True whenever any entry changed, so onPostExecute redraws the list only when needed.
			return updatePage;
		}

		// This is run in the UI thread to update the list if anything changed.
		@Override
		protected void onPostExecute(Boolean updatePage) {
			// A cancelled task skips the redraw, as does an activity without a list.
			if (!isCancelled() && updatePage && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service instance from the binder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Marks the connection as complete; serviceBinding stays true until onStop unbinds.
			serviceBound = true;

			// Now that the service is known, the controls are synced to its current state.
			refreshPlaybackUi();
			isLoggingEnabled();

			// Blink the current time if this playlist is paused.
			if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			// If the service has no tracks it takes this playlist. If it already plays the same
			// playlist, the activity takes the service's instance instead, so both share one
			// current index and state.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// Service has no playlist so use this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setShouldResume(isAutoPlayEnabled());
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Service has the same playlist as what we need, so use the service's instance.
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setShouldResume(isAutoPlayEnabled());
					isAutoPlayEnabled();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) ((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
				}
				isAutoPlayEnabled();

				// A pending auto-play runs here unconditionally, because this is the first point
				// where the service is known to be bound. refreshPlaylistAdapter, by contrast,
				// plays only when the service is stopped or paused on another playlist.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Track 0 is played only when no explicit track was requested.
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators are updated after the playlist is reconciled, since the modes may
			// come from the playlist or service when preferences are unavailable.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service instance from the binder.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The sync task starts only after the cache service points at the shared cache file
			// and the per-screen file has been merged into it and removed.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio187752_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio187752.this;
			cacheSyncTask.execute();
			isAutoPlayEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheController = null;
			isAutoPlayEnabled();
		}
	};

	// Toggles the current time readout while playback is paused.
	private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current time readout between visible and invisible, which makes
			// it blink while paused.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Receives broadcast intents from the service.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receives broadcast intents from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the playlist to the service if it has none or already plays this one.
				boolean doPlay = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// doPlay is decided before the activity playlist is replaced, comparing the
					// service's playlist with the old one.
					doPlay = ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio187752_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved modes from preferences override whatever the loaded playlist
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hands the new playlist to the service while keeping its current track,
					// before the adapter is refreshed.
					mergeServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist, now with current modes and index, is written back to
					// the JSON file.
					savePlaylist();

					if (doPlay) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					isPlayerUiEnabled();
					refreshPlaybackUi();
					isLoggingEnabled();

					// Blink the current time if this playlist is paused.
					if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
					isAutoPlayEnabled();
				}
			} else if ("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, so expand it again.
				expandPlaylist();
			} else if ("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the playlist to the service if it has none or already plays this one.
				boolean doPlay = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					doPlay = ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist)));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio187752_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					// Same handling as a load, but without saving here, because the expand request
					// already asked the manager to save.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (doPlay) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					isAutoPlayEnabled();
				}

				// Stopped even when the manager has no current playlist, so the toolbar does not
				// keep spinning.
				stopRefreshAnimation();
			} else if ("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS");
				if (message != null) {
					// The STATUS extra must be the name of a PlaylistStatus constant; valueOf
					// throws IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();
		}
	}

	// Receives broadcast intents from the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react to the service while it plays this activity's playlist.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.STATE");
				intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; a missing extra makes
				// valueOf throw NullPointerException and an unknown name throws
				// IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows the pause button and resets the position to 0:00 before
						// the first position update arrives.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared unless it already shows the no_track
						// placeholder.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						isPlayerUiEnabled();
						// Playing does a full refresh so the seek bar gets the new duration and
						// the one-second updater starts.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}

				// Every state change redraws the list so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Positions share the seek bar's scale, since refreshPlaybackUi sets its max
					// to the service duration.
					int position = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					isLoggingEnabled();
				}
			} else if ("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String text = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.NOW_PLAYING_TEXT");
				// A non-empty text that arrives while the service is stopped clears the title
				// instead, unless the title is the no_track placeholder; an empty or null text
				// shows no_track.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.welvovio.qari.murottal.alquran.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");
				if (message != null) {
					// Error messages are shown in the title line; a null message leaves the title
					// unchanged.
					setTrackTitle(message);
				}
			}
		}
	}

	// Restores the list position saved in the activity preferences.
	private void restoreListPosition() {
		// Reads the "listIndex" written by saveListPosition from this activity's private
		// preferences, defaulting to the first row.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restore the position of the list based on the first or current item.
			int currentPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentPosition);
			}
		}
	}

	// Reads the repeat mode setting so that the most recently used setting is used across all activities.
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf never returns null, so this method returns null only when no preferences
			// object exists. The fallbacks in getRepeatMode therefore run only in that case.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	// Reads the shuffle mode setting so that the most recently used setting is used across all activities.
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	// Returns the shared preferences object, or null if not available.
	private SharedPreferences getPrefs() {
		// A shared preferences file used by all audio screens, so the last shuffle and repeat
		// choice carries over between them.
		return getSharedPreferences("com.welvovio.qari.murottal.alquran.AudioActivity", Context.MODE_PRIVATE);
	}

	// Returns repeat mode, one of: Playlist.RepeatMode OFF, ONE_TRACK or ALL_TRACKS.
	private Playlist.RepeatMode getRepeatMode() {
		// Saved preferences come first, then the activity playlist, then the service, then OFF.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	// Returns shuffle mode, one of: Playlist.ShuffleMode SEQUENTIAL or SHUFFLE.
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as repeat: preferences, activity playlist, service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void applyToolbarTheme(int contentRgb) {
		// -1 takes the text color of the toolbar theme; if that attribute is missing, activeColor
		// keeps its previous value.
		if (contentRgb == -1) {
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				contentRgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				this.activeColor = contentRgb;
			}
		} else {
			this.activeColor = contentRgb;
		}

		// inactiveColor defaults to the active color and is derived from the theme when the
		// toolbar theme attribute exists.
		inactiveColor = activeColor;
		int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start tinted as inactive here; updateShuffleIndicator and
		// updateRepeatIndicator re-tint them by mode.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Saves the first completely visible list position and the playlist state in the activity preferences.
	 */
	private void saveListPosition() {
		if (layoutManager == null)
			return;

		// Get the first completely visible position of the list.
		int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, for example on an empty list, and is stored as 0.
		if (currentPosition == -1) {
			currentPosition = 0;
		}

		// Save the list position object in the preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putInt("listIndex", currentPosition);

			if (playlist != null) {
				// The playlist's state name and current index are stored next to the row position.
				editor.putString("playerState", playlist.state.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}

			editor.commit();
		}

	}

	// Sets the shuffle mode and shows a message.
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			// Setting SHUFFLE also reshuffles the activity playlist at once; SEQUENTIAL only
			// changes the mode.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		// The service's playlist gets the same mode. It is reshuffled only when its order differs
		// from the activity playlist, or when the activity has no playlist.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Don't shuffle twice if the service uses the same playlist.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			// Stored under PLAYLIST_MODE, which getShuffleMode reads first.
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// Sets the repeat mode and shows a message.
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		// The service, the playlist, the indicator and the stored REPEAT_MODE are all updated so
		// they agree.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// Shows a brief message.
	private void showToast(final String message) {
		if ((message == null) || (message.length() == 0)) return;

		// The toast is created once with empty text and then reused with new text each time.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int color;
			switch (shuffleMode) {
				// SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current
				// icon with the active tint.
				case SEQUENTIAL: {
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}

				case SHUFFLE: {
					color = activeColor;
					break;
				}

				default: {
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}

			}
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				// OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one
				// icon and ALL_TRACKS the plain icon, both with the active tint.
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}

				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}

				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}

				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}

			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Write the playlist back to internal storage asynchronously.
	private void savePlaylist() {
		// Save the playlist.
		Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio187752.PlaylistManager.action.SAVE", null, this, Audio187752_PlaylistManager.class);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio187752_playlist.json");

		Audio187752_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the service, keeping the service's current track when it plays the same playlist.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Callers set the activity playlist to newPlaylist first, so matches(playlist) compares
		// the service list with the new one.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepareComparison is called before matches so the comparison starts fresh.
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					// The service is left on its own list when that list is not the same playlist
					// as the new one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the track the service is playing in the new playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state so the list shows the same
				// state the player has.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	// Returns true if the cached file exists on disk.
	private boolean isCachedFileAvailable(String fileName) {
		// An empty or null file name, or an unbound cache service, counts as not available.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Stops the refresh animation in the toolbar menu item.
	private void stopRefreshAnimation() {
		// The pending flag is cleared as well, so a menu created later does not start the
		// animation.
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	// Activates the refresh animation in the toolbar menu item.
	private void startRefreshAnimation() {
		// Before the menu exists the start is deferred; onCreateOptionsMenu starts it when it
		// finds startProgressWhenReady set.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// Start blinking the current time.
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Stop blinking and show the current time.
	private void stopBlinking() {
		// Stopping needs the time view, which is then forced visible in case the blink left it
		// hidden.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Resets the seek bar and the current time readout.
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The readout resets to 0:00 even if no seek bar is found.
		setCurrentTimeText("0:00");
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call, because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service playing this playlist the controls show the idle state: disabled
			// seek bar, 0:00 times, no_track title and a redrawn list.
			if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The seek bar range is the service duration, so positions from
					// POSITION_CHANGED and getCurrentPosition use the same scale.
					seekBar.setMax(audioService.getDuration());
					// The title is updated only when nothing meaningful is shown, so a message
					// such as an error text stays until playback changes.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					// -1 from getCurrentPosition or getDuration means unknown, and the readout shows
					// 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// The one-second updater starts only while playing; progressUpdater keeps
					// rescheduling itself until playback stops.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on each refresh, and only a drag by the user seeks,
				// and only when the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				// Update the play and pause buttons based on what's playing.
				boolean isPlaying = (audioService != null) && (audioService.isPlaying());
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Sets the track title text view (and saves it so we can reuse if needed).
	 *
	 * @param title The title to display.
	 */
	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so onSaveInstanceState and the
		// placeholder checks still see it.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Scans for changes between the player state and the UI and updates seekbar position accordingly.
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// The updater stops silently once the service reference is gone.
			if (audioService == null)
				return;

			if (seekBar != null) {
				// A position of -1 means unknown, and the readout then shows 0:00.
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				// Only update progress bar if we're currently playing.
				// Otherwise we'll just leave it where it is.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			} else {
				isLoggingEnabled();
			}
		}
	};

}
