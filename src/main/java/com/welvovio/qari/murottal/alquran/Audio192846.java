/*
 * Shows an audio playlist as a list and controls a bound AudioService by sending it intents for
 * play, pause, stop, previous and next. The service's state comes back as local broadcasts and is
 * reflected in a seek bar, time labels, a title line and the play/pause buttons. onStart binds the
 * playback service and a cache service and registers three receivers, and onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters. The playlist is either built straight
 * from resource arrays in onCreate or loaded and expanded by Audio192846_PlaylistManager, whose
 * broadcasts swap in a new Playlist and line up the service's current track with it. Track info
 * comes from background tasks started while dialog 3 is prepared, and their callbacks fill shared
 * trackInfo fields that dialog 2 shows.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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

/**
 * The activity itself is the click and context-menu listener for the adapter, the view holders and
 * the control buttons, so all of those callbacks land here. The playlist shown in the list and the
 * one held by audioService are separate references, and most service commands first check them
 * against each other with isSamePlaylist.
 */
public class Audio192846 extends AndromoActivity
		implements View.OnClickListener,
			AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateContextMenuListener,
			AudioViewHolder.OnAdapterItemClickListener, AudioViewHolder.OnAdapterItemLongClickListener {

	/**
	 * Last toolbar color other than -1 passed to onToolbarSwatchReady; it becomes the background
	 * of the music control bar.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle. It is stored even when the title view cannot be found,
	 * saved as StatusText, and compared with the no_track string to decide whether the service's
	 * now-playing text may replace it.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created each time the cache service connects, and onStop cancels whichever one
	 * is current.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. refreshTrackInfoViews and
	 * onSaveInstanceState read its children, and both skip their work while it is null.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and reapplied
	 * by a posted scrollTo, but only when the description is non-empty. prepareTrackInfoDisplay
	 * resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog. The lookup callbacks write these fields and
	 * refreshTrackInfoViews shows them. A null or empty value hides that section's heading,
	 * divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is set before showDialog(3), read in onPrepareDialog,
	 * and cleared when a result arrives or the lookup is cancelled. It is also saved across
	 * recreation, so a lookup that was running is restarted.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask infoTask;

	/**
	 * This is the uri of the last live stream whose metadata fetch reported no connection.
	 * isNotLastBadUrl compares against it.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager has to expand.
	 * It decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service exist;
	 * refreshPlaylistView and onServiceConnected clear it after acting on it.
	 */
	private boolean startPlaybackPending;

	@Override
	protected String getActivityTypeForAnalytics() {
		// Category string for analytics; the Analytics.logEvent calls in this class pass the same
		// literal.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio192846_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Display rotation read in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * -1 until onCreate fills it with the default source id; share text uses the matching source
	 * name when nothing else names the track.
	 */
	int sourceId = -1;
	/**
	 * Set when the activity is kept for a configuration change and cleared on the next onPause.
	 */
	private boolean configChanging;

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentReachability whether a parent screen can be reached under the
		// "material" key.
		return parentLookup.isReachable(this, "material");
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/**
	 * True while dialog 2 should be on screen. It is saved across recreation, and when restored as
	 * true it makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Bound playback service taken from the binder in onServiceConnected. It is null before that
	 * and after onDestroy, so each use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Playlist shown by the list. onServiceConnected may replace it with the service's own
	 * instance, and the playlist manager broadcasts may replace it with a loaded one, so any
	 * reference held to the old object goes stale.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity.
	 */
	private static ParentReachability parentLookup = new ParentReachability();
	/**
	 * Set to true before binding in onStart rather than on connect, so a second onStart does not
	 * bind again while the first bind is still in flight.
	 */
	private boolean cacheServiceBound;
	private CacheController cacheController;

	private TextView trackTitleView;


	private TextView currentTimeView;
	private TextView totalTimeView;


	/**
	 * Each run toggles the current-time label between visible and invisible, which makes the time
	 * blink while playback is paused. showTimeView stops the blinking and forces the label
	 * visible.
	 */
	private BlinkScheduler timeBlinkTask = new BlinkScheduler(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				TextView v = currentTimeView;
				v.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				// Flipped after use, so the next run does the opposite. Because it starts as
				// false, the first run after a visible label hides it.
				timeVisible = !timeVisible;
			}
		}
	});
	private SeekBar seekBar;
	/**
	 * Polls the service once a second while it plays, moving the seek bar and the current-time
	 * label. It reposts itself only while isPlaying() is true, so a pause or stop ends the loop,
	 * and updatePlaybackUi has to post it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (Audio192846.this.audioService == null)
				return;
			if (seekBar == null)
				return;
			int position = audioService.getCurrentPosition();
			// -1 means there is no position. The else branch still passes -1 to setProgress, which
			// the SeekBar clamps to its minimum, and it shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				String currentPosStr = TimeFormatter.format(position);
				setCurrentTime(currentPosStr);
			}
			else {
				seekBar.setProgress(position);
				String currentPosStr = "0:00";
				setCurrentTime(currentPosStr);
			}
			if (audioService.isPlaying()) {
				// The runnable reads the seekBar field on every run, so after onStop nulls the
				// field the next run returns early and the loop ends.
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Tints for active and inactive controls. Both start as the same translucent white, and
	 * applyThemeColors replaces them using the title color and the toolbar theme.
	 */
	private int colorOff = 0xDFFFFFFF;
	private int colorOn = 0xDFFFFFFF;


	/**
	 * serviceBound is set by onServiceConnected, and serviceBinding marks that bindService has
	 * been called. onStart binds only when both are false, and onStop unbinds whenever
	 * serviceBinding is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the track context-menu entries. onCreateTrackContextMenu reads them to add
	 * entries and onContextItemSelected reads them to act on a choice. The three sound options
	 * start enabled and sharing starts disabled.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = false;
	/**
	 * Read in onCreateOptionsMenu: false removes the share item from the menu.
	 */
	private boolean hasShareMenu = false;

    /**
     * One Toast reused by showToast, so a new message replaces the text of a toast already on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none. It waits until both the
	 * playlist and the service exist, is played once, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * State of the permission flow. The first field holds the request type (1 ringtone, 2
	 * notification, 3 alarm) and the second the track index, and both are -1 when idle. Together
	 * they carry the user's choice across the settings screen and the permission dialog.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refresh action from the options menu. It is null until the menu is created, and stays null
	 * when the menu drops the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshItem runs before the menu exists; onCreateOptionsMenu then expands the
	 * item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;

    /**
     * Builds share text for one item. Without a title it uses only the uri. Otherwise it adds any
     * artist, album and year in parentheses, then the uri if the item has a link. Example: title
     * T, no artist, album A, year Y gives "T (A, Y)". A null item passes an empty name into the
     * listening_to format.
     */
    private String describeItem(AudioItem item) {
        String name = "";

        // The do/while(false) lets each break jump straight to the final formatting step.
        do {
            if (item == null)
                break;

            String title = item.title;
            if (title == null || title.length() == 0) {
                String info = item.uri;
                if (info != null && info.length() > 0)
                    name = item.uri;
                // An item without a title never shows artist, album, year or link; the result is
                // either its uri or an empty name.
                break;
            }

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            name = title;
            if (haveArtist || haveAlbum || haveYear) {
                name += " (";
                if (haveArtist) {
                    name += artist;
                    if (haveAlbum)
                        name += ", " + album;
                    if (haveYear)
                        name += ", " + year;
                } else if (haveAlbum) {
                    name += album;
                    if (haveYear)
                        name += ", " + year;
                } else if (haveYear) {
                    name += year;
                }
                name += ")";
            }

            if (item.hasLink()) {
                if (name.length() > 0)
                    name += " ";
                name += item.uri;
            }
        } while (false);

        return getString(R.string.listening_to, name);
    }

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is not granted, it asks for
	 * it, first through an explaining dialog when the platform says a rationale should be shown.
	 * If it is already granted, the sound is set right away. The pending fields are cleared at the
	 * end only on the granted path. The request paths return early and leave those fields for the
	 * dialog listeners or onRequestPermissionsResult.
	 */
	private void checkStoragePermission(int type, int trackIndex) {
		pendingPermissionCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnCancelListener cancelListener
						= new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio192846.this.pendingPermissionCode = -1;
						Audio192846.this.pendingTrackIndex = -1;
					}
				};
				DialogInterface.OnClickListener clickListener
						= new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionCode is also used as the request code, so
							// onRequestPermissionsResult can map 1, 2 and 3 back to the sound
							// type.
							ActivityCompat.requestPermissions(Audio192846.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Audio192846.this.pendingPermissionCode);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						// The negative button and any other button drop the pending request.
						default:
							Audio192846.this.pendingPermissionCode = -1;
							Audio192846.this.pendingTrackIndex = -1;
							return;
						}
					}
				};
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingPermissionCode);
			return;
		}

		// These codes match the context-menu group ids: 1 ringtone, 2 notification, 3 alarm. Any
		// other value sets nothing.
		switch (pendingPermissionCode) {
		case 1:
			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
	 * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.action.LOAD",
				null, this, Audio192846_PlaylistManager.class);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME",
				"Audio192846_playlist.json");
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream and opens dialog 2 on the UI thread. When
	 * stats are present, the title gets the current song after a blank line and the stats text
	 * lists status, current and unique listeners, peak, max and bitrate. Artist, album and year
	 * are always cleared for streams.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats metadata) {
		// Clears infoTask and pendingItem first. After this, cancelling the progress dialog no
		// longer cancels a task.
		resetTrackInfoState();

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				public void run() {
					// Dialog 3 is the progress dialog. Removing it instead of dismissing it makes
					// onCreateDialog build a fresh one the next time it is shown.
					removeDialog(3);
					String shoutcastInfo;
					// StreamStats.empty() is compared by identity and treated like null, so no
					// listener or bitrate lines are shown.
					if (metadata == null || metadata == StreamStats.empty()) {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					else {
						String linesep = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Song A" give "Radio", two
						// line separators, then "Song A". An empty song title leaves just "Radio".
						trackInfoTitle = metadata.getSongTitle().length() > 0
								? item.title + linesep + linesep + metadata.getSongTitle()
								: item.title;
						// A nonzero status picks the online string and zero picks the offline one.
						shoutcastInfo = getString(metadata.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + linesep
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + linesep
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) + linesep
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners) + linesep
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					prepareTrackInfoDisplay();
					// This must be set before showDialog(2), because refreshTrackInfoViews, which
					// runs inside onPrepareDialog, does nothing while the flag is false.
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	// Forgets the lookup in progress and the item it was for
	void resetTrackInfoState() {
		infoTask = null;
		pendingItem = null;
	}

	// A new track's info starts at the top of the dialog
	void prepareTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the shuffle mode on the indicator button, and does nothing if the layout has no
	 * shuffle indicator.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
	    ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
	    do {
            if (shuffleIcon == null)
                break;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                break;

            // Shuffle keeps whatever drawable is set and switches only to the colorOn tint. The
            // other modes reset the icon and use colorOff.
            case SHUFFLE:
                shuffleIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                break;
            }
	    } while (false);
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the icon,
	 * stores the mode name under PLAYLIST_MODE and shows msg if it is non-empty. When switching to
	 * shuffle, the local playlist is shuffled first. The service's playlist is shuffled as well
	 * only if its order differs from the freshly shuffled local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Defaults to true, so the service's list is still shuffled when there is no local
				// playlist to compare with.
				boolean createShuffleList = true;
				if (playlist != null)
					createShuffleList = !servicePlaylist.hasSameOrder(playlist);
				if (createShuffleList)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit() writes synchronously before returning; loadShuffleMode reads this key
				// back.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		    showToast(msg);
	}

	/**
	 * Uses the repeat-one drawable for ONE_TRACK and the plain repeat drawable for every other
	 * mode. ONE_TRACK and ALL_TRACKS are tinted colorOn, while OFF and any other mode are tinted
	 * colorOff.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		do {
		    if (repeatIcon == null)
		        break;
	        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this,
                        R.attr.colorPrimary));
                repeatIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                break;
            }
        } while (false);
	}

	/**
	 * Pushes the mode to the service and to the local playlist, updates the icon, stores the mode
	 * name under REPEAT_MODE and shows msg if it is non-empty. Unlike shuffle, the service is told
	 * through setRepeatMode instead of by editing its playlist's field.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		    showToast(msg);
	}

	/**
	 * OK and Cancel share one click handler, which tells them apart by its which argument.
	 * Dismissing with back or an outside touch calls the cancel handler instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler)
				.setOnCancelListener(cancelHandler)
				.create();
		alert.show();
	}

    /**
     * isPlaying is narrowed by isPlayingThisPlaylist, so when the service plays some other
     * playlist this screen still shows the play button. Exactly one of the two buttons is visible
     * at a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * True only for a non-null uri that differs from lastBadUrl; a null uri is treated like the
     * bad one.
     */
    private boolean isNotLastBadUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Records the request and offers, in a confirm dialog, to open the system screen for changing
     * system settings. On return, onActivityResult continues with checkStoragePermission if the
     * permission was granted.
     */
    private void checkWriteSettingsPermission(int type,
                                              int trackIndex) {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio192846.this.pendingPermissionCode = -1;
                Audio192846.this.pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri makes the settings screen open on this app's own entry.
                    intent.setData(Uri.parse("package:com.welvovio.qari.murottal.alquran"));
                    // Request code 50 is matched in onActivityResult.
                    startActivityForResult(intent, 50);
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    Audio192846.this.pendingPermissionCode = -1;
                    Audio192846.this.pendingTrackIndex = -1;
                    return;
                }
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, clickListener, cancelListener);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives colorOn and colorOff from the title color and the toolbar theme, then tints each
     * control. Example: a white title with a toolbar theme takes the theme's text color as colorOn
     * and its inactive color as colorOff. A red title makes colorOn red, and without a toolbar
     * theme colorOff is red as well.
     */
    private void applyThemeColors(int titleColor)
	{
        // With a white title the toolbar theme's text color tints the controls. With no theme
        // the default color stays.
        if (titleColor == Color.WHITE) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                colorOn = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            colorOn = titleColor;
        }
        // colorOff starts as colorOn and is replaced by the theme's inactive color when a
        // toolbar theme exists.
        colorOff = colorOn;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            colorOff = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), colorOn);
        }

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(colorOn);

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(colorOn);

		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat use the off color. Every other control uses the on color.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(colorOn);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, the device has a phone. Each failed check
	 * shows a long toast. Only after all checks pass is SetRingtoneService started with the item,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws for any type other than the three RingtoneManager constants,
            // so callers pass only those.
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            String msg = getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null) {
            String msg = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // A device reporting PHONE_TYPE_NONE can still set notification and alarm sounds; only the
        // ringtone is refused.
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * The view is cached after the first successful lookup.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Marks the index as current, hands the playlist to the service and starts the service's play
	 * action with that index. The item is read from the adapter, and nothing is sent when there is
	 * no adapter, no item or no service, although the playlist index has already moved by then. If
	 * the service is not bound, binding with the same intent leads to onServiceConnected, which
	 * refreshes the UI; otherwise the UI is refreshed here.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null)
			return;

		if (audioService == null)
			return;

		audioService.setPlaylist(playlist);
		// errorCount and shouldResume are reset on every explicit play, as in the other play paths
		// of this class.
		audioService.errorCount = 0;
		audioService.setShouldResume(false);

		Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		serviceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
		startService(serviceIntent);

		// Nulling the cached title view makes setTrackTitle look it up again, and it lets
		// updatePlaybackUi take the service's now-playing text.
		trackTitleView = null;

		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else {

            updatePlaybackUi();
        }
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Lowercases the type name and appends _event, which gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state and the
	 * no_track checks follow the requested text.
	 */
	private void setTrackTitle(String title) {
	    statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist with the current modes and publishes it through the manager's
	 * static setter. It then asks the manager to expand it from the track resource arrays and save
	 * the result. The reply is PLAYLIST_EXPANDED or an ERROR status, both of which collapse the
	 * refresh progress this method expands.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio192846_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Gives "Audio192846/playlist_10", the same name onCreate uses for the playlist it builds.
		builder.name = "Audio192846/playlist_" + 10;
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// The playlist goes through a static setter before the service starts, because the intent
		// carries only resource ids and the filename.
		Audio192846_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio192846_track_files);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio192846_track_titles);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio192846_track_descriptions);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio192846_track_types);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME",
				"Audio192846_playlist.json");
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, then
	 * restores the saved scroll position. After that it consumes one pending autoplay request, a
	 * pending index or else track 0 when startPlaybackPending is set. Either request is cleared
	 * after this check whether or not it played, so it fires at most once.
	 */
	private void refreshPlaylistView() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio192846);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();


        if (playlist != null && audioService != null) {
            do {
				if (autoPlayTrack >= 0) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||, so this means stopped, or paused on another
					// playlist. A service paused on this playlist keeps its place.
					if (audioService.isStopped()
							|| audioService.isPaused() && !isPlayingThisPlaylist)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				} else if (startPlaybackPending) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| audioService.isPaused() && !isPlayingThisPlaylist)
						playTrack(0);
				} else
					break;
				startPlaybackPending = false;
            } while (false);
		}
	}

	/**
	 * Preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from getPreferences,
	 * which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.welvovio.qari.murottal.alquran.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins. Because a missing key already gives OFF, the fallbacks to the
	 * playlist, the service and finally OFF are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {

				if (playlist != null)
					repeatMode = playlist.repeatMode;
				else if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;

		}
		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode: a missing key already gives SEQUENTIAL, so the fallbacks
	 * apply only without a preference file.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {

				if (playlist != null)
					shuffleMode = playlist.shuffleMode;
				else if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		}
		return shuffleMode;
	}

	/**
	 * Reads the mode name with OFF as the default. Enum.valueOf throws IllegalArgumentException
	 * for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return null;
	}

	/**
	 * Reads the mode name with SEQUENTIAL as the default. Enum.valueOf throws for any name that is
	 * not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		return null;
	}

	/**
	 * listIndex is written by savePlaylistState; 0 is used before anything has been saved.
	 */
	private void restoreScrollPosition() {
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * state name and current index, in this activity's own preferences. It runs on every onPause
	 * and before a refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {

			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either side is missing; otherwise the local playlist decides whether the
	 * service's playlist is the same one.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
            hasPhone = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * On connect it keeps the service and refreshes the UI, restarts the blinking time if this
	 * playlist is paused, and reconciles the two playlists. A service with an empty or no playlist
	 * receives the local one. A service already holding the same playlist has its instance adopted
	 * locally and by the adapter. Pending autoplay then runs, and the mode icons are refreshed.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			// The checks below guard every later use in case serviceRef.get() gives null.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null) {
				if (Audio192846.this.isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinkTask != null) {
							timeBlinkTask.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setShouldResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's instance keeps the current index and playback state
					// in one object shared by the list and the service.
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setShouldResume(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Unlike refreshPlaylistView, this plays the pending track without checking
				// whether the service is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			Audio192846.this.updateShuffleIcon(Audio192846.this.getShuffleMode());
			Audio192846.this.updateRepeatIcon(Audio192846.this.getRepeatMode());
		}

		// serviceBinding stays true, so onStop still calls unbindService.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it selects audio_cache.dat as the cache file, calls mergeAndDelete with this
	 * screen's Audio192846_cache.dat, and starts a CacheSyncTask to match the cache entries
	 * against the playlist and the current playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;


			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio192846_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio192846.this;
			cacheSyncTask.execute();
		}

		// Only cacheController is dropped here; audioCacheService is cleared in onStop.
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	/**
	 * Turns playback broadcasts into UI updates. STATE_CHANGED adjusts buttons, time and title for
	 * the new state and then redraws the list, POSITION_CHANGED moves the seek bar,
	 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts that arrive while the service plays another playlist are dropped before
			// any view is touched.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.STATE");
				intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
				// A null state extra makes valueOf throw NullPointerException, and an unknown name
				// makes it throw IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				case Stopped:
				    // onStop nulls seekBar, so it is looked up again before being reset.
				    if (seekBar == null)
				        seekBar = findViewById(R.id.seekbar);
				    if (seekBar != null)
				        seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					showTimeView();
                    // The title is blanked only when it is not already no_track, so a no_track
                    // message stays after a stop.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
					}
					break;

				// Shows the pause button and a zeroed time before any position is known. Unlike
				// Stopped, it does not look up a seek bar that onStop has nulled.
				case Preparing:

					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showTimeView();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				// updatePlaybackUi reads duration and position and posts progressUpdater again,
				// which restarts the once-a-second loop.
				case Playing:
					updatePlaybackUi();

					updatePlayPauseButtons(true);
					showTimeView();
					break;

				// Starts the blink instead of calling showTimeView, so the time keeps flashing
				// until the next state change stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (timeBlinkTask != null) {
						timeBlinkTask.start();
					}
					break;

				default:
					break;
				}

				// Redrawn after every state change so the rows can reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the time label is not updated either.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
			} else if ("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text is blanked while the service is
				// stopped, unless the title already shows no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
					    if (statusText != null
						        && !statusText.equals(getString(R.string.no_track))) {
					        title = "";
					    }
					}
				}
				setTrackTitle(title);
			} else if ("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.welvovio.qari.murottal.alquran.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null) {
                    setTrackTitle(message);
                }
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    // Before the options menu exists, remember to start the progress once it is created.
    private void showRefreshItem() {
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also cancels a request that was waiting for the menu to be created.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the control bar stub, wires the buttons and restores the saved dialog, lookup and
     * title state. It then gets the playlist in one of three ways. If the manager is idle and the
     * playlist is expandable, it asks for a saved copy. If the manager is idle and the playlist is
     * not expandable, it builds it from the resource arrays at once. If the manager is busy, it
     * only sets flags and, while expanding, shows progress. The volume stream, ads, rotation and
     * theme colors are set last.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio192846_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
            // a replacement id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
            sourceId = SourceNames.getDefaultSourceId(this);

		if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match the ones onSaveInstanceState writes, spelled exactly as there,
			// "LastBad7Html" included.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a lookup was running. It also makes the playlist load
            // below use a max age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also stores the text back into statusText.
			if (statusText != null)
			    setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
        // replay the launch track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        do {
            // While the manager is already loading, no second load is started, and the playlist
            // arrives only through the receiver registered in onStart.
            if (!Audio192846_PlaylistManager.isLoading(this)) {
                playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Audio192846_track_types,
                                                            R.array.Audio192846_track_files);

                if (playlistExpandable) {

                    needRefreshAction = true;
                    // Max age 0 while a track info dialog or lookup is being restored, one day
                    // otherwise.
                    loadPlaylist(showingTrackInfo || pendingItem != null
                            ? 0
                            : DateUtils.DAY_IN_MILLIS
                            );
                    break;
                }

                // A playlist that is not expandable is built in place from the resource arrays and
                // shown at once, with modes taken from getShuffleMode and getRepeatMode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio192846/playlist_" + 10;
                builder = builder.loadTracks(this,
                        R.array.Audio192846_track_files,
                        R.array.Audio192846_track_titles,
                        R.array.Audio192846_track_descriptions,
                        R.array.Audio192846_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
                break;
            }

            // On a fresh start while the manager is busy, both flags are recomputed; after
            // recreation the saved values stand.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                               R.array.Audio192846_track_types,
                                                                               R.array.Audio192846_track_files);
            // If the menu does not exist yet, showRefreshItem only records the request for
            // onCreateOptionsMenu.
            if (Audio192846_PlaylistManager.isExpanding(this))
                showRefreshItem();
        } while (false);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Color.WHITE takes the theme path in applyThemeColors; onToolbarSwatchReady may apply the
        // real title color later.
        applyThemeColors(Color.WHITE);

	}

    /**
     * Loads the content banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

	/**
	 * Dialog 3 is an indeterminate progress dialog for a track info lookup, and dialog 2 shows the
	 * result. The platform keeps a created dialog until removeDialog, which is why the lookup
	 * paths remove dialog 3 every time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3: { // getting track info
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					// With no recorded task the cancel does nothing more here; the task callbacks
					// remove the dialog themselves.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}

		case 2: { // track info
		    // Inflated with a null parent because the AlertDialog supplies the container.
		    // trackInfoView keeps the reference for later refreshes and for state saving.
		    trackInfoView = LayoutInflater.from(this)
		            .inflate(R.layout.audio_track_info, null);


			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// reopened after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}

		default: {
			dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}


	/**
	 * Runs on every showDialog. Dialog 2 only has its views refreshed. Dialog 3 starts the lookup
	 * for pendingItem with one of three tasks: a remote metadata task for live streams, an asset
	 * task for files packed in the app, and a stream task for any other uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
            refreshTrackInfoViews();
		}
			break;

		case 3: {
			final AudioItem item = pendingItem;
			if (item == null) {
				// removeDialog is posted instead of being called directly, so dialog 3 is removed
				// after this prepare call returns; the user is told.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorRunnable(this));
				}
				break;
			}
			if (item.type.isLiveStream()) {
			    // A stream is fetched only if its uri differs from lastBadUrl. A stream that
			    // already failed goes straight to the dialog without metadata.
			    if (isNotLastBadUrl(item.uri)) {
			        pendingItem = item;
                    OnTrackInfoTaskCompleteListener listener
                    = new TrackDownloadCallback(this, item);
			        RemoteTrackInfoTask netTask = new RemoteTrackInfoTask(listener);
			        infoTask = netTask;
                    netTask.execute(new String[]{item.uri});
                }
			    else
			        showTrackInfo(item, StreamStats.empty());
			    break;
			}
			pendingItem = item;
			OnTrackInfoTaskCompleteListener listener
			= new TrackInfoLoadedListener(this, item);
			// Asset items are opened as an AssetFileDescriptor. openFd throws an IOException for a
			// missing file and for a compressed asset, and then the dialog shows only the title
			// and description.
			if (item.isAsset()) {
                AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                infoTask = task;
				try {
                    String filename = item.uri;
				    // a lookup restored with the screen may come before its playlist
				    String folder = playlist != null ? playlist.folder : null;
                    // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                    // folder leaves the uri unchanged.
                    if (folder != null && !"".equals(folder))
                        filename = folder + "/" + filename;

					AssetFileDescriptor afd = getAssets().openFd(filename);
                    task.execute(new AssetFileDescriptor[]{afd});
				}
				catch (IOException e) {
					e.printStackTrace();

					infoTask = null;
					pendingItem = null;

                    if (uiHandler != null) {
                        // Posted instead of run here, so dialog 3 is removed after onPrepareDialog
                        // has returned.
                        uiHandler.post(new ShowTrackInfoRunnable(this, item));
                    }
				}
			}
			else {
				// Its result arrives in TrackInfoLoadedListener, the same listener the asset task
				// uses.
				StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                infoTask = task;
				String url = item.uri;
				task.execute(new String [] { url });
			}
		}
			break;
		}
	}

	// Fills the track info dialog's views from the track info fields, once it is inflated
	void refreshTrackInfoViews() {
            // Nothing happens unless the dialog is marked as showing and its view exists. The
            // title falls back to track_has_no_title. Artist, album, year, the stream stats text
            // and the description each show their heading, divider line and text only when
            // non-empty, and hide all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                View artistHeading;
                View artistLine;
                TextView artistText;
                View albumHeading;
                View albumLine;
                TextView albumText;
                View yearHeading;
                View yearLine;
                TextView yearText;
                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastText;
                View descriptionHeading;
                View descriptionLine;
                TextView descriptionText;

                titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle);
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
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
                else {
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
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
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
                else {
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
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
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
                else {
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
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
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
                else {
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
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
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
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Only a non-empty description restores the saved scroll. The scrollTo is
                        // posted so it runs after the new text is laid out, because ScrollView
                        // clamps scrollTo to the current content height.
                        final Audio192846 player = this;
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, player.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

            }
	}

	/**
	 * Keeps the share item only when hasShareMenu is set. Keeps the refresh item only when
	 * needRefreshAction is set, storing it in refreshItem so showRefreshItem and hideRefreshItem
	 * can expand or collapse it. A refresh request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (hasShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			    if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
		}
		else
		    menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		// The base class's three-argument overload finishes the menu, and its result is returned
		// unchanged.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels a running lookup, drops the service reference and stops the blink scheduler before
	 * the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		timeBlinkTask.stop();

		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and expands the playlist again, stop sends the service's
	 * stop action, and repeat entries act only when a playlist exists. The shuffle entries do not
	 * set handled, so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
        case R.id.refresh: {
            savePlaylistState();
            expandPlaylist();
            handled = true;

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio192846");
            break;
        }

		case R.id.goto_current_track: {
            // This entry only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.stop: {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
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

		// Prefers the service's now-playing text plus the current item's link, then a description
		// of the playlist's current item, then the default source name. When the service has a
		// track, the playlist branch is skipped even if that track yields no text.
		case R.id.share: {
			String name = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					name = getString(R.string.listening_to, title);
				}
				AudioItem mediaItem = audioService.getCurrentItem();
				if (mediaItem != null && mediaItem.hasLink()) {
					if (name.length() > 0)
						name += " ";
					name += mediaItem.uri;
				}
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                name = describeItem(playlist.getCurrentItem());
            }
			// When nothing is playing or selected, the text names the default source from
			// sourceId.
			if (name.length() == 0) {
				name = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, name);
			startActivity(intent);
			handled = true;
			break;
		}
		}

        return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes each time the
	 * menu opens. Any shuffle mode other than SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleItemId = R.id.shuffle_mode_off;
				MenuItem selectedItem = shuffleMenu.findItem(shuffleItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem selectedItem = repeatMenu.findItem(repeatItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the pending sound types, and on a grant the matching sound is set for
	 * pendingTrackIndex. A denial or an empty result, which a cancelled request gives, sets
	 * nothing. The pending fields are cleared for every code, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;

		case 2: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;

		case 3: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		}
		break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionCode = -1;
        pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the write settings screen
		if (requestCode == 50) {
			// The grant is read from canWriteSettings, not from resultCode. With the permission
			// the flow goes on to the storage check, and without it the pending request is
			// dropped.
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
					checkStoragePermission(pendingPermissionCode, pendingTrackIndex);
			}
			else {
				pendingPermissionCode = -1;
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
     * For expandable playlists, the manager's last status decides what happens. EXPANDED expands
     * again from the resources, SAVED reloads the saved file with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio192846_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
	}

	/**
	 * Play hands the local playlist to the service and plays its current index, or 0 without a
	 * playlist. Pause and stop send the matching service action. Shuffle toggles between
	 * SEQUENTIAL and SHUFFLE. Prev and next go to the service only while it plays this playlist.
	 */
	@Override
	public void onClick(View view) {
	    if (view == null)
	        return;

		switch (view.getId()) {
        case R.id.play:
            do {
                if (audioService == null)
                    break;
                audioService.setPlaylist(playlist);
                // Unlike playTrack, this path leaves shouldResume unchanged.
                audioService.errorCount = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // getCurrentIndex can be -1 when nothing is selected, and that value is sent as it
                // is.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio192846");
                break;
            } while (false);
            break;

        case R.id.pause:
            do {
                if (audioService == null)
                    break;
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
                break;
            } while (false);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
            break;

		case R.id.indicator_shuffle:
		    Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, msg);
		    }
		    else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, msg);
		    }
		    break;

		case R.id.indicator_repeat: {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF, each with
			// its own toast.
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode,
                        getString(R.string.repeat_is_off));
				break;

			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode,
						getString(R.string.repeating_all_songs));
				break;

			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode,
						getString(R.string.repeating_current_song));
				break;

			default:
				break;
			}
			break;
		}

        case R.id.prev:
            {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // Without the service playing this playlist, prev and next only move the
                    // selection and redraw; playback does not start.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                break;
            }

        case R.id.next:
            {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Set when the activity is kept for a configuration change; the next onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state that onCreate reads back: the pending lookup, the last bad stream uri, the
	 * dialog flag and contents, the refresh flags, expandability and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
	    super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        // lastBadUrl is saved so a stream whose metadata fetch failed is not fetched again after
        // recreation.
        state.putString("LastBad7Html", lastBadUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise
        // nothing is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
	    state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
	}

	/**
	 * The list position and playlist state are saved on every pause, not only when leaving the
	 * screen.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaylistState();

        configChanging = false;
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the cache sync, unbinds both services and unregisters the three receivers. Clearing
	 * trackTitleView and seekBar forces fresh lookups after the next onStart, and the refresh
	 * progress is collapsed.
	 */
	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Audio192846_PlaylistManager.isSaving(this)) {

                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Keyed on serviceBinding, which stays true after the connection succeeds, so a bound
        // service is released as well.
        if (serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // With audioCacheService null, the context-menu cache actions fall back to sending
            // intents to AudioCacheService.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;


		hideRefreshItem();
	}

	/**
	 * Binds the playback service with its START action unless a bind is already done or in flight.
	 * Starts and binds the cache service, and registers local receivers for playback, ringtone and
	 * playlist manager broadcasts. Finally it refreshes the player UI from whatever state is known
	 * so far.
	 */
	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent
            = new Intent("com.welvovio.qari.murottal.alquran.audio.action.START", null,
                         this, AudioService.class);
            // Player type 0 is sent with every play request in this class.
            startIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection,
				Context.BIND_AUTO_CREATE);
		}
        // The cache service is started and bound; it keeps running after onStop unbinds it.
        if (!cacheServiceBound) {
            cacheServiceBound = true;
            Intent cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter
            = new IntentFilter("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter
            = new IntentFilter("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter
            = new IntentFilter("com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state, and onServiceConnected calls
        // updatePlaybackUi again.
        updatePlaybackUi();
	}


	/**
	 * With the service playing this playlist, it enables the seek bar and sets its max to the
	 * duration. It also shows position, total time and title, restarts progressUpdater while
	 * playing and installs a seek listener. Otherwise it disables and zeroes everything, shows
	 * no_track and redraws the list. Without a seek bar in the layout it does nothing.
	 */
	private void updatePlaybackUi() {

		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				if (trackTitleView == null || statusText == null
				        || statusText.equals(getString(R.string.no_track))) {
                    String name = audioService.getNowPlayingText();
                    setTrackTitle(name);
				}

				String currentPosStr;
				int position = audioService.getCurrentPosition();
                // -1 means no position, so the bar and label fall back to zero.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentPosStr = TimeFormatter.format(position);
                }
				else {
				    seekBar.setProgress(0);
                    currentPosStr = "0:00";
				}
				setCurrentTime(currentPosStr);

				int duration = audioService.getDuration();
				String totalTimeStr = duration != -1
				        ? TimeFormatter.format(duration)
				        : "0:00";
				setTotalTime(totalTimeStr);

				if (audioService.isPlaying()) {
					// Starts the once-a-second updater, which stops by itself when playback stops.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
			    seekBar.setProgress(0);
			}
			// Each call installs a new listener in place of the old one. Dragging always updates
			// the time label, but it seeks only while this playlist is playing.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && (audioService != null)) {
					    if (isPlayingThisPlaylist())
						    audioService.seekTo(progress);
						String currentTimeStr = TimeFormatter.format(progress);
						setCurrentTime(currentTimeStr);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeView();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
	}

	/**
	 * Publishes the current playlist through the manager's static setter and asks the manager to
	 * write Audio192846_playlist.json. Completion comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.action.SAVE",
				null, this, Audio192846_PlaylistManager.class);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME",
				"Audio192846_playlist.json");
		Audio192846_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * -1 means there is no toolbar color: the control bar keeps its background, but the title
	 * color is still applied.
	 */
	@Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(titleColor);
    }

    /**
     * Stops the blink and makes the time visible. It is skipped until setCurrentTime has looked up
     * the time view.
     */
    private void showTimeView() {
        if (timeBlinkTask != null && currentTimeView != null) {
            timeBlinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Negative positions are ignored. Any other position plays that row and logs a Play event.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio192846");
	}

	/**
	 * Adds context-menu entries for one row. The group id encodes the action and the item id
	 * carries the row position, which onContextItemSelected reads back. Group 6 is track info, and
	 * groups 1 to 4 are ringtone, notification, alarm and share, each behind its switch. The
	 * ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
	    if (playlist == null)
	        return;

	    if (!playlist.isValidIndex(position))
	        return;

        AudioItem item = playlist.getItem(position);
	    if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
	    }
	    else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((canSetRingtone && hasPhone()))
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		if (canSetNotificationSound)
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		if (canSetAlarmSound)
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		if (canShare)
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist index. An item id of -1 goes
     * straight to the base class. Groups 11 to 19 are handled here as well, and any other group is
     * passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int contextMenuItemId = menuItem.getItemId();
        if (contextMenuItemId == -1)
            return super.onContextItemSelected(menuItem);

        boolean handled = false;

        int groupId = menuItem.getGroupId();

        handled = true;
        switch (groupId) {
        // The item is queued in pendingItem before showDialog(3), whose prepare step starts the
        // lookup.
        case 6: // track info
            if (playlist == null)
                break;
            AudioItem item = playlist.getItem(contextMenuItemId);
            if (item != null) {
                pendingItem = item;
				showDialog(3);
            }
            break;

        case 1: // ringtone
            if (!canSetRingtone)
                break;
            // The write-settings permission comes first, and the storage check follows after
            // returning from the settings screen.
            if (!canWriteSettings())
                checkWriteSettingsPermission(1, contextMenuItemId);
            else
                checkStoragePermission(1, contextMenuItemId);
            break;

        case 2: // notification sound
            if (!canSetNotificationSound)
                break;
            if (!canWriteSettings())
                checkWriteSettingsPermission(2, contextMenuItemId);
            else
                checkStoragePermission(2, contextMenuItemId);
            break;

        case 3: // alarm sound
            if (!canSetAlarmSound)
                break;
            if (!canWriteSettings())
                checkWriteSettingsPermission(3, contextMenuItemId);
            else
                checkStoragePermission(3, contextMenuItemId);
            break;

        case 4: // share
            if (!canShare)
                break;

            String name = "";
            Intent intent = null;

            if (playlist != null) {
                item = playlist.getItem(contextMenuItemId);
                if (item != null) {
                    name = describeItem(item);
                }
                else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    break;
                }
                if (name.length() == 0) {
                    name = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
            }
            else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            }

            if (intent != null)
                startActivity(intent);
            break;

        case 11: // download to the cache, then play
        {
            if (playlist == null)
                break;
            item = playlist.getItem(contextMenuItemId);
            if (item == null)
                break;
            // Only remote items that are not live streams can be cached.
            if (!item.isRemote())
                break;
            if (item.type.isLiveStream())
                break;

            // Two separate request codes are taken from RequestCodes.next(). PendingIntents
            // with the same request code and equal intents would be merged, and the play intent
            // would lose its extras.
            int autoplayRequestCode = RequestCodes.next();
            Intent autoplayIntent
                    = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null,
                    this, AudioService.class);
            autoplayIntent.putExtra(
                    "com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX",
                    contextMenuItemId);
            autoplayIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
            String title = item.title;
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                autoplayIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_ID",
                        currentPlaylist.id);
            }
            autoplayIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio192846_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
                autoplayIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TITLE", title);
            }
            Intent playlistIntent
                    = Audio192846_PlaylistManager.createLoadIntent(this,
                    "Audio192846_playlist.json");
            autoplayIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(),
                            playlistIntent, 0));
            PendingIntent autoPlayIntent
                    = PendingIntent.getService(this, autoplayRequestCode,
                    autoplayIntent, 0);
            if (autoPlayIntent != null) {
                // With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
                // intent carrying the same uri and autoplay intent starts it.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(item.uri, false, true,
                            autoPlayIntent);
                }
                else {
                    Intent serviceIntent
                            = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI",
                            item.uri);
                    serviceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY",
                            true);
                    serviceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY_INTENT",
                            autoPlayIntent);

                    startService(serviceIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio192846");
            }
            else {
                String msg
                        = getString(R.string.error_unable_to_start_audio_service);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        break;

        case 12: // download to the cache
        {
            if (playlist == null)
                break;
            item = playlist.getItem(contextMenuItemId);
            if (item == null)
                break;
            if (!item.isRemote())
                break;
            if (item.type.isLiveStream())
                break;

            if (audioCacheService != null) {
                audioCacheService.download(item.uri, false);
            }
            else {
                Intent serviceIntent
                        = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                serviceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI",
                        item.uri);
                serviceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY",
                        false);

                startService(serviceIntent);
            }
        }
        break;

        case 13: // cancel the download
        {
            if (playlist == null)
                break;
            // Cancelling needs the bound cache service; unlike the other cache actions there is no
            // intent fallback.
            if (audioCacheService == null)
                break;
            item = playlist.getItem(contextMenuItemId);
            if (item == null)
                break;

            audioCacheService.cancelDownload(item.uri);
        }
        break;

        // Groups 14 and 15 both play the row and log a Play event.
        case 14:
        case 15: {
            playTrack(contextMenuItemId);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio192846");
        }
            break;

        case 16: // pause
            // Pause and stop act only on the row that is current in the playlist the service is
            // playing; any other row is ignored.
            if (audioService != null && playlist != null) {
                if (!(playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(contextMenuItemId))
                    break;

                audioService.errorCount = 0;
                audioService.setShouldResume(false);

                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
            break;

        case 17: // stop
            if (audioService != null && playlist != null) {
                if (!(playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(contextMenuItemId))
                    break;

                audioService.errorCount = 0;
                audioService.setShouldResume(false);

                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
            break;

        case 18: { // play again from the start
            if (audioService == null || playlist == null)
                break;

            boolean refresh = false;
            // For the playing row the service seeks to 0 and the saved progress is reset. For any
            // other row only the saved progress is reset, which needs the cache service. The list
            // is redrawn only if something was reset.
            if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                && playlist.isCurrentIndex(contextMenuItemId)) {
                audioService.errorCount = 0;
                audioService.setShouldResume(false);

                audioService.seekTo(0);

                if (audioCacheService != null)
                    audioCacheService.setProgress(playlist.getItemKey(contextMenuItemId), 0);
                refresh = true;
            }
            else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemKey(contextMenuItemId), 0);
                refresh = true;
            }
            if (refresh) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            break;
        }

        case 19: // delete from the cache
        {
            if (playlist == null)
                break;
            item = playlist.getItem(contextMenuItemId);
            if (item == null)
                break;

            if (audioCacheService != null) {
                audioCacheService.deleteCache(item.uri);
            }
            else {
                Intent serviceIntent
                        = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                serviceIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI",
                        item.uri);

                startService(serviceIntent);
            }
        }
        break;

        default:
            handled = false;
        }

        return handled ? handled : super.onContextItemSelected(menuItem);
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * playlist and keep the current modes. If the service's playlist differs in content but is the
     * same playlist, the new playlist's current index is moved to the item the service plays.
     * LOADED also saves the playlist again and refreshes the player UI. NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService player = audioService;
                // Computed against the old playlist before the swap: sync when the service has no
                // playlist or already plays this one.
                boolean syncPlaylist = player != null
                        &&  (player.getPlaylist() == null
                        || player.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and written onto the loaded playlist.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio192846_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    do {
                        Playlist savedPlaylist = playlist;
                        if (audioService == null || savedPlaylist == null)
                            break;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            // prepareComparison is called right before matches, in both receiver
                            // branches.
                            Playlist.prepareComparison();
                            if (!servicePlaylist.matches(playlist)) {
                                if (!servicePlaylist.isSamePlaylist(savedPlaylist))
                                    break;
                                int trackIndex = servicePlaylist.getCurrentIndex();
                                // Example: the service's index is 3, but its item there is not the
                                // one actually playing. The playing item is then searched in the
                                // new list with indexOf and then indexOfUri. A result of -1 fails
                                // isValidIndex and leaves the index unchanged.
                                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                    AudioItem mediaItem = audioService.getCurrentItem();
                                    if (mediaItem != null) {
                                        trackIndex = savedPlaylist.indexOf(mediaItem);
                                        if (trackIndex == -1)
                                            trackIndex = savedPlaylist.indexOfUri(mediaItem.uri);
                                    }
                                    else
                                        trackIndex = -1;
                                }
                                if (savedPlaylist.isValidIndex(trackIndex)) {
                                    savedPlaylist.setCurrentIndex(trackIndex);
                                }
                            }
                            // The new playlist takes over the service's playback state.
                            savedPlaylist.state = audioService.getState();
                        }
                        // Skipped only when the service holds a different playlist, which then
                        // keeps its own.
                        audioService.setPlaylist(savedPlaylist);
                        audioService.errorCount = 0;
                    } while (false);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved right after loading, so the adopted index and modes are written out.
                    savePlaylist();

                    // Also covers a service whose playlist matched the old local playlist but not
                    // the loaded one, where the block above broke out early.
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinkTask != null) {
                                timeBlinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, without the save and without the player
                // UI refresh.
                AudioService player = audioService;
                boolean syncPlaylist = player != null
                        &&  (player.getPlaylist() == null
                        || player.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio192846_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    do {
                        Playlist savedPlaylist = playlist;
                        if (audioService == null || savedPlaylist == null)
                            break;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.prepareComparison();
                            if (!servicePlaylist.matches(playlist)) {
                                if (!servicePlaylist.isSamePlaylist(savedPlaylist))
                                    break;
                                int trackIndex = servicePlaylist.getCurrentIndex();
                                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                    AudioItem mediaItem = audioService.getCurrentItem();
                                    if (mediaItem != null) {
                                        trackIndex = savedPlaylist.indexOf(mediaItem);
                                        if (trackIndex == -1)
                                            trackIndex = savedPlaylist.indexOfUri(mediaItem.uri);
                                    }
                                    else
                                        trackIndex = -1;
                                }
                                if (savedPlaylist.isValidIndex(trackIndex)) {
                                    savedPlaylist.setCurrentIndex(trackIndex);
                                }
                            }
                            savedPlaylist.state = audioService.getState();
                        }
                        audioService.setPlaylist(savedPlaylist);
                        audioService.errorCount = 0;
                    } while (false);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Collapsed even when the manager returned no playlist.
                hideRefreshItem();
            }
            else if ("com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.welvovio.qari.murottal.alquran.Audio192846.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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
	 * Walks the playlist off the UI thread and brings the cache entries in line with the files on
	 * disk and with playback. Pinned entries without a file are unpinned. Downloaded entries with
	 * a file are pinned, and others are reset to NONE. Queued remote entries are downloaded, and
	 * stale PLAYING or STREAMING marks become STOPPED. It returns whether anything changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute(); the worker thread reads this owner's fields directly.
		 */
		Audio192846 owner;

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean)result;
			// Unboxes the result, which doInBackground always returns as a Boolean.
			if (!isCancelled() && dataChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
		}

		protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Both flags come from the same call, so within one run they are always equal.
				boolean cacheAllowed = ConnectionPolicy.isAllowed();
				boolean downloadsAllowed = ConnectionPolicy.isAllowed();
				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// With another playlist playing, the item compared against is
					// AudioItem.empty(), and nowPlayingThis is only acted on together with
					// isPlayingThisPlaylist.
					AudioItem nowPlayingItem =
							isPlayingThisPlaylist
							? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int tracks = owner.playlist.size();
					for (int i = 0; i < tracks; ++i) {
						// Cancellation is checked once per track, so the cancel from onStop ends
						// the loop at the next item.
						if (isCancelled())
							break;
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String cacheTarget = audioItem.uri;
						boolean nowPlayingThis = audioItem.isSameAs(nowPlayingItem);

						if (owner.audioCacheService.hasEntry(cacheTarget)) {
							CacheItem cacheEntry = owner.audioCacheService.getItem(cacheTarget);
							if (cacheEntry.pinned) {
								boolean isCached = false;
								// The cache file is checked only when
								// ConnectionPolicy.isAllowed() is true. Otherwise
								// isCached stays false and every pinned entry is unpinned in this
								// pass.
								if (cacheAllowed) {
									if (owner.audioCacheService != null
											&& cacheEntry.fileName != null
											&& cacheEntry.fileName.length() > 0) {
										String cacheFilePath = owner.audioCacheService.getFilePath(cacheEntry.fileName);
										File cacheFile = new File(cacheFilePath);
										isCached = cacheFile.exists();
									}
								}
								if (!isCached) {
									owner.audioCacheService.setPinned(cacheTarget, false);
									dataChanged = true;
								}
							}
							else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = false;
								if (cacheAllowed) {
									if (owner.audioCacheService != null
											&& cacheEntry.fileName != null
											&& cacheEntry.fileName.length() > 0) {
										String cacheFilePath = owner.audioCacheService.getFilePath(cacheEntry.fileName);
										File cacheFile = new File(cacheFilePath);
										isCached = cacheFile.exists();
									}
								}
								if (isCached) {
									owner.audioCacheService.setPinned(cacheTarget, true);
								}
								else {
									owner.audioCacheService.setStatus(cacheTarget, CacheItem.CacheState.NONE);
								}
								dataChanged = true;
							}

							CacheItem.CacheState cacheState = cacheEntry.state;
							// Queued entries start downloading only for remote items that are not
							// live streams.
							if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									owner.audioCacheService.download(audioItem.uri, false);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !nowPlayingThis)) {
								owner.audioCacheService.setStatus(cacheTarget, CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}

						// The item now playing gets STREAMING or PLAYING while playing and PAUSED
						// while paused, and any other service state leaves it alone. This step
						// runs even when the item had no cache entry.
						if (isPlayingThisPlaylist && nowPlayingThis) {
							CacheItem.CacheState cacheState = null;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									cacheState = CacheItem.CacheState.STREAMING;
								}
								else {
									cacheState = CacheItem.CacheState.PLAYING;
								}
							}
							else if (owner.audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							}
							if (cacheState != null) {
								owner.audioCacheService.setStatus(cacheTarget, cacheState);
								dataChanged = true;
							}
						}
					}
				}
				else {
					int tracks = owner.playlist.size();
					for (int i = 0; i < tracks; ++i) {
						if (isCancelled())
							break;
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String cacheTarget = audioItem.uri;

						do {
							if (!owner.audioCacheService.hasEntry(cacheTarget))
								break;

							CacheItem cacheEntry = owner.audioCacheService.getItem(cacheTarget);
							if (cacheEntry.pinned) {
								boolean isCached = false;
								// When cacheAllowed is false this pinned entry is unpinned even
								// if its file exists, because isCached is never set.
								if (cacheAllowed) {
									if (owner.audioCacheService != null
											&& cacheEntry.fileName != null
											&& cacheEntry.fileName.length() > 0) {
										String cacheFilePath = owner.audioCacheService.getFilePath(cacheEntry.fileName);
										File cacheFile = new File(cacheFilePath);
										isCached = cacheFile.exists();
									}
								}
								// continue inside do/while(false) jumps to the false condition,
								// leaving the do block without reaching dataChanged; the for loop
								// then moves to the next track.
								if (isCached)
									continue;
								owner.audioCacheService.setPinned(cacheTarget, false);
							}
							else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = false;
								if (cacheAllowed) {
									if (owner.audioCacheService != null
											&& cacheEntry.fileName != null
											&& cacheEntry.fileName.length() > 0) {
										String cacheFilePath = owner.audioCacheService.getFilePath(cacheEntry.fileName);
										File cacheFile = new File(cacheFilePath);
										isCached = cacheFile.exists();
									}
								}
								if (isCached) {
									owner.audioCacheService.setPinned(cacheTarget, true);
								}
								else {
									owner.audioCacheService.setStatus(cacheTarget, CacheItem.CacheState.NONE);
								}
							}
							else
								continue;
							dataChanged = true;
						} while (false);
					}
				}
			}
			else if (owner.playlist != null) {
			    AudioCacheService cacheService = owner.audioCacheService;
			}
			return dataChanged;
		}

	}

	/**
	 * Shows dialog 2 with only the item's title and description; onPrepareDialog posts it when an
	 * asset's file descriptor cannot be opened.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
		final Audio192846 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio192846 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.resetTrackInfoState();
			owner.prepareTrackInfoDisplay();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// The visible refresh comes from onPrepareDialog during showDialog(2), after
			// showingTrackInfo is set.
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Receives the asset or stream task's result. It removes the progress dialog, clears the
	 * lookup state and shows dialog 2 with the item's title and description plus artist, album and
	 * year from the result. A null result leaves those three empty, and the stream stats text is
	 * always cleared.
	 */
	final class TrackInfoLoadedListener implements OnTrackInfoTaskCompleteListener {
		final Audio192846 owner;
		final AudioItem item;

		TrackInfoLoadedListener(Audio192846 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTaskComplete(StreamStats trackInfo) {
			owner.removeDialog(3);
			owner.resetTrackInfoState();

			owner.trackInfoTitle = item.title;
			if (null != trackInfo) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}

			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackInfoViews();

			owner.showingTrackInfo = true;
			// Resets the scroll to the top before showDialog(2) fills the views in
			// onPrepareDialog.
			owner.prepareTrackInfoDisplay();
			owner.showDialog(2);
		}
	}

	/**
	 * Posted from onPrepareDialog when dialog 3 is shown with no pending item; it removes the
	 * progress dialog and shows an error toast.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		final Audio192846 owner;

		TrackInfoErrorRunnable(Audio192846 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
