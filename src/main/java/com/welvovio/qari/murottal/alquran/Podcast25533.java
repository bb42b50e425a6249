/*
 * Shows one podcast playlist as a scrolling list and drives playback, downloads, ringtones,
 * sharing and track info from it. onStart binds AudioService for playback and AudioCacheService
 * for downloaded files, and registers four local broadcast receivers; onStop undoes all of it in
 * reverse. The playlist is either built directly from resource arrays in onCreate or loaded and
 * expanded by Podcast25533_PlaylistManager, whose results come back as broadcasts handled by
 * PlaylistManagerReceiver. CacheSyncTask reconciles cache entries with the playlist and the
 * playback state off the main thread. Context-menu groups select the action and carry the track
 * position as the item id, and track info is shown through the activity's managed dialogs.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener and its own track-click and context-menu listener for
 * PodcastAdapter, so list rows call back into onTrackSelected and onCreateTrackContextMenu here.
 */
public class Podcast25533 extends AndromoActivity implements View.OnClickListener,
                                                                   AudioListAdapter.OnItemClickListener,
                                                                   AudioListAdapter.OnCreateContextMenuListener
{
	/**
	 * Static and never reassigned in this class, so it gates the Download and Download-and-play
	 * context entries for every instance at once.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Runs once per class load, so every instance shares the one ParentReachability that
	 * isParentReachable queries.
	 */
	static
	{
		parentReachability = new ParentReachability();
	}

	/* Static constants */

	public final static String AUTOPLAY_TRACK = "AutoPlayTrack";
	
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group, while the item id holds
	 * the track position. The three "set as" groups lead to request codes 1, 2 and 3, the values
	 * onRequestPermissionsResult maps to the ringtone types.
	 */
	protected static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE           = 1;
	protected static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	protected static final int CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND        = 3;
	
	protected static final int CONTEXT_MENU_GROUP_SHARE                   = 4;
	
	/**
	 * Playback and cache actions that onCreateTrackContextMenu offers depending on the cache state
	 * of the track and whether it is the service's current track.
	 */
	protected static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY       = 11;
	protected static final int CONTEXT_MENU_GROUP_DOWNLOAD                = 12;
	protected static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD         = 13;
	protected static final int CONTEXT_MENU_GROUP_STREAM                  = 14;
	protected static final int CONTEXT_MENU_GROUP_PLAY                    = 15;
	protected static final int CONTEXT_MENU_GROUP_PAUSE                   = 16;
	protected static final int CONTEXT_MENU_GROUP_STOP                    = 17;
	protected static final int CONTEXT_MENU_GROUP_REWIND                  = 18;
	protected static final int CONTEXT_MENU_GROUP_DELETE                  = 19;
	protected static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO         = 6;
	
	/**
	 * Ids for the managed dialogs. DIALOG_GET_TRACK_INFO is the progress dialog whose preparation
	 * starts the metadata fetch, and showTrackInfo then swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending ringtone request.
	 */
	private static final int REQ_WRITE_SETTINGS_MANAGER = 50;
	
	/**
	 * Keys written by onSaveInstanceState and read back in onCreate, so the track info dialog, the
	 * refresh state and the status text survive recreation.
	 */
	private static final String BUNDLE_LAST_BAD_STREAM_URI = "LastBad7Html";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_ARTIST = "TrackInfoArtist";
	
	private static final String BUNDLE_TRACK_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_TRACK_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_SCROLLY = "TrackInfoScrollY";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_MENU_SHOW_REFRESH = "NeedRefreshAction";
	private static final String BUNDLE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    
    /**
     * Keys in the activity's own preferences file. restoreListPosition reads the list index, and
     * saveListState writes all three.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    private static ParentReachability parentReachability;

    /**
     * -1 means unset, and onCreate replaces it with the default source id; the share actions use
     * it for their fallback text.
     */
    int sourceId = -1;	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. While it is non-null the progress dialog is active, and
	 * onSaveInstanceState stores it so onCreate knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running track-info task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Stream URI whose metadata could not be read. It is volatile because the task callback writes
	 * it, and the GET_TRACK_INFO branch of onPrepareDialog skips the network request for it.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready. onCreate
	 * sets it to false, and onServiceConnected and refreshAdapter clear it after use.
	 */
	private boolean autoPlayPending;
	private LocalBroadcastManager broadcastManager;
	private boolean retainingInstance;
	/**
	 * refreshInProgress tracks whether the refresh action view should be animating, and
	 * refreshNeeded whether the refresh menu item exists at all; both are saved across recreation.
	 */
	private boolean refreshInProgress;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * Ringtone request code and track index held while a permission dialog or the settings screen
	 * is open. -1 in either field means nothing is pending, and every dismiss path resets both.
	 */
	private int pendingRingtoneRequest = -1;
	private int pendingRingtoneTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private int toolbarColor;

	/**
	 * True only when the external storage state is MEDIA_MOUNTED; a read-only mount does not
	 * count.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * The flag stays set until stopRefreshAnimation. onCreateOptionsMenu starts the animation
	 * again whenever the menu is built anew (or for the first time), and the flag survives
	 * recreation through the saved bundle.
	 */
	private void startRefreshAnimation()
	{
		// Before the options menu exists there is no item to expand, so only the flag is recorded
		// and onCreateOptionsMenu starts the animation later.
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);

		refreshInProgress = true;
	}

	/**
	 * Collapses the action view if there is one and clears the flag, so a rebuilt menu does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		
		refreshInProgress = false;
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_" + "event";
	}

	/**
	 * Builds an explicit AudioService PLAY intent for a track. Player type 2 is the same value
	 * this activity writes to audioService.playerType everywhere else. The playlist id is added
	 * only when a playlist is given, and the title only when it is non-empty. The manager prefix
	 * and the load PendingIntent let the service rebuild the playlist from the saved JSON file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
			String notificationTitle)
	{
		Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, context,
				AudioService.class);

		intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);

		if (playlist != null)
			intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_ID", playlist.id);

		intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast25533_PlaylistManager.getActionPrefix());

		if (notificationTitle != null && !notificationTitle.isEmpty())
			intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TITLE", notificationTitle);

		// Lets the service reload the playlist when it needs to

		Intent loadIntent = Podcast25533_PlaylistManager.createLoadIntent(context, "Podcast25533_playlist.json");

		// Each load intent gets a new request code from RequestCodes.next(). With flags 0,
		// PendingIntents for equal intents and request codes are shared and keep the first one's
		// extras.
		intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0 /* flags */));

		return intent;
	}

	/**
	 * Wraps the play intent in a service PendingIntent. Extras do not take part in PendingIntent
	 * matching, so each caller passes its own request code; otherwise two tracks' intents would
	 * collapse into one carrying the first one's track index.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
			String notificationTitle, int requestCode)
	{
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, notificationTitle);
		return PendingIntent.getService(context, requestCode, playIntent,
				0/* flags */);
	}

	/* Non-final member variables */

	private AudioService audioService;
	/**
	 * audioBound becomes true only once the connection arrives, so serviceStartRequested keeps
	 * onStart and playTrack from binding twice in the meantime; onStop clears both.
	 */
	private boolean audioBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * Same pairing for the cache service: cacheStarted guards the start-and-bind in onStart, and
	 * cacheBound reflects the live connection.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Playlist shared with the adapter and handed to AudioService. It may be swapped for the
	 * service's own instance on connect, or replaced when the manager broadcasts a loaded or
	 * expanded playlist.
	 */
	private Playlist playlist;
	private CacheController cacheController;
	
	/**
	 * Only the most recently started sync is kept; each trigger replaces the reference, and onStop
	 * cancels whichever one it holds.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Gate the "set as" and share actions in the context menu; they start out false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
	 */
	private boolean shareMenuVisible = false;

	/**
	 * One toast reused by setRepeatMode, so repeated taps replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	private int unusedFlagsA = 0xdfffffff;
	
	private int unusedFlagsB = 0xdfffffff;
    
    private SeekBar seekBar;
    private View trackInfoView;

	/*
	 * Blinks the current time indicator.
	 */

	private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView trackTitleView;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there; showTrackInfo relies on this to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
	
	/**
	 * Each run applies the current flag and then flips it, so successive runs alternate visible
	 * and invisible. It does nothing until the time view has been found.
	 */
	private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE : View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * -1 means no autoplay. The first of onServiceConnected or refreshAdapter to see both playlist
	 * and service plays the track and resets it, so it plays only once.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			/* Called when the connection with the service has been
			 * established; the binder holds a reference to the service.
			 */

			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			audioBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service has no playlist, or an empty one, it gets ours. If it already
				// holds this playlist, the activity adopts the service's instance so both share
				// one current index and state. A different playlist in the service is left
				// untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.updateNotification(true);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.updateNotification(true);

						PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Playback state is now known, so a cache sync can mark the current track as
				// playing, streaming or paused.
				cacheTask = new CacheSyncTask();

				if (cacheTask != null)
					cacheTask.execute(new Void[0]);

				// An explicit autoplay index wins over the pending flag. Both are cleared so a
				// later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The goto-current-track item depends on the service and its playlist, so the menu is
			// rebuilt now that they are known.
			supportInvalidateOptionsMenu();
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			// Called when the connection with the service has been
			// unexpectedly disconnected.

			audioBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Called when the connection with the service has been
			// established; the binder holds a reference to the service.
			
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			// Makes the same two cache-file calls as onStart's already-bound branch, so the cache
			// file setup runs on every start whether the binding is new or reused.
			cacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast25533_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.updateNotification(true);

			// The adapter reads download and progress states through this controller to draw each
			// row.
			PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setCacheController(audioCacheService);
			
			cacheTask = new CacheSyncTask();

			if (cacheTask != null)
				cacheTask.execute(new Void[0]);

		}

		public final void onServiceDisconnected(ComponentName className)
		{
			// Clears cacheController and the adapter's controller; audioCacheService itself is
			// cleared only in onStop.
			cacheBound = false;
			cacheController = null;
			
			PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setCacheController(null);
		}
	};
	
	/**
	 * While the service is playing, re-posts itself every 1000 ms to move the seek bar and the
	 * time label. It stops re-posting as soon as isPlaying is false. A position of -1 shows
	 * "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable() {
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getCurrentPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
					
						if (currentTimeView == null)
							currentTimeView = findViewById(R.id.time_current);
					
						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						
						if (currentTimeView == null)
							currentTimeView = findViewById(R.id.time_current);

						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True only when the bound service holds the same playlist as this activity.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False without a cache service or with an empty name. Otherwise the file is checked on disk,
	 * which is why the background sync calls this, with the service it read.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast25533_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
    /**
     * Below Android 6.0 (API 23) the WRITE_SETTINGS permission is granted at install time, so only
     * newer devices need the settings screen.
     */
    private boolean canWriteSettings()
    {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		return Settings.System.canWrite(this);
    	
    	return true;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the same values
		// getRingtoneTypeName accepts. pendingRingtoneTrack holds the track index stored by
		// setRingtoneWithPermission.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Runs for every request code, including denials and codes passed to the superclass, so no
		// stale ringtone request survives a permission result.
		pendingRingtoneRequest = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * Records the request first, so the rationale dialog and onRequestPermissionsResult know which
	 * track and ringtone type to use. With storage permission already granted, the ringtone is set
	 * at once and the pending state is cleared; otherwise the permission is requested, with an
	 * explanation dialog first when the system advises one.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		pendingRingtoneRequest = requestCode;
		pendingRingtoneTrack = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Shown when the user has declined before. OK requests the permission with the
				// stored code, so the answer still reaches onRequestPermissionsResult, while
				// Cancel, dismissal or any other button clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								switch (id)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneRequest = -1;
										pendingRingtoneTrack = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast25533.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE
											    },
						                        pendingRingtoneRequest);
										break;
									default:
										pendingRingtoneRequest = -1;
										pendingRingtoneTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneRequest = -1;
								pendingRingtoneTrack = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
	
                ActivityCompat.requestPermissions(this,
                		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
			    // Request codes 1, 2 and 3 select ringtone, notification and alarm; any other code
			    // sets nothing but still clears the pending state.
			    case 1:
				    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				    break;
			    case 2:
				    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				    break;
			    case 3:
				    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				    break;
			}
			
			pendingRingtoneRequest = -1;
			pendingRingtoneTrack = -1;
		}
	}
	
    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and, for the ringtone type only, that the device is a phone. Each failure
     * shows its own toast. On success SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
    	if (isExternalStorageMounted())
    	{
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                
                if (audioItem != null)
                {
                	if (audioItem.type.isLiveStream())
                	{
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                		        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                	}
                	else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                	{
                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                				Toast.LENGTH_LONG).show();
                	}
                	else
                	{
                		Intent intent = new Intent(this, SetRingtoneService.class);
                        
                        intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        
                        startService(intent);
                	}
                }
                else
            		Toast.makeText(this, R.string.error_could_not_get_selected_item,
            				Toast.LENGTH_LONG).show();
            }
            else
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    	else
    	{
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
    		        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Accepts only the alarm, notification and ringtone constants and throws
     * IllegalArgumentException for any other type; every caller here passes one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
    	int stringResource;
    	
    	switch (ringtoneType)
    	{
    		case RingtoneManager.TYPE_ALARM:
    			stringResource = R.string.alarm_sound;
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			stringResource = R.string.notification_sound;
    			break;
    		case RingtoneManager.TYPE_RINGTONE:
    			stringResource = R.string.ringtone;
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	return getString(stringResource);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxFileAgeMillis)
    {
    	Intent loadIntent = new Intent("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.action.LOAD", null, this,
    			Podcast25533_PlaylistManager.class);
    	
    	loadIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Podcast25533_playlist.json");
    	loadIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
    	
    	startService(loadIntent);
    }
    
	/**
	 * Clears the task and the pending item at once so onSaveInstanceState no longer records a
	 * fetch, then does the dialog work on the handler's main thread, since the callback's thread
	 * is up to the task.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats data)
	{
		currentTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);

					// StreamStats.empty() marks missing metadata and is compared by identity. With
					// it, or with null, the dialog shows only the title. With metadata the song
					// title follows the track title after a blank line, e.g. "Track", separator,
					// separator, "Song".
					if (data != null && data != StreamStats.empty())
					{
						final String lineSeparator = System.getProperty("line.separator");
						
						if (data.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + data.getSongTitle();
						else
							trackInfoTitle = item.title;
						
						// Builds five lines joined by the line separator: online or offline (from
						// a non-zero status), current and unique listeners, peak, maximum, and
						// bitrate.
						trackInfoShoutcast = getString(data.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator 
								+ getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
								+ lineSeparator 
								+ getString(R.string.metadata_peak_listeners, data.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, data.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, data.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those three sections for any info shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog opens scrolled to the top; only recreation restores a saved
					// scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showDialog creates the dialog the first time and calls onPrepareDialog on
					// every show, which is where the fields set above reach the views.
					showDialog(DIALOG_TRACK_INFO);
					
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}
	
	/**
	 * True when the URI is set and differs from lastBadUrl, the last stream whose metadata could
	 * not be read.
	 */
	private boolean isNotLastBadUrl(String uri)
	{
		return uri != null && !uri.equals(lastBadUrl);
	}
	
	/**
	 * Applies the mode to the service and the playlist, whichever exist, and stores its enum name
	 * under REPEAT_MODE in a private preferences file. The toast appears only for a non-empty
	 * message, so the options-menu entries, which pass null, change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;

		final SharedPreferences prefs =
				getSharedPreferences("com.welvovio.qari.murottal.alquran.SoundBoardActivity", MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toastMessage != null && toastMessage.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist goes to the service before the play intent, so the track index
					// in that intent refers to this playlist; without a playlist the index is 0.
					audioService.setPlaylist(playlist);
					
					audioService.playerType = 2;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
							.getClass());

					playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					
					playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);

					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					Analytics.logEvent("Podcast", "Play", "Podcast25533");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service is playing this playlist, the service moves to the previous
				// track; otherwise only the local selection moves and the list is redrawn.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				// Same split as Previous: the service advances when it owns this playlist,
				// otherwise the playlist's current index moves with MANUAL as the reason.
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.TrackAdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					getString(R.string.audio_shuffle_is_on);
				else
					getString(R.string.audio_shuffle_is_off);
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Each tap moves the current mode on: OFF, then ONE_TRACK, then ALL_TRACKS, and back.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
						: audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	/**
	 * Builds the long-press menu for one row. Every entry uses the row position as its item id.
	 * Cache and playback entries appear only while the cache service is bound, and Share depends
	 * only on shareAllowed.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null)
			{
				// This branch covers remote, non-asset tracks that are not cached yet; cached,
				// asset and local tracks take the branch further down.
				if (item != null && item.isRemote() && !item.isAsset()
						&& !audioCacheService.isCached(item.uri))
				{
					if (downloadEnabled)
					{
						final String uri = item.uri;

						boolean notDownloaded = false;

						if (audioCacheService != null)
						{
							final CacheItem.CacheState state = audioCacheService.getStatus(uri);

							// Any state other than queued, downloading, downloaded or playing
							// counts as not downloaded. Download and play is additionally left out
							// while the track is streaming, but plain Download is still offered.
							notDownloaded = state != CacheItem.CacheState.QUEUED
						            && state != CacheItem.CacheState.DOWNLOADING
						            && state != CacheItem.CacheState.DOWNLOADED
						            && state != CacheItem.CacheState.PLAYING;
						}

						if (notDownloaded)
						{
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
		
							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					
					boolean downloading = audioCacheService != null
				            && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
				            
					if (downloading)
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

					boolean streamable = false;

					if (audioCacheService != null)
					{
						final CacheItem.CacheState state = audioCacheService.getStatus(item.uri);

						// Stream is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						streamable = state != CacheItem.CacheState.STREAMING
					            && state != CacheItem.CacheState.DOWNLOADING
					            && state != CacheItem.CacheState.DOWNLOADED
					            && state != CacheItem.CacheState.PLAYING;
					}

					if (streamable)
					{				
						menu.add(CONTEXT_MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					
					final boolean onThisPlaylist = audioService != null
							? playlist.isSamePlaylist(audioService.getPlaylist()) : false;

					// The current-track entries need the service to hold this playlist and the row
					// to be its current index.
					boolean onCurrentTrack = onThisPlaylist && playlist.isCurrentIndex(position);

					if (onCurrentTrack && audioService.isPlaying())
						menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);

					// Stop appears while the current track plays or is paused, with Rewind only
					// when the service position is past 0. For any other track, Rewind depends on
					// a positive saved progress in the cache service.
					if (onCurrentTrack && (audioService.isPlaying()
				            || audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					else
					{
						if (audioCacheService.getProgress(item.uri) > 0)
							menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					final boolean onThisPlaylist = audioService != null
							? playlist.isSamePlaylist(audioService.getPlaylist()) : false;

					final boolean onCurrentTrack = onThisPlaylist
				            && playlist.isCurrentIndex(position);
				            
					// For cached or local tracks the decision uses the playlist's own state field,
					// which setPlaylistFromManager copies from the service or which is shared when
					// the service's instance was adopted.
					final AudioService.PlaybackState state = playlist.state;
					
					// Play is shown unless this is the current track and Playing. Pause is shown
					// for Playing or Preparing, and Stop for any state other than Stopped.
					if (!onCurrentTrack || state != AudioService.PlaybackState.Playing)
						menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
	
					if (onCurrentTrack)
					{
						if (state == AudioService.PlaybackState.Playing
						        || state == AudioService.PlaybackState.Preparing)
							menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
	
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
	
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					else
					{
						if (audioCacheService.getProgress(item.uri) > 0)
							menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for tracks whose file the cache service reports as
					// cached.
					if (item != null && audioCacheService.isCached(item.uri))
						menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}

			if (shareAllowed)
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reconciles every track's cache entry with what is on disk, the connection policy and the
	 * service's playback, off the main thread. doInBackground returns true when anything changed,
	 * and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Object, Object>
	{
		protected final Object doInBackground(Void... params)
		{
			boolean result = false;
			// Both services are read once: onStop and onDestroy null the fields on the main thread
			// while a sync may still run.
			final AudioCacheService audioCacheService = Podcast25533.this.audioCacheService;
			final AudioService audioService = Podcast25533.this.audioService;
			
			if (playlist != null && audioCacheService != null)
			{
				// Both flags come from the same ConnectionPolicy.isAllowed check, one gating
				// pinning and one gating restarts of queued downloads.
				boolean downloadsAllowed = ConnectionPolicy.isAllowed();
				boolean queuedDownloadsAllowed = ConnectionPolicy.isAllowed();

				if (audioService != null)
				{
					final boolean onThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands for no current item, so isSameAs is false for
					// every track when the service plays another playlist.
					final AudioItem currentItem = onThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					
					for (int i = 0; i < count; i++)
					{
						// Checked before each track, so cancel(true) from onStop stops the loop
						// between tracks.
						if (isCancelled())
							break;

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								// A pinned entry stays pinned only while downloads are allowed and
								// its file exists; otherwise it is unpinned. An unpinned
								// DOWNLOADED entry is pinned when its file exists and downloads
								// are allowed; otherwise it is reset to NONE. For example, a
								// downloaded track whose file was removed goes back to NONE.
								if (cacheItem.pinned)
								{
									if (!(downloadsAllowed && isCachedFilePresent(audioCacheService, cacheItem.fileName)))
									{
										audioCacheService.setPinned(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (downloadsAllowed && isCachedFilePresent(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setPinned(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									result = true;
								}
								
								final CacheItem.CacheState state = cacheItem.state;
								
								// QUEUED entries restart their download when queued downloads are
								// allowed, but only for remote, non-live tracks. PLAYING or
								// STREAMING entries that are not the service's current track on
								// this playlist are marked STOPPED.
								if (queuedDownloadsAllowed
								        && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
								        || state == CacheItem.CacheState.STREAMING)
										&& (!onThisPlaylist || !isCurrentTrack))
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The service's current track gets its state mirrored: STREAMING or
							// PLAYING while playing, depending on isStreaming, or PAUSED. A
							// stopped service leaves the entry alone through the continue.
							if (onThisPlaylist && isCurrentTrack)
							{
								final CacheItem.CacheState state;
									
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
										
								audioCacheService.setStatus(uri, state);
								result = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the pinning checks run. The continue
					// statements skip tracks that need no change, so result becomes true only when
					// an entry was updated.
					int count = playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.pinned)
								{
									if (downloadsAllowed && isCachedFilePresent(audioCacheService, cacheItem.fileName))
										continue;

									audioCacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (downloadsAllowed && isCachedFilePresent(audioCacheService, cacheItem.fileName))
										audioCacheService.setPinned(uri, true);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								result = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				if (audioCacheService != null)
				{
				}
			}

			return result;
		}

		/**
		 * The Boolean from doInBackground decides whether to redraw. A task cancelled by onStop
		 * does nothing, even after finishing its work.
		 */
		protected final void onPostExecute(Object param)
		{
			Boolean result = Boolean.valueOf((Boolean)param);
			
			if (isCancelled())
				return;

			if (result.booleanValue())
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * Registered in onStart and unregistered in onStop, so recyclerView, which onCreate sets,
	 * exists whenever a cache broadcast arrives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
	    {
			final String action = intent.getAction();

	    	if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	    	{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	    	}
	        else if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
	        		|| "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADED".equals(action))
	        {
        		final String originalUri = intent.getStringExtra(
        				"com.welvovio.qari.murottal.alquran.extra.FROM_URI");

        		if (originalUri != null && originalUri.length() > 0
        				&& playlist != null)
        		{
        			playlist.indexOfUri(originalUri);
        		}
	        }
	        else if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DELETED".equals(action))
	        {
	        	final String fromUri = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
	        	
	        	// The toast appears only if the deleted URI belongs to this playlist, meaning
	        	// indexOfUri does not return -1.
	        	if (fromUri != null && fromUri.length() > 0 && playlist != null)
	        	{
	    			final int position = playlist.indexOfUri(fromUri);
	    			
	    			if (position != -1)
	    			{
						Toast.makeText(Podcast25533.this,
		        				R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
	    			}
	        	}
	        }
	        else if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.LOADED".equals(action))
	        {
	        	final String filename = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FILENAME");
	        	
	        	// A reload of either cache file triggers a fresh sync and a redraw, so rows
	        	// reflect the loaded entries.
	        	if (filename != null
	        			&& (filename.equals("audio_cache.dat") || filename.equals("Podcast25533_cache.dat")))
	        	{
	    			cacheTask = new CacheSyncTask();

	    			if (cacheTask != null)
	    				cacheTask.execute(new Void[0]);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	        	}
	        }
	        else if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.CANCELLED".equals(action))
	        {
	        	// We don't take any action when the download is cancelled
	        }
	        else if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ERROR".equals(action))
	        {
	    		String message = intent.getStringExtra(
	    				"com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");
	    		
	    		// Errors without message text are dropped silently.
	    		if (message != null && message.length() > 0)
	    		{
					Toast.makeText(Podcast25533.this,
							message, Toast.LENGTH_LONG).show();
	    		}
	        }
	    }
	};

	/*
	 * Receive broadcasts for the audio service.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    public void onReceive(Context context, Intent intent)
	    {
	    	final String action = intent.getAction();

	    	if (!isPlayingCurrentPlaylist())
	    	{
	    		return;
	    	}
	    	else if ("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.STATE");
	    		
	    		intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
	    	}
	    	else if ("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED".equals(action))
	    	{
				// seekBar is null after onStop, so position updates are dropped until the bar is
				// set again.
				if (seekBar != null)
				{
					final int position =
							intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
				
					if (currentTimeView == null)
						currentTimeView = findViewById(R.id.time_current);

					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(position));
				}
			}
	    	else if ("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("com.welvovio.qari.murottal.alquran.broadcast.ERROR".equals(action))
	    	{
				String message = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");

				// Shown in the track title view through showStatusText, which also stores the text
				// so it comes back after recreation.
				if (message != null)
					showStatusText(message);
	    	}
	    }
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
	    {
			String action = intent.getAction();
			
	    	if ("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET".equals(action))
	    	{
	    		
	    	}
	    	else if ("com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR".equals(action))
	    	{

	    	}
	    }
	};
	
	/**
	 * Receives the manager's results. Loaded and expanded playlists replace the activity's
	 * playlist and may be pushed to the service; a failed load triggers expansion; an expansion
	 * error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	
	    	if ("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    	{
	    		boolean sync = true;
	    		
                // Decided before the playlist is replaced. Because && binds tighter than ||, sync
                // is false when there is no service, or when the service holds a different
                // playlist; a service with no playlist, or the same one, is synced.
                if (audioService == null
                		|| audioService.getPlaylist() != null
                		&& !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                	sync = false;
                }
	    		
                // Apply the configured repeat and shuffle modes to the reloaded playlist
                 
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result as its static current playlist, and the
                // configured repeat and shuffle modes then override whatever was loaded.
                Playlist loadedPlaylist = Podcast25533_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null)
                {
                	playlist = loadedPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

    				setPlaylistFromManager(playlist);
                	
                    // refreshAdapter hands the new playlist to the list, restores the scroll
                    // position and runs any pending autoplay.
                    refreshAdapter();

                    savePlaylist();

                    if (sync)
                    {
						audioService.setPlaylist(playlist);
						
						audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
				}
	    	}
	    	else if ("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    	{
	    		// The playlist could not be loaded, so expand it.
	    		
    			expandPlaylist();
    		}
	    	else if ("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    	{
                // Same steps as a loaded playlist, but it is not saved from here, since
                // expandPlaylist asks the manager to save after expanding; the refresh animation
                // ends in either case.
                boolean sync = true;
	    		
                if (audioService == null
                		|| audioService.getPlaylist() != null
                		&& !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                	sync = false;
                }

                // Apply the configured repeat and shuffle modes to the expanded playlist
                 
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast25533_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null)
                {
                	playlist = loadedPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

    				setPlaylistFromManager(playlist);
                	
                    refreshAdapter();

                    if (sync)
                    {
						audioService.setPlaylist(playlist);
                    	
						audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
				}

                stopRefreshAnimation();
            }
            else if ("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	    	{
	    	}
            else if ("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	final String statusName = intent.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS");

            	if (statusName != null)
            	{
            		// valueOf throws IllegalArgumentException for a name that is not a
            		// PlaylistStatus constant. Only ERROR_EXPANDING is acted on.
            		final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            		
            		switch (status)
            		{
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

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. When the service
	 * holds a different playlist, it keeps it and nothing changes. When it holds this playlist as
	 * another object, the service's current track is located in the new playlist and the playback
	 * state is copied over. A service with no playlist simply receives the new one.
	 */
	private void setPlaylistFromManager(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null)
			{
				Playlist.prepareComparison();

				if (!currentPlaylist.matches(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
						return;

					// Trusts the service playlist's index only if the item there equals the
					// service's current item. Otherwise the current item is looked up in the new
					// playlist, first as an item and then by URI. If both miss, the index stays
					// -1, fails isValidIndex, and the new playlist's index is left as it was.
					int index = currentPlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
		
	/**
	 * Publishes an empty playlist built with the same settings as onCreate's direct build, then
	 * asks the manager to fill it from the four resource arrays and save it. The result arrives as
	 * PLAYLIST_EXPANDED, and the refresh animation runs until then.
	 */
	private void expandPlaylist()
	{
		Intent loadIntent = new Intent("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast25533_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		
		builder.name = "Podcast25533/podcast_playlist_37";
		builder.expansionMode = Playlist.ExpansionMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.welvovio.qari.murottal.alquran.Podcast25533_Episode";

		Podcast25533_PlaylistManager.setCurrentPlaylist(builder.build());
		
		loadIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25533_track_files);
		loadIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25533_track_titles);
		loadIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25533_track_descriptions);
		loadIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25533_track_types);
		loadIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Podcast25533_playlist.json");
		loadIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(loadIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist and cache controller. It
	 * then restores the scroll position and handles autoplay.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PodcastAdapter(this, this,
					this, playlist, audioCacheService));
		}
		else
		{
			final PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
					adapter.setCacheController(audioCacheService);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			// Autoplay starts only when the service is stopped, or paused on another playlist, so
			// a track already playing here is not restarted. The index is cleared either way.
			if (autoPlayTrackIndex >= 0)
			{
				final boolean onThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped()
						|| (audioService.isPaused() && !onThisPlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
					
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending)
			{
				final boolean onThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped()
						|| (audioService.isPaused() && !onThisPlaylist))
				{
					playTrack(0);
				}
			}
			else
				return;
				
			autoPlayPending = false;
		}
	}
	
	/**
	 * Result is used for builder.shuffleMode in onCreate and expandPlaylist and for the playlist
	 * received by PlaylistManagerReceiver.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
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
	 * Both manager handlers apply this value, so every loaded or expanded playlist starts with
	 * repeat OFF.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
        return Playlist.RepeatMode.OFF;
	}

	/**
	 * Scrolls to the saved first visible row, defaulting to 0 (the top) when none was saved.
	 */
	private void restoreListPosition()
	{
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        
        if (preferences != null)
        {
        	final int index = preferences.getInt(PREF_LIST_INDEX, 0);

        	if (layoutManager != null)
        		layoutManager.scrollToPosition(index);
        }
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible
	 * (findFirstCompletelyVisibleItemPosition returns -1), plus the playlist's state name and
	 * current index. commit writes synchronously, so the values exist before the activity stops.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	
			if (index == -1)
				index = 0;
			
	        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        
	        if (preferences != null)
	        {
	        	final SharedPreferences.Editor editor = preferences.edit();
	        	
	        	if (editor != null)
	        	{
		        	editor.putInt(PREF_LIST_INDEX, index);
		        	
		        	if (playlist != null)
		        	{
			        	editor.putString(PREF_PLAYER_STATE, playlist.state.name());
			        	editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
		        	}
		        	
		        	editor.commit();
	        	}
	        }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast25533_activity_title);

        recyclerView = findViewById(R.id.recycler);

        // Row size changes will not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
        	sourceId = SourceNames.getDefaultSourceId(this);

        boolean wasShowingTrackInfo;

        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			showingTrackInfo = wasShowingTrackInfo;
			lastBadUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_STREAM_URI);

			pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			
			// A fetch in progress counts as showing track info, which makes the playlist load
			// below ignore file age.
			if (pendingTrackInfoItem != null)
				wasShowingTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_SCROLLY, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            if (statusText != null)
                showStatusText(statusText);
            
			refreshInProgress = savedInstanceState.getBoolean(BUNDLE_REFRESH_IN_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(BUNDLE_MENU_SHOW_REFRESH);

			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        else
        {
        	wasShowingTrackInfo = false;
        }
        
		final Intent intent = getIntent();
		
		// The autoplay extra is read only on a fresh start, so rotating the screen does not start
		// the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		
        // Build the playlist directly, or load it if it has to be expanded.

		if (!Podcast25533_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
	                R.array.Podcast25533_track_types, R.array.Podcast25533_track_files);

 			if (!playlistExpandable)
			{
	            // Non-expandable playlists are built here from the file, title, description and
	            // type arrays and shown at once.
	            String playlistName = "Podcast25533/podcast_playlist_37";
        		int tracksResId = R.array.Podcast25533_track_files;
        		int titlesResId = R.array.Podcast25533_track_titles;
        		int descriptionsResId = R.array.Podcast25533_track_descriptions;
        		int trackTypesResId = R.array.Podcast25533_track_types;
				
                Playlist.PlaylistBuilder builder =
	        			new Playlist.PlaylistBuilder(this);

	            builder.name = playlistName;
	            
	            builder = builder
	        			.loadTracks(this, tracksResId, titlesResId, descriptionsResId, trackTypesResId);
	        			
				builder.expansionMode = Playlist.ExpansionMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName
						= "com.welvovio.qari.murottal.alquran.Podcast25533_Episode";
				
				playlist = builder.build();

            	refreshAdapter();
			}
			else
			{
				// An expandable playlist loads its saved JSON and gets a refresh menu item. The
				// maximum age is one day (86,400,000 ms) normally, or 0 when track info was
				// showing before recreation.
				refreshNeeded = true;
				loadPlaylist(
						!showingTrackInfo && !wasShowingTrackInfo
								? DateUtils.DAY_IN_MILLIS : 0L);
			}
		}
		else
		{
			// The manager is still working, for example after a rotation mid-load. Its broadcasts
			// arrive through the receiver registered in onStart; here only the flags are restored
			// and the animation resumed while expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
		                  R.array.Podcast25533_track_types, R.array.Podcast25533_track_files);
				refreshNeeded = playlistExpandable;
			}
			
			if (Podcast25533_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

		final Display display = wm.getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
        return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQ_WRITE_SETTINGS_MANAGER:
				// Coming back from the write-settings screen. If the permission is now granted,
				// the stored request is retried, which may still ask for storage permission;
				// otherwise the request is dropped.
				if (canWriteSettings())
				{
					if (pendingRingtoneRequest != -1 && pendingRingtoneTrack != -1)
						setRingtoneWithPermission(pendingRingtoneRequest, pendingRingtoneTrack);
				}
				else
				{
					pendingRingtoneRequest = -1;
					pendingRingtoneTrack = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this,
				findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Cancels any info fetch and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}
    
	/**
	 * True when the device reports a phone type, or when no TelephonyManager is available.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Fills the reused track-info view from the stored fields on every show. The title falls back
	 * to a "no title" string. Each of the five other sections (artist, album, year, stream stats,
	 * description) is visible only when its text is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = trackInfoView
							.findViewById(R.id.title_text);

					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

	        				final ScrollView scrollView =
	        						trackInfoView.findViewById(R.id.scrollview);
	        				
	        				if (scrollView != null)
	        				{
	        					// The scroll is posted so it runs after layout; otherwise scrollTo
	        					// on an unmeasured ScrollView would not land. The offset comes
	        					// from the bundle after recreation.
	        					scrollView.post(new Runnable() {
	        						public void run()
	        						{
	        							scrollView.scrollTo(0, trackInfoScrollY);
	        						}
	        					});
	        				}
	        			}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
				
			// Showing the progress dialog starts the fetch. Live streams query stream stats,
			// assets are read from the APK assets, and other tracks go through
			// StreamTrackInfoTask; every path ends in showTrackInfo.
			case DIALOG_GET_TRACK_INFO:
				if (pendingTrackInfoItem != null)
				{
					final AudioItem item = pendingTrackInfoItem;
					
					if (item.type.isLiveStream())
					{
						// A stream that already failed is not queried again; the dialog shows only
						// the title.
						if (this.isNotLastBadUrl(item.uri))
						{
							pendingTrackInfoItem = item;
							
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(new OnTrackInfoTaskCompleteListener() {
								public void onTaskComplete(final StreamStats data)
								{
									// Remember streams whose metadata could not be read
									if (data == null)
										lastBadUrl = item.uri;

									showTrackInfo(item, data);
								}
							});

							currentTask = task;
							
							task.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, StreamStats.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						
            			OnTrackInfoTaskCompleteListener callback = new OnTrackInfoTaskCompleteListener() {
            				public void onTaskComplete(final StreamStats data)
        					{
            					showTrackInfo(item, data);
        					}
            			};
            			
            			if (item.isAsset())
            			{
            				AssetTrackInfoTask task = new AssetTrackInfoTask(callback);

	            			currentTask = task;
	
	            			try
	            			{
	        					String path = item.uri;
	        					String folder = playlist.folder;
	        					
	        					// The playlist folder is prefixed when set; for example folder
	        					// "audio" and URI "a.mp3" open "audio/a.mp3".
	        					if (folder != null && !"".equals(folder))
	        						path = folder + "/" + path;

	            				AssetFileDescriptor afd = getAssets().openFd(path);

	            				task.execute(new AssetFileDescriptor[] {afd});
	            			}
	            			catch (IOException e)
	            			{
	                			// When the asset cannot be opened, the task state is cleared and
	                			// the dialog falls back to the title-only info that null data
	                			// produces.
	                			e.printStackTrace();
	                			
	                			currentTask = null;
	                			pendingTrackInfoItem = null;
	                			
	                			if (handler != null)
	                			{
		                			handler.post(new Runnable() {
		                				public void run()
		                				{
		                					removeDialog(DIALOG_GET_TRACK_INFO);
		                			        
		                			        showTrackInfo(item, null);
		                				}
		                			});
	                			}
	            			}
            			}
            			else
            			{
            				StreamTrackInfoTask task = new StreamTrackInfoTask(callback);

	            			currentTask = task;

	            			task.execute(new String[] {item.uri});
            			}
					}
				}
				else
				{
					// Nothing to fetch, so the progress dialog is removed instead of spinning
					// forever.
					if (handler != null)
					{
						handler.post(new Runnable() {
							public void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			final LayoutInflater inflater =
				LayoutInflater.from(this);
			
			// The info view is inflated only here and kept, so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
			    .setTitle(R.string.track_info_dialog_title)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				     public void onCancel(DialogInterface dialog)
				     {
				    	showingTrackInfo = false;
				     }
			    })
			    .create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the spinner aborts the fetch and removes the dialog so it is
					// created fresh next time; with no task running the dialog simply closes.
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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
		
	@Override
	public void onPause()
	{
		super.onPause();
		
        // The scroll position is saved on every pause, so returning or recreating restores the
        // same rows.
        saveListState();
        
        retainingInstance = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are reloaded here: an expanded status re-runs the expansion,
		// and a saved one reloads the JSON if it is less than a day old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Podcast25533_PlaylistManager.loadStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status ==  PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is recreated for a configuration change; onPause clears it.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		
		outState.putString(BUNDLE_LAST_BAD_STREAM_URI, lastBadUrl);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		
        // The scroll offset is captured only while the info dialog is open; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				
				outState.putInt(BUNDLE_TRACK_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_TRACK_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_ARTIST, trackInfoArtist);
		
		outState.putString(BUNDLE_TRACK_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(BUNDLE_REFRESH_IN_PROGRESS, refreshInProgress);
		outState.putBoolean(BUNDLE_MENU_SHOW_REFRESH, refreshNeeded);
		
		outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
		
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Refreshed on every start so a change in the preferences screen takes effect on return.
		playerType = PodcastPreferences.getPlayerType(Podcast25533.this);
		
		// Binding with BIND_AUTO_CREATE creates the audio service if needed; play requests later
		// go to it through startService.
		if (!audioBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			
			Intent audioIntent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.START", null, this,
					AudioService.class);

			audioIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);

			bindService(audioIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// and can finish downloads.
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			
			Intent cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			
			startService(cacheIntent);
			
			bindService(cacheIntent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast25533_cache.dat");
			}
		}
		
		// Each receiver is registered only if its field is null, and onStop clears the fields, so
		// repeated starts never register one twice.
		if (cacheReceiver == null)
		{
			final IntentFilter cacheFilter = new IntentFilter("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADED");
			
			cacheFilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ERROR");
			
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		
		if (audioServiceReceiver == null)
		{
			final IntentFilter audioFilter =
					new IntentFilter("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED");
			
			audioFilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED");
			
			audioFilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.ERROR");

			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		
		if (ringtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET");
			
			ringtoneFilter.addAction("com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR");
			
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (playlistReceiver == null)
		{
			final IntentFilter playlistFilter =
					new IntentFilter("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			playlistFilter.addAction("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.broadcast.ERROR");

			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		/* Only expandable playlists are saved. */
		
		if (playlistExpandable && !Podcast25533_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

        /* Cancel the cache synchronisation task */
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound)
		{
			unbindService(audioServiceConnection);

			audioBound = false;
			serviceStartRequested = false;
		}

		// The adapter drops its cache controller before the service is unbound, so it does not use
		// a released service.
		PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();

		if (adapter != null)
			adapter.setCacheController(null);
		
		// Called before audioCacheService is set to null below, so the save request still gets the
		// live service.
		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheBound)
		{
			unbindService(audioCacheServiceConnection);

			cacheBound = false;
			cacheStarted = false;

			audioCacheService = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The view references are dropped; showStatusText and the receivers look them up again
		// when needed.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Stores the text for onSaveInstanceState and shows it in the track title view, looking the
	 * view up once when it is missing.
	 */
	private void showStatusText(final String text)
	{
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The manager saves its static current playlist, so setCurrentPlaylist has to come before
	 * startService.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.welvovio.qari.murottal.alquran.Podcast25533.PlaylistManager.action.SAVE", null, this, Podcast25533_PlaylistManager.class);
		
		saveIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME",
				"Podcast25533_playlist.json");

		Podcast25533_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
		{
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);

				startActivity(preferencesIntent);
				return true;

	        // Opens the episode screen on the service's current track only when the service holds
	        // this playlist and an index is set; otherwise a toast explains there is no current
	        // track.
	        case R.id.goto_current_track:
	        	if (playlist != null && audioService != null)
	        	{
					final boolean onThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final int currentIndex = playlist.getCurrentIndex();

					if (onThisPlaylist && currentIndex != -1)
					{
						Intent intent = new Intent(this, Podcast25533_Episode.class);
						
	            		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            		intent.putExtra("TRACK_INDEX", currentIndex);
	            		
						Podcast25533_PlaylistManager.setCurrentPlaylist(playlist);
						
	            		startActivity(intent);

	            		return true;
					}
	            }
	        	
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	return true;
	        	
		    case R.id.stop:
		        if (audioService != null)
		        {
		            Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast25533.this, audioService.getClass());
		            startService(stopIntent);
		        }
				return true;
				
			case R.id.share:
				{
	        		String text = "";
	        		
	        		// While something is loaded, the text is "listening to" plus the now-playing
	        		// name, unless that name is the no-track string, followed by the current
	        		// item's URI. Otherwise the playlist's current item is described. If both are
	        		// empty, the source name is used.
	        		if (audioService != null && !audioService.isStopped())
	        		{
						final String name = audioService.getNowPlayingText();

						if (name != null && name.length() > 0
								&& !name.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, name);
						}

		        		final AudioItem currentAudioItem =
		        				audioService.getCurrentItem();

		        		if (currentAudioItem != null)
		        		{
		        			if (text.length() > 0)
		        				text += " ";
		        			
			        		text += currentAudioItem.uri;
		        		}
	        		}
	        		else if (playlist != null && playlist.getCurrentIndex() != -1)
	        			text = describeItem(playlist.getCurrentItem());
	        		
					if (text.length() == 0)
					{
						String station = SourceNames.getSourceName(Podcast25533.this, sourceId);

						text = getString(R.string.listening_to, station);
					}

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					
					startActivity(sendIntent);
					return true;
				}

			case R.id.refresh:
				// The scroll position is saved first, so the list returns to the same rows when
				// the expanded playlist arrives.
				saveListState();

				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Podcast", "Refresh", "Podcast25533");

				return true;
			// Menu repeat choices change the mode without a toast; with no playlist the item falls
			// through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.shuffle_mode_on:
		        break;
		    default:
		        break;
		}
	    
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);
	    
		// Both show-as-action calls set ALWAYS, so a visible share item always sits in the toolbar
		// with the share icon.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
	
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only when the playlist can be refreshed. If a refresh is still
		// running, the animation starts on the new item now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshInProgress)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto-current-track is visible under the same condition its handler checks: the service
		// holds this playlist and a current index is set.
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null)
		{
			final boolean visible;
			
			if (playlist != null && audioService != null)
			{
				final boolean onThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				
				visible = onThisPlaylist && currentIndex != -1;
			}
			else
				visible = false;
				
        	item.setVisible(visible);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Formats a track as title, then any of artist, album and date in parentheses separated by
	 * commas, then the URI, all inside the "listening to" string. For example, title "Ep 1" with
	 * album "B" only gives "Ep 1 (B) " followed by the URI. With no title only the URI is used,
	 * and with neither the name is empty.
	 */
	private String describeItem(AudioItem item)
	{
		String name = "";
		
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				name = item.title;

				final String artist = item.artist;
				final String album = item.album;
				final String year = item.date;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
		    		name += " (";
		    		
					if (hasArtist)
					{
						name += artist;
						
						if (hasAlbum)
							name += ", " + album;
						
						if (hasYear)
						{
							// The date string is parsed and formatted as a short date in the
							// device locale.
							Date date = DateParser.parse(year);
							
							name += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						name += album;
						
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							
							name += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);

						name += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}
					
		    		name += ")";
				}

				if (name.length() > 0)
					name += " ";

				name += item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				name = item.uri;
			}
		}
		
		return getString(R.string.listening_to, name);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    // The item id holds the track position set by onCreateTrackContextMenu. An id of -1 is
	    // passed to the superclass.
	    int groupId = item.getGroupId();
	    int trackIndex = item.getItemId();

		if (trackIndex != -1)
		{
		    switch (groupId)
		    {
		    	// Each download gets its own request code, so the play PendingIntent for one track
		    	// is not merged with another's. With a bound cache service the download starts
		    	// directly with that intent for autoplay; otherwise a DOWNLOAD intent carries the
		    	// URI, the autoplay flag and the same PendingIntent.
		    	case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
		    	    if (playlist != null)
		    	    {
		    	    	AudioItem audioItem =
		    	    			playlist.getItem(trackIndex);

		    	    	if (audioItem != null && audioItem.isRemote())
		    	    	{
		    	    		if (!audioItem.type.isLiveStream())
		    	    		{
		    	    			final int requestCode = RequestCodes.next();

		        				final PendingIntent intent = Podcast25533.getPlayPendingIntent(this,
		        						playlist, trackIndex, audioItem.title, requestCode);
		        				
		    	    			if (intent == null)
		    	    			{
		    		    			Toast.makeText(this, R.string.error_unable_to_start_audio_service,
		    		    					Toast.LENGTH_LONG).show();
		    	    			}
		    	    			else
		    	    			{
			    	    			if (audioCacheService != null)
			    	    			{
			    	    				audioCacheService.startDownload(
			    	    						audioItem.uri, false, true, intent);
			    	    			}
			    	    			else
			    	    			{
			    	    				Intent cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null,
			    	    						getApplicationContext(), AudioCacheService.class);
			    	    				
			    	    				cacheIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", audioItem.uri);

			    	    				cacheIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", true);
			    	    				cacheIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY_INTENT", intent);

			    	    			    startService(cacheIntent);
			    	    			}

			    	    			getAnalyticsEventName();
			    	    			getActivityTitleForAnalytics();

			    	    			Analytics.logEvent("Podcast", "Play", "Podcast25533");
		    	    			}
		    	    		}
		    	    	}
		    	    }
		    		break;
		        // Plain download: direct when the cache service is bound, otherwise a DOWNLOAD
		        // intent with autoplay off. Live streams are never downloaded.
		        case CONTEXT_MENU_GROUP_DOWNLOAD:
		    	    if (playlist != null)
		    	    {
		    	    	AudioItem audioItem =
		    	    			playlist.getItem(trackIndex);

		    	    	if (audioItem != null && audioItem.isRemote())
		    	    	{
		    	    		if (!audioItem.type.isLiveStream())
		    	    		{
			    	    		if (audioCacheService != null)
			    	    			audioCacheService.download(audioItem.uri, false);
			    	    		else
			    	    		{
			    	    			Intent cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null,
			    	    					getApplicationContext(), AudioCacheService.class);
			        				
				    	    		cacheIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", audioItem.uri);

			    	    			cacheIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", false);
			    	    			
			    	    			startService(cacheIntent);
			    	    		}
		    	    		}
		    	    	}
		    	    }
			        break;
		        case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
		    	    if (playlist != null && audioCacheService != null)
		    	    {
		    	    	AudioItem audioItem =
		    	    			playlist.getItem(trackIndex);

		    	    	if (audioItem != null)
		    	    		audioCacheService.cancelDownload(audioItem.uri);
		    	    }
		            break;
		        // Play and Stream both go through playTrack; whether the file plays from cache or
		        // streams is left to the service.
		        case CONTEXT_MENU_GROUP_PLAY:
		        case CONTEXT_MENU_GROUP_STREAM:
	    		    playTrack(trackIndex);
	        		
	    			getAnalyticsEventName();
	    			getActivityTitleForAnalytics();

	    			Analytics.logEvent("Podcast", "Play", "Podcast25533");
		            break;
		        case CONTEXT_MENU_GROUP_PAUSE:
		             // Pause and Stop act only if the chosen row is the service's current track on
		             // this playlist, so a stale menu cannot pause another track.
		             if (audioService != null
				            && playlist != null
				            && playlist.isSamePlaylist(audioService.getPlaylist())
				            && playlist.isCurrentIndex(trackIndex))
		            {
				        audioService.playerType = 2;
				        audioService.updateNotification(true);

				        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
				        		this, audioService.getClass());

				        startService(pauseIntent);
		            }
		            break;
		        case CONTEXT_MENU_GROUP_STOP:
		             if (audioService != null
				            && playlist != null
				            && playlist.isSamePlaylist(audioService.getPlaylist())
				            && playlist.isCurrentIndex(trackIndex))
		            {
				        audioService.playerType = 2;
				        audioService.updateNotification(true);

				        Intent stopIntent = new Intent(audioService.getStopAction(), null,
				        		Podcast25533.this, audioService.getClass());

				        startService(stopIntent);
		            }
		            break;
		        case CONTEXT_MENU_GROUP_REWIND:
		            if (audioService != null && playlist != null)
		            {
			   	        // On the current track the service seeks to 0 and the saved progress is
			   	        // cleared. Other tracks only have their saved progress, keyed by
			   	        // getItemKey, set to 0. Either way the list is redrawn.
			   	        boolean selectionChanged = false;

			            if (playlist.isSamePlaylist(audioService.getPlaylist())
					            && playlist.isCurrentIndex(trackIndex))
			            {
					        audioService.playerType = 2;
					        audioService.updateNotification(true);
					        
					        audioService.seekTo(0);

					        if (audioCacheService != null)
					        	audioCacheService.setProgress(
					        			playlist.getItemKey(trackIndex), 0);
					        
					        selectionChanged = true;
			            }
			            else if (audioCacheService != null)
			            {
					        audioCacheService.setProgress(
					        		playlist.getItemKey(trackIndex), 0);
					        selectionChanged = true;
			            }

			            if (selectionChanged)
			            {
			            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            	if (adapter != null)
			            		adapter.notifyDataSetChanged();
			            }
		            }
		            break;
		        case CONTEXT_MENU_GROUP_DELETE:
		    	    if (playlist != null)
		    	    {
		    	    	AudioItem audioItem =
		    	    			playlist.getItem(trackIndex);

		    	    	if (audioItem != null)
		    	    	{
		    	    		// Deleted through the bound service, or otherwise through a DELETE
		    	    		// intent to the cache service.
		    	    		if (audioCacheService != null)
		    	    			audioCacheService.deleteCache(audioItem.uri);
		    	    		else
		    	    		{
		    	    			Intent cacheIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE", null,
		    	    					getApplicationContext(), AudioCacheService.class);

		    	    			cacheIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", audioItem.uri);
		    	    			
		    	    			startService(cacheIntent);
		    	    		}
		    	    	}
		    	    }
		            break;
		        case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
		        	if (ringtoneAllowed)
		        	{
                        // Write-settings permission comes first; if it is missing, the settings
                        // screen opens and onActivityResult resumes with the same code and track.
                        if (canWriteSettings())
                        	setRingtoneWithPermission(1,
                        			trackIndex);
                        else
                        	requestWriteSettingsPermission(1,
                        			trackIndex);
		        	}
		            break;
		        case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
		        	if (notificationAllowed)
		        	{
                        if (canWriteSettings())
                        	setRingtoneWithPermission(2,
                        			trackIndex);
                        else
                        	requestWriteSettingsPermission(2,
                        			trackIndex);
		        	}
		            break;
		        case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
		        	if (alarmAllowed)
		        	{
                        if (canWriteSettings())
                        	setRingtoneWithPermission(3,
                        			trackIndex);
                        else
                        	requestWriteSettingsPermission(3,
                        			trackIndex);
		        	}
		            break;
		        case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
		    	    if (playlist != null)
		    	    {
		    	    	AudioItem audioItem =
		    	    			playlist.getItem(trackIndex);

		    	    	if (audioItem != null)
		    	    	{
							// Recording the item before showDialog matters, since preparing the
							// progress dialog reads pendingTrackInfoItem to start the fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
		    	    	}
		    	    }
		    		break;
		        case CONTEXT_MENU_GROUP_SHARE:
		    		if (shareAllowed)
		    		{
		    			Intent intent = null;

		    			if (playlist != null)
		    			{
		    				AudioItem audioItem = playlist.getItem(trackIndex);

		    				if (audioItem != null)
		    				{
			        			String text = describeItem(audioItem);
			        			
			        			// Falls back to the source name when the description is empty; the
			        			// intent starts only after a description was built.
			        			if (text.length() == 0)
			        			{
			        				String station = SourceNames.getSourceName(this, sourceId);
			        				
			        				text = getString(R.string.listening_to, station);
			        			}

			        			intent = new Intent();
			        			intent.setAction(Intent.ACTION_SEND);
						        intent.setType("text/plain");
			        			intent.putExtra(Intent.EXTRA_TEXT, text);
		    				}
		    				else
		    			        Toast.makeText(this, R.string.error_could_not_get_selected_item,
		    			        	Toast.LENGTH_LONG).show();
		    			}
		    			else
		    	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    			
		    			if (intent != null)
		    				startActivity(intent);
		    		}
		    		break;
		        default:
		        	return super.onContextItemSelected(item);
		    }
		}
		else
			return super.onContextItemSelected(item);

		return true;
	}
    
    /**
     * Stores the request, then asks the user to allow writing settings. OK opens the system screen
     * for this package and reports back under REQ_WRITE_SETTINGS_MANAGER; any other answer or
     * dismissal clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRingtoneRequest = requestCode;
        pendingRingtoneTrack = trackIndex;

    	showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneRequest = -1;
							pendingRingtoneTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
				            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				            settingsIntent.setData(Uri.parse("package:com.welvovio.qari.murottal.alquran"));
				            startActivityForResult(settingsIntent, REQ_WRITE_SETTINGS_MANAGER);
							break;
						default:
							pendingRingtoneRequest = -1;
							pendingRingtoneTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneRequest = -1;
					pendingRingtoneTrack = -1;
				}
			});
    }

    /**
     * Negative positions are ignored. The playlist is published to the manager so the episode
     * screen opens on the same list, and the screen may start after an interstitial.
     */
    @Override
	public void onTrackSelected(int position)
	{
		if (position < 0)
			return;
		
        Intent intent = new Intent(this, Podcast25533_Episode.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        
		Podcast25533_PlaylistManager.setCurrentPlaylist(playlist);
		
		AdManager.showInterstitial(this,
				new ActivityStarter(this, intent));
	}
    
    /**
     * Sets the current index, then takes the item from the adapter. Without an adapter, an item or
     * a service nothing is sent. The play intent carries the index and, when the cache service has
     * one, a non-negative saved position to seek to.
     */
    private void playTrack(int index)
    {
    	if (playlist != null)
    		playlist.setCurrentIndex(index);
    	
    	AudioItem audioItem = null;

    	final PodcastAdapter adapter =
    			(PodcastAdapter)recyclerView.getAdapter();

    	if (adapter != null)
    		audioItem = adapter.getItem(index);

    	if (audioItem != null && audioService != null)
    	{
    		audioService.setPlaylist(playlist);
	        
    		audioService.playerType = 2;
	        audioService.updateNotification(true);

	        final Intent playIntent = new Intent(audioService.getPlayAction(),
	        		null, Podcast25533.this, audioService.getClass());
	        
	        playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", index);
	        
        	if (audioCacheService != null)
        	{
        		int seekPosition = audioCacheService.getProgress(audioItem.uri);
       		
	        	if (seekPosition >= 0)
	        	{
	        		playIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_TO", seekPosition);
	        	}
        	}

	        startService(playIntent);
	        
			// Cleared so the next status text looks up the title view again.
			trackTitleView = null;

	        // If the service is not bound yet, the play intent also serves to bind it, so its
	        // connection callback can sync the playlist.
	        if (!audioBound)
	        {
		        serviceStartRequested = true;
	        
		        bindService(playIntent, audioServiceConnection,
		        		Context.BIND_AUTO_CREATE);
	        }
    	}
    }
    
    /**
     * One listener handles both buttons and tells them apart by id, while dismissal by back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
    	new AlertDialog.Builder(this)
    	        .setMessage(message)
    	        .setPositiveButton(android.R.string.ok, listener)
    	        .setNegativeButton(android.R.string.cancel, listener)
    	        .setOnCancelListener(cancelListener)
    	        .create()
    	        .show();    	
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb)
    {
    	// -1 means no swatch was found, and the previous toolbar colour is kept.
    	if (swatchRgb != -1)
    		toolbarColor = swatchRgb;
    }
}
