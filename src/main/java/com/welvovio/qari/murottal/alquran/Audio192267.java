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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio192267 extends AndromoActivity
	implements View.OnClickListener,
	AudioListAdapter.OnItemClickListener,
	AudioListAdapter.OnCreateContextMenuListener,
	AudioViewHolder.OnAdapterItemClickListener,
	AudioViewHolder.OnAdapterItemLongClickListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one instance serves every copy of this activity; isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();


	/**
	 * The trackInfo fields hold what dialog 2 displays. showTrackInfo writes them,
	 * onSaveInstanceState stores them and onCreate reads them back, so the dialog can be rebuilt
	 * after recreation. trackInfoScrollY is the description's scroll offset, reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while progress dialog 3 is up. If it is non-null when the
	 * state is saved, onCreate treats the fetch as needing a restart. showTrackInfo,
	 * resetTrackInfoState, the progress dialog's cancel listener and onDestroy clear it.
	 */
	AudioItem gettingTrackInfo;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
	 * interruption and drop the reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream uri by isNotLastBadUrl. It is saved under "LastBad7Html", and that key
	 * must match the one read in onCreate.
	 */
	volatile String lastBadUrl;

	/**
	 * Set in onCreate from audio_main. Several handlers call getAdapter on it without a null
	 * check, so they rely on onCreate having found the view.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True while dialog 2 is meant to be up; its OK and cancel listeners clear it, and
	 * onPrepareDialog fills nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means unset; onCreate replaces it with SourceNames.getDefaultSourceId, and it is passed as
	 * the index to SourceNames.getSourceName.
	 */
	int sourceId = -1;


	/**
	 * Binding callback for AudioService. On connect it refreshes the UI, restarts the blinking
	 * time label for a paused track, reconciles the two playlists and then performs any pending
	 * auto-play. Auto-play runs after reconciliation so it plays from whichever playlist object
	 * was settled on.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; get() can yield null, which the
			// following steps check before using audioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceConnected = true;

			// The UI is refreshed first, so the seek bar, times and title reflect the newly
			// connected service even if no playlist is ready yet.
			updatePlayerUi();

			if (audioService != null && serviceHasThisPlaylist())
			{
				// A paused track from this playlist gets the blinking time label, the same
				// reaction as the Paused case in AudioServiceReceiver.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (timeLabelBlinker != null)
						timeLabelBlinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// Three cases: an empty service gets this playlist; a service holding the same
				// playlist has its instance adopted and rebound to the adapter, so index and state
				// live in one object; a different playlist is left alone, so a track started from
				// elsewhere keeps playing.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0)
				{
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setShouldResume(false);
				}
				else if (playlist.isSamePlaylist(serviceList))
				{
					// Same playlist as the service: use the service's copy.
					playlist = serviceList;
					audioService.errorCount = 0;
					audioService.setShouldResume(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}

				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is
				// consumed once, here or in refreshPlaylistAdapter if the playlist arrives after
				// the service. For example AutoPlayTrack 3 plays index 3 and is reset to -1, so a
				// later reconnect does not replay it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn now because getShuffleMode and getRepeatMode can fall
			// back to the service's modes once it is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy or the
			// next connection replaces it.
			serviceConnected = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService. On connect it points the service at
	 * "audio_cache.dat", passes this screen's own cache file name to mergeAndDelete, and starts a
	 * CacheSyncTask that reconciles cache entries with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceConnected = true;
			// The current file is set before the merge call, so the merge works against the shared
			// cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio192267_cache.dat");
			// A new task is created on each connection; onStop cancels it, and the task checks
			// isCancelled between tracks.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio192267.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceConnected = false;
			cacheController = null;
		}
	};

	/**
	 * Background pass over the playlist that makes cache entries agree with files on disk and with
	 * the audio service. The activity field must be set before execute. doInBackground returns
	 * whether any entry changed, and onPostExecute redraws the list only in that case. The raw
	 * AsyncTask type carries the result as Object, cast back to Boolean.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio192267 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheDirty = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// cacheAllowed decides whether pinned or downloaded entries may keep their files;
				// downloadAllowed decides whether queued downloads are started.
				boolean cacheAllowed = ConnectionPolicy.isAllowed();
				boolean downloadAllowed = ConnectionPolicy.isAllowed();

				if (activity.audioService != null)
				{
					boolean tracksMatch = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
					AudioItem trackInService;
					if (tracksMatch)
						trackInService = activity.audioService.getCurrentItem();
					else
						trackInService = AudioItem.empty();
					int trackCount = activity.playlist.size();

					// The loop checks isCancelled on every track, so the cancel issued in onStop
					// ends the pass early instead of finishing the whole list.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);

						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(trackInService);

							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(uri);
								// A pinned entry stays pinned only when caching is allowed and its
								// named file exists on disk. For example a pinned item whose file
								// is missing is unpinned and the cache is marked dirty so the list
								// redraws.
								if (item.pinned)
								{
									boolean shouldRemove = true;

									if (cacheAllowed && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0)
									{
										String cachedFilePath = activity.audioCacheService.getFilePath(item.fileName);

										if (new File(cachedFilePath).exists())
											shouldRemove = false;
									}

									if (shouldRemove)
									{
										activity.audioCacheService.setPinned(uri, false);
										cacheDirty = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean shouldPin = false;

									if (cacheAllowed && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0)
									{
										String cachedFilePath = activity.audioCacheService.getFilePath(item.fileName);

										if (new File(cachedFilePath).exists())
											shouldPin = true;
									}

									if (shouldPin)
										activity.audioCacheService.setPinned(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

									cacheDirty = true;
								}

								// Queued entries for remote, non-live tracks get their download
								// started. A PLAYING or STREAMING mark on anything other than the
								// service's current track becomes STOPPED.
								CacheItem.CacheState newState = item.state;
								if (downloadAllowed && newState == CacheItem.CacheState.QUEUED)
								{
									if (track.isRemote() && track.type.isLiveStream() == false)
										activity.audioCacheService.download(track.uri, false);
								}
								else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING)
								{
									if (!tracksMatch || !isCurrent)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										cacheDirty = true;
									}
								}
							}

							// The service's current track is marked STREAMING, PLAYING or PAUSED
							// to mirror the service; a stopped service leaves its entry as it was.
							if (tracksMatch && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState state;
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setStatus(uri, state);
									cacheDirty = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheDirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only check that the cached files still exist.
					int trackCount = activity.playlist.size();

					// Same disk checks as the branch above, without the states that need the audio
					// service.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);

						if (track != null)
						{
							String uri = track.uri;

							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(uri);

								if (item.pinned)
								{
									boolean shouldRemove = true;

									if (cacheAllowed && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0)
									{
										String cachedFilePath = activity.audioCacheService.getFilePath(item.fileName);

										if (new File(cachedFilePath).exists())
											shouldRemove = false;
									}

									if (shouldRemove)
									{
										activity.audioCacheService.setPinned(uri, false);
										cacheDirty = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean shouldPin = false;

									if (cacheAllowed && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0)
									{
										String cachedFilePath = activity.audioCacheService.getFilePath(item.fileName);

										if (new File(cachedFilePath).exists())
											shouldPin = true;
									}

									if (shouldPin)
										activity.audioCacheService.setPinned(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

									cacheDirty = true;
								}
							}
						}
					}
				}
			}

			// Autoboxed to Boolean and returned as Object to onPostExecute.
			return cacheDirty;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean cacheDirty = (Boolean)object;

			// The cancellation check skips the redraw when onStop cancelled the task during the
			// pass, since the activity is no longer shown.
			if (isCancelled() == false && cacheDirty && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * When true, the first point where both playlist and service are ready plays index 0; onCreate
	 * sets it false.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack;

	/**
	 * refreshActionPending remembers a request to expand the refresh item made before the options
	 * menu existed, and onCreateOptionsMenu applies it. needRefreshAction decides whether the
	 * refresh item stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshActionPending;
	private boolean needRefreshAction;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation;
	private AudioServiceReceiver audioServiceReceiver;
	private int toolbarColor;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Bound service; null until the first connection and after onDestroy. Most handlers check it
	 * before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceConnected;
	/**
	 * Either built from resource arrays in onCreate, delivered by the playlist manager, or
	 * replaced by the service's matching instance on connection.
	 */
	private Playlist playlist;
	private CacheController cacheController;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text put into the title view, saved across recreation. It is compared with
	 * R.string.no_track to decide whether a real title is showing.
	 */
	private String statusText;

	/**
	 * -1 means nothing is pending. pendingRingtoneRequest holds the menu group (1 ringtone, 2
	 * notification, 3 alarm); pendingRingtonePosition holds the track position.
	 */
	private int pendingRingtoneRequest = -1;
	private int pendingRingtonePosition = -1;

	/**
	 * True when the track arrays call for expansion through the playlist manager; it gates saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Both start at the same constant until applyThemeColors replaces them with theme or toolbar
	 * colors.
	 */
	private int defaultIconColor;
	private int inactiveIconColor;
	private View trackInfoView;
	/**
	 * STREAM until onStart reads the preference.
	 */
	private PlayerType playerType;
	private Toast toast;
	/**
	 * serviceBindRequested keeps onStart from binding twice and tells onStop to unbind, even when
	 * the connection has not arrived yet.
	 */
	private boolean serviceConnected;
	private boolean serviceBindRequested;
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareEnabled;
	private boolean shareVisible;
	private boolean timeLabelVisible;
	/**
	 * Created in the constructor, so it is tied to the main thread and lets callbacks post dialog
	 * and field work there.
	 */
	private final Handler uiHandler;
	private BlinkScheduler timeLabelBlinker;

	public Audio192267()
	{
		toast = null;
		defaultIconColor = -536870913;
		inactiveIconColor = -536870913;
		serviceConnected = false;
		serviceBindRequested = false;
		ringtoneEnabled = true;
		notificationSoundEnabled = true;
		alarmSoundEnabled = true;
		shareEnabled = false;
		shareVisible = false;
		timeLabelVisible = false;
		uiHandler = new Handler();
		cacheController = null;
		// Each tick flips the current time label, so a paused track's time blinks.
		// timeLabelVisible starts false, so ticks give INVISIBLE, VISIBLE, INVISIBLE and so on.
		timeLabelBlinker = new BlinkScheduler(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					if (timeLabelVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					timeLabelVisible = !timeLabelVisible;
				}
			}
		});
		// STREAM until onStart reads the stored player type.
		playerType = PlayerType.STREAM;
		lastRotation = -1;
		autoPlayTrack = -1;
	}

	/**
	 * Row tap from the adapter. Negative positions, such as RecyclerView.NO_POSITION, are ignored
	 * before anything is played or logged.
	 */
	@Override
	public final void onTrackSelected(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio192267");
	}

	/**
	 * The group id encodes the action and the item id the track position, which
	 * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
	 * invalid position gets no items at all.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone option appears only on devices with a phone radio, matching the check
			// setRingtone repeats before starting the service.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio192267_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is not consulted; canWriteSettings is asked
	 * again, and a grant continues the pending request to the storage check while a refusal drops
	 * it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneRequest != -1 && pendingRingtonePosition != -1)
					ensureStoragePermission(pendingRingtoneRequest, pendingRingtonePosition);
			}
			else
				pendingRingtoneRequest = pendingRingtonePosition = -1;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the player bar buttons. Play, pause, stop, previous and next reach the service as
	 * intents through startService, even though it is bound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the service this playlist, taking over from any other list, and
					// starts at the playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio192267");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// When the service holds this playlist, previous and next go through it; otherwise
				// only the local current index moves and the list redraws, without starting
				// playback.
				if (serviceHasThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (serviceHasThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(Playlist.TrackAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track position and the group id the action, as set when the context menu
	 * was built. A position of -1 is passed straight to the superclass. Groups 11 to 19 act on
	 * cache entries and on playback of the selected track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int position = item.getItemId();

		if (position != -1)
		{
			Intent intent;

			switch (item.getGroupId())
			{
				case 6:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							gettingTrackInfo = trackItem;
							// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch
							// for gettingTrackInfo when it is shown.
							showDialog(3);
						}
					}
					break;
				case 1:
					if (ringtoneEnabled)
					{
						// Setting a sound needs write-settings access first, granted through the
						// system screen, and then storage permission. Both steps carry the group
						// and position in the pending fields.
						if (canWriteSettings())
							ensureStoragePermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					break;
				case 2:
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					break;
				case 3:
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					break;
				case 4:
					if (shareEnabled)
					{
						intent = null;

						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null)
							{
								String text = buildNowPlayingText(trackItem);
								// Falls back to naming the current source when the built text is
								// empty.
								if (text.length() == 0)
									text = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem mediaItem = playlist.getItem(position);
						if (mediaItem != null)
						{
							// Group 11 downloads a remote, non-live track and starts it when done.
							// The play request is wrapped in a PendingIntent carrying the track
							// index, playlist id, manager prefix, optional title and a nested
							// PendingIntent for the manager's load of Audio192267_playlist.json.
							if (mediaItem.isRemote() && !mediaItem.type.isLiveStream())
							{
								int requestCode = RequestCodes.next();
								Playlist list = playlist;
								String title = mediaItem.title;
								Intent remoteIntent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, this, AudioService.class);
								remoteIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", position);
								remoteIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
								if (list != null)
									remoteIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_ID", list.id);
								remoteIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_MANAGER_PREFIX", Audio192267_PlaylistManager.getActionPrefix());

								if (title != null && title.isEmpty() == false)
									remoteIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.TITLE", title);

								Intent loadIntent = Audio192267_PlaylistManager.createLoadIntent(this, "Audio192267_playlist.json");
								remoteIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, remoteIntent, 0);
								if (pendingIntent != null)
								{
									// With the cache service bound, the download starts directly
									// with the autoplay PendingIntent; otherwise a DOWNLOAD intent
									// starts the service with the same uri and autoplay data.
									if (audioCacheService != null)
										audioCacheService.startDownload(mediaItem.uri, false, true, pendingIntent);
									else
									{
										intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", mediaItem.uri);
										intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", true);
										intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Audio", "Play", "Audio192267");
								}
								else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem mediaItem = playlist.getItem(position);
							if (mediaItem != null)
								audioCacheService.cancelDownload(mediaItem.uri);
						}
					}
					break;
				// Group 12 downloads a remote, non-live track without autoplay, directly or
				// through a DOWNLOAD intent when the cache service is not bound.
				case 12:
					if (playlist != null)
					{
						AudioItem mediaItem = playlist.getItem(position);
						if (mediaItem != null)
						{
							if (mediaItem.isRemote() && mediaItem.type.isLiveStream() == false)
							{
								if (audioCacheService != null)
									audioCacheService.download(mediaItem.uri, false);
								else
								{
									intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", mediaItem.uri);
									intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Group 19 deletes the cached copy, directly or through a DELETE intent when the
				// cache service is not bound.
				case 19:
					if (playlist != null)
					{
						AudioItem mediaItem = playlist.getItem(position);
						if (mediaItem != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteCache(mediaItem.uri);
							else
							{
								intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", mediaItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Group 18 restarts from the beginning: if the track is the service's current one
				// it seeks to 0, and stored progress for the item key becomes 0 when the cache
				// service is bound. The list redraws only if something changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean servicePlaylistChanged = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.errorCount = 0;
							audioService.setShouldResume(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemKey(position), 0);
							servicePlaylistChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemKey(position), 0);
							servicePlaylistChanged = true;
						}

						if (servicePlaylistChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Groups 17 and 16 stop or pause only when the selected track is the service's
				// current one in this playlist.
				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.errorCount = 0;
							audioService.setShouldResume(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 16:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.errorCount = 0;
							audioService.setShouldResume(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Groups 15 and 14 both play the selected track.
				case 15:
				case 14:
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio192267");
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Local broadcasts are registered through this manager in onStart and removed in onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio192267_activity_title);

		// The control bar is inflated from a ViewStub. NO_ID keeps whatever id the inflated layout
		// gives its root, and a failed inflation hides the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// The null checks keep buttons already cached; updatePlayPauseButtons uses the same cached
		// fields.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// recyclerView must exist in audio_main; later methods use it without checking.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only the first creation picks the default source.
		if (sourceId == -1)
			sourceId = SourceNames.getDefaultSourceId(this);

		boolean restartTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was open, or a fetch that was running, marks the track info for
			// restart, which makes the playlist load below use a zero age limit.
			restartTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				restartTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		// Auto-play is read only on a fresh start, so a rotation does not replay the track.
		if (activityIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the playlist manager is idle, an expandable playlist is loaded from its saved file
		// through the manager while a plain one is built at once from the resource arrays. When
		// the manager is busy, its broadcast will deliver the list, and the refresh action shows
		// if it is expanding.
		if (Audio192267_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio192267_track_types, R.array.Audio192267_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86,400 × 1,000 = 86,400,000 ms, one day, passed as MAX_AGE_MILLISECS; a track
				// info restart passes 0 instead.
				long maxAge = 86400L * 1000L;
				if (showingTrackInfo || restartTrackInfo)
					maxAge = 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio192267/playlist_0";
				builder = builder.loadTracks(this, R.array.Audio192267_track_files, R.array.Audio192267_track_titles, R.array.Audio192267_track_descriptions, R.array.Audio192267_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation playlistExpandable and needRefreshAction came from the bundle, so
			// they are recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio192267_track_types, R.array.Audio192267_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio192267_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout, AdConfig.AdPlacement.CONTENT);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyThemeColors to take the icon color from the toolbar theme.
		int textColor = -1;
		applyThemeColors(textColor);
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is an indeterminate progress dialog during the
	 * fetch. As managed dialogs, onPrepareDialog runs each time they are shown, which is where
	 * dialog 2 is filled and dialog 3 starts its task.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;

		switch (dialogId)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes dialog 3, so the next showDialog(3) builds
				// a fresh dialog; with no task the cancel does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}

	/**
	 * Share is pinned as an action only when shareVisible, otherwise removed. The refresh item is
	 * kept only when needRefreshAction, and a show request made before the menu existed is applied
	 * through refreshActionPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is cached here so showRefreshAction and hideRefreshAction can expand or
		// collapse it later.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshActionPending)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Cancels any info fetch and stops the blinker; unbinding and unregistering already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
		timeLabelBlinker.stop();

		super.onDestroy();
	}

	/**
	 * Repeat items apply only with a playlist and otherwise go to the superclass. Shuffle items
	 * apply and also pass to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled;

		switch (itemId)
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = super.onOptionsItemSelected(item);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = super.onOptionsItemSelected(item);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = super.onOptionsItemSelected(item);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = super.onOptionsItemSelected(item);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = super.onOptionsItemSelected(item);
				break;
			case R.id.share:
			{
				String shareText = "";

				// Share prefers the service's now playing text unless it is the no_track text,
				// plus the item's uri when it has a link. Example: now playing T with a linked uri
				// U gives listening_to(T), a space, then U. With no service track the playlist's
				// current item is used.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0)
					{
						if (trackTitle.equals(getString(R.string.no_track)) == false)
							shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem mediaItem = audioService.getCurrentItem();
					if (mediaItem != null && mediaItem.hasLink())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += mediaItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// With nothing to share, the source name is used instead.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Saves the scroll position, then asks the manager to expand again; the refresh
			// progress shows until PLAYLIST_EXPANDED or ERROR arrives.
			case R.id.refresh:
				handled = true;
				saveListState();
				loadExpandedPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio192267");
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the first visible row, playback state and current index to the activity's own
	 * preferences.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2 each optional field, artist, album, year, server stats and description, shows
	 * its heading, divider line and text only when non-empty, and otherwise hides all three. For
	 * dialog 3 it starts the fetch that matches the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2)
		{
			// Nothing is filled when the dialog was dismissed or its view never inflated.
			if (showingTrackInfo == false || trackInfoView == null)
				return;

			TextView titleView = trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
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

			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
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

			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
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

			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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

			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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

					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after layout, when the description's
						// height is known; a scrollTo before layout would be clamped to the top.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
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
		else if (dialogId == 3)
		{
			final AudioItem mediaItem = gettingTrackInfo;
			if (mediaItem != null)
			{
				if (mediaItem.type.isLiveStream())
				{
					// Metadata is fetched only when the uri differs from lastBadUrl. Otherwise
					// the dialog shows the item's own title and description with no server
					// details.
					if (isNotLastBadUrl(mediaItem.uri))
					{
						gettingTrackInfo = mediaItem;
						// The status page task reports through Audio192267StatusPageListener,
						// which is given this activity and the item.
						RemoteTrackInfoTask statusPageTask = new RemoteTrackInfoTask(new Audio192267StatusPageListener(this, mediaItem));
						trackInfoTask = statusPageTask;
						statusPageTask.execute(new String[] { mediaItem.uri });
					}
					else
						showTrackInfo(mediaItem, StreamStats.empty());
				}
				else
				{
					gettingTrackInfo = mediaItem;
					OnTrackInfoTaskCompleteListener trackInfoListener = new Audio192267TrackInfoListener(this, mediaItem);

					// Asset items are read through an AssetFileDescriptor; everything else is
					// fetched from its uri with StreamTrackInfoTask.
					if (mediaItem.isAsset())
					{
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try
						{
							String uri = mediaItem.uri;
							// Asset uris are relative to playlist.folder; a lookup restored with
							// the screen may come before its playlist. An empty folder means the
							// uri is used as is.
							String folderName = playlist != null ? playlist.folder : null;

							if (folderName != null && "".equals(folderName) == false)
								uri = folderName + "/" + uri;

							// openFd throws IOException when the asset cannot be opened. The catch
							// clears the fetch state and posts Audio192267ShowInfoRunnable for the
							// item.
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (uiHandler != null)
								uiHandler.post(new Audio192267ShowInfoRunnable(this, mediaItem));
						}
					}
					else
					{
						StreamTrackInfoTask remoteInfoTask = new StreamTrackInfoTask(trackInfoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { mediaItem.uri });
					}
				}
			}
			else
			{
				// There is no item to fetch for, which the user is told. Removal is posted so it
				// happens after the current show finishes, not during its preparation.
				if (uiHandler != null)
					uiHandler.post(new Audio192267TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu item that matches the current shuffle and repeat modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null)
		{
			SubMenu submenu = parentItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null)
		{
			SubMenu submenu = parentItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
					default:
						id = R.id.repeat_mode_off;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 come from ensureStoragePermission and pick the RingtoneManager
	 * type: 1 is TYPE_RINGTONE (1), 2 is TYPE_NOTIFICATION (2), 3 is TYPE_ALARM (4).
	 * pendingRingtonePosition holds the track position. Both pending fields are
	 * cleared after any result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		switch (requestCode)
		{
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
		}
		pendingRingtoneRequest = -1;
		pendingRingtonePosition = -1;
	}

	/**
	 * Returning from stopped, an expandable playlist is refreshed by the manager's status:
	 * EXPANDED expands again, SAVED loads the file with the one-day limit, and any other status
	 * leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio192267_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				loadExpandedPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400L * 1000L);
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

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state so onCreate can rebuild dialog 2 or restart the fetch.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is up; otherwise
		// nothing is stored and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Receivers are registered only while their fields are null, and onStop nulls them, so each
	 * start registers once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welvovio.qari.murottal.alquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// A bind is requested at most once per start; playTrack can also bind and sets the same
		// flag.
		if (serviceConnected == false && serviceBindRequested == false)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The flag is set when the bind is requested, before any connection. startService before
		// bindService keeps the cache service running after this activity unbinds.
		if (cacheServiceConnected == false)
		{
			cacheServiceConnected = true;
			Intent intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		// Brings the controls up to date with whatever service reference is held.
		updatePlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable list is saved before the activity goes out of view, unless the manager is
		// saving or expanding it already.
		if (playlistExpandable && Audio192267_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylist();
		// Cancelling with interruption lets the sync stop between tracks; onPostExecute then skips
		// the redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, connected or not, and then allows a new bind on
		// the next start.
		if (serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}
		if (cacheServiceConnected)
		{
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached title view and seek bar are dropped; setTrackTitle and updatePlayerUi look
		// them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control bar's background as it is; the icons are recolored with
	 * the given text color either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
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

	/**
	 * iconColor -1 means take the toolbar theme's text color; when the theme attribute is missing,
	 * defaultIconColor keeps its previous value. Play, pause, previous, next, title and times get
	 * the default color, while shuffle and repeat start dimmed until their update methods color
	 * them by mode.
	 */
	private void applyThemeColors(int iconColor)
	{
		if (iconColor == -1)
		{
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				defaultIconColor = iconColor;
			}
		}
		else
			defaultIconColor = iconColor;

		// inactiveIconColor gets ThemeUtils.getInactiveColor of the default color. Only the shuffle
		// and repeat indicators use it.
		int inactiveColor = defaultIconColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), defaultIconColor);
		inactiveIconColor = inactiveColor;

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(defaultIconColor);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(defaultIconColor);

		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(defaultIconColor);
	}

	/**
	 * Builds "title (album, artist, year)" with missing parts skipped, then the uri when the item
	 * has a link. Example: title T, artist A, year Y and no album give "T (A, Y)". With no title
	 * the uri alone is used.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			String contents = item.title;

			if (contents != null && contents.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					contents += " (";

					if (hasAlbum)
					{
						contents += album;
						if (hasArtist)
							contents += ", " + artist;
						if (hasYear)
							contents += ", " + year;
					}
					else if (hasArtist)
					{
						contents += artist;
						if (hasYear)
							contents += ", " + year;
					}
					else if (hasYear)
						contents += year;

					contents += ")";
				}

				// Remote items also get their URL appended.
				if (item.hasLink())
				{
					if (contents.length() > 0)
						contents += " ";
					contents += item.uri;
				}
				nowPlayingText = contents;
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					nowPlayingText = item.uri;
			}
		}
		// Every path, including a null item, is wrapped in listening_to.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Before Android M (API 23) writing settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this) == false)
				result = false;
		}
		return result;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the pending request first, so the asynchronous permission result can find the track.
	 * If storage access is already granted it sets the sound at once and clears the pending
	 * fields.
	 */
	private void ensureStoragePermission(final int requestType, final int position)
	{
		pendingRingtoneRequest = requestType;
		pendingRingtonePosition = position;
		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionStatus != PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests a rationale, a dialog explains first; OK then requests with
			// the pending group as the request code, which onRequestPermissionsResult maps back to
			// a ringtone type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// User chose OK so ask for permission
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio192267.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneRequest);
							break;
							// User chose Cancel so there is nothing to do but reset our
							// permission request variables.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneRequest = -1;
								pendingRingtonePosition = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingRingtoneRequest = -1;
						pendingRingtonePosition = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
		}
		else
		{
			// Group numbers map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
			// Other values set nothing but still clear the pending fields.
			switch (requestType)
			{
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneRequest = -1;
			pendingRingtonePosition = -1;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false, as
	 * on a device without a phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		return false;
	}

	/**
	 * Gives the manager a playlist built without tracks, carrying the name and current modes, then
	 * asks it to expand from the four resource arrays and save the result to the json file.
	 * Completion arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the
	 * refresh action shown here.
	 */
	private void loadExpandedPlaylist()
	{
		Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio192267_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio192267/playlist_0";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio192267_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio192267_track_files);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio192267_track_titles);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio192267_track_descriptions);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio192267_track_types);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio192267_playlist.json");
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved json file, with maxAge as the age limit in milliseconds.
	 * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from
	 * resources instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.action.LOAD", null, this, Audio192267_PlaylistManager.class);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio192267_playlist.json");
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll row and runs any deferred auto-play.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio192267));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();

		// Auto-play starts only when the service is stopped, or paused on a different playlist, so
		// it never interrupts playback. Example: a service playing another screen's list is left
		// alone, yet autoPlayTrack is still reset to -1.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && playlistsMatch == false)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && playlistsMatch == false)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The saved preference wins; readSavedRepeatMode returns null only when getPrefs does, and
	 * then the playlist, the service or OFF decides.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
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
	 * A fixed file name not tied to this class, unlike getPreferences, which holds this activity's
	 * scroll and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.welvovio.qari.murottal.alquran.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored.
	 */
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null)
		{
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		else
			repeatMode = null;
		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		else
			shuffleMode = null;
		return shuffleMode;
	}

	/**
	 * Reads the row saved by saveListState, 0 when none was saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's state name and
	 * current index, so restoreListScroll can return to the same row.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands the playlist over through setCurrentPlaylist before starting SAVE, the same handoff
	 * loadExpandedPlaylist uses.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.action.SAVE", null, this, Audio192267_PlaylistManager.class);
		intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME", "Audio192267_playlist.json");
		Audio192267_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Callers pass the playlist field itself, so matches compares the service's list with the
	 * new one. The current track is only carried over when both lists are the same playlist; a
	 * foreign service list leaves the service untouched. When the service has no list yet, it
	 * simply gets the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// prepareComparison is called before each matches check.
				Playlist.prepareComparison();
				if (servicePlaylist.matches(playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
						return;

					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only if its item is the service's
					// current item; otherwise the current item is looked up in the new list, first
					// with indexOf, then by uri. Example: the current track at 4 in the old list
					// but at 6 after expansion gives 6.
					if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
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
				// The new list takes the service's playback state, whether or not the lists
				// matched.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * True whenever the service holds this activity's playlist; whether
	 * anything is actually playing is not checked. A true result also guarantees audioService is
	 * non-null.
	 */
	private boolean serviceHasThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Moves the playlist's index, reads the track through the adapter to check the position, then
	 * makes the service adopt this playlist and sends a play intent for the position. With no
	 * track or no service nothing is sent.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
			track = adapter.getItem(position);

		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setShouldResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", position);
			startService(intent);

			// Forget the title view so the next UI update shows the now playing text.
			trackTitleView = null;

			// When the service reference is held but the connection flag is down, it binds again
			// with the play intent; otherwise the controls are refreshed at once.
			if (serviceConnected == false)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	/**
	 * Names the sound type for messages; any type other than the three RingtoneManager values
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		int resId;

		switch (type)
		{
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
	 * Applies the mode to service and playlist, redraws the indicator and stores it, so
	 * getRepeatMode returns it next time. The options menu passes null, which shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Shuffling the local list reorders it at once. The service list is shuffled only when
	 * hasSameOrder reports its order differs from ours, and always when there is no local
	 * playlist.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean differentPlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) == false : true;
				if (differentPlaylist)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SEQUENTIAL uses inactiveIconColor; SHUFFLE keeps the current drawable and uses
		// defaultIconColor.
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				}
				case SHUFFLE:
				{
					color = defaultIconColor;
					break;
				}
				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain
	 * icon, both in the default color; unknown modes show the dimmed plain icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultIconColor;
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = defaultIconColor;
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The view is cached on first use; onStop does not clear it.
	 */
	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTimeText);
	}

	private void setTotalTimeText(String totalTimeText)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTimeText);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a phone radio when the type is ringtone; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem mediaItem = null;
				if (playlist.isValidIndex(trackIndex))
					mediaItem = playlist.getItem(trackIndex);
				if (mediaItem != null)
				{
					if (mediaItem.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_ITEM", mediaItem);
						intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.welvovio.qari.murottal.alquran.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or missing storage gives false.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean isMounted = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
			isMounted = true;

		return isMounted;
	}

	/**
	 * Pause shows only while a track from this playlist plays; a track from another playlist shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isCurrent = false;

		if (isPlaying)
			isCurrent = serviceHasThisPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (isCurrent)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isCurrent)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the control bar from the service. With this playlist in the service it sets the
	 * seek bar and times and starts the progress loop while playing; otherwise it resets
	 * everything to the no_track state.
	 */
	private void updatePlayerUi()
	{
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			boolean activeTrack = false;

			if (audioService != null && serviceHasThisPlaylist())
				activeTrack = true;
			if (activeTrack)
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no real title is shown, so a pending error
					// or state message is not overwritten.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeText;
					int position = audioService.getCurrentPosition();
					// -1 means the position is unknown, shown as 0 and 0:00; the duration is
					// handled the same way.
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:" + "00";
					}
					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					if (duration != -1)
						timeText = TimeFormatter.format(duration);
					else
						timeText = "0:" + "00";
					setTotalTimeText(timeText);

					if (audioService.isPlaying())
					{
						// progressUpdater reposts itself every 1000 ms while the service keeps
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);

				// User drags seek the service only when it holds this playlist; the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (serviceHasThisPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without this playlist in the service, everything shows the idle state and the
				// blinking label is stopped.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:" + "00");
				setTotalTimeText("0:" + "00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTimeLabel();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; before that the request waits
	 * in refreshActionPending.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshActionPending = false;
		}
		else
			refreshActionPending = true;
	}

	/**
	 * Also drops any waiting request, so a menu built later does not expand the item.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshActionPending = false;
	}

	/**
	 * A null uri gives false; a null lastBadUrl makes any non-null uri count as different.
	 */
	private boolean isNotLastBadUrl(String uri)
	{
		boolean different;

		if (uri != null && uri.equals(lastBadUrl) == false)
			different = true;
		else
			different = false;
		return different;
	}

	/**
	 * OK opens the system write-settings page for this package with request code 50, handled by
	 * onActivityResult. Cancel, any other button or dismissing the dialog clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingRingtoneRequest = type;
		pendingRingtonePosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					// User chose OK so send them to settings
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.welvovio.qari.murottal.alquran"));
						startActivityForResult(intent, 50);
						break;
					}
					// User chose Cancel so there is nothing to do but reset our
					// permission request variables.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRingtoneRequest = -1;
						pendingRingtonePosition = -1;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingRingtoneRequest = -1;
				pendingRingtonePosition = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * One Toast is reused, so rapid mode changes replace its text.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Does nothing until setCurrentTimeText has looked up currentTimeView.
	 */
	private void showCurrentTimeLabel()
	{
		if (timeLabelBlinker != null)
		{
			TextView timeView = currentTimeView;
			if (timeView != null)
			{
				timeLabelBlinker.stop();
				timeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Can be called from the status page task's callback, so all dialog and field work is posted
	 * to uiHandler. That handler was created in the constructor, on the UI thread.
	 */
	void showTrackInfo(final AudioItem mediaItem, final StreamStats status)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String metaInfo;

					// StreamStats.empty() is compared by identity. Any other status gets five lines:
					// online or offline (status 0 means offline), current and unique
					// listeners, peak, maximum and bitrate.
					if (status == null || status == StreamStats.empty())
					{
						trackInfoTitle = mediaItem.title;
						metaInfo = "";
					}
					else
					{
						// With a song title S, item T gets title T, a blank line, then S.
						String newLine = System.getProperty("line.separator");

						if (status.getSongTitle().length() > 0)
							trackInfoTitle = mediaItem.title + newLine + newLine + status.getSongTitle();
						else
							trackInfoTitle = mediaItem.title;

						// A status of 0 reads as offline; any other value reads as online.
						String serverStatus = getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						metaInfo = serverStatus + newLine +
							getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, status.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, status.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, status.bitrate);
					}
					trackInfoShoutcast = metaInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = mediaItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(mediaItem.uri);
				}
			});
		}
	}

	/**
	 * Ends the fetch: no task runs and no item waits for its info, so a recreation does not start it
	 * again.
	 */
	void resetTrackInfoState()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Nothing to do: onPrepareDialog reads the fields when dialog 2 is shown.
	 */
	void updateTrackInfoStrings()
	{
	}

	/**
	 * New track info shows its description from the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Runs on the seek bar's queue once a second. It stops rescheduling when the service is no
	 * longer playing or the seek bar was dropped in onStop. A -1 position shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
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
	}

	/**
	 * Handles the manager's results. On LOADED or EXPANDED it adopts the manager's playlist with
	 * the saved modes, syncs the service, rebinds the adapter and indicators. NOT_LOADED falls
	 * back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it asks whether the service held
				// nothing or the old list.
				boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio192267_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved back through the manager right away.
					savePlaylist();

					if (updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlayerUi();

					if (audioService != null && serviceHasThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (timeLabelBlinker != null)
								timeLabelBlinker.start();
						}
					}
				}
			}
			else if ("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or outdated saved file is replaced by expanding from the resource
				// arrays.
				loadExpandedPlaylist();
			}
			else if ("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio192267_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

				}
				// Hidden even when no playlist came back, so the refresh action does not stay
				// expanded.
				hideRefreshAction();
			}
			else if ("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.welvovio.qari.murottal.alquran.Audio192267.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS holds a PlaylistStatus name; only ERROR_EXPANDING is acted on, by hiding
				// the refresh action.
				String statusCode = intent.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS");

				if (statusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
						break;
						default:
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors the audio service's broadcasts in the controls and list, but only while the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts for another screen's playlist would otherwise overwrite this screen's
			// controls.
			if (serviceHasThisPlaylist() == false)
				return;

			if ("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.STATE");
				intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);

				String timeText;
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// On stop, a real title is blanked while the no_track text stays.
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showCurrentTimeLabel();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
						break;
					// Preparing shows the new now playing text, the pause button and a zeroed
					// position.
					case Preparing:
						if (audioService != null)
						{
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updatePlayPauseButtons(true);
						showCurrentTimeLabel();

						if (seekBar != null)
							seekBar.setProgress(0);
						timeText = "0:" + "00";
						setCurrentTimeText(timeText);
						break;
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						showCurrentTimeLabel();
						break;
					}
					// Paused shows play and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeLabelBlinker != null)
							timeLabelBlinker.start();
						break;
					default:
						break;
				}
				// Every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeString = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeString);
				}
			}
			else if ("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. When the service is stopped and a real title is
				// showing, incoming text is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && ! statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.welvovio.qari.murottal.alquran.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a missing message leaves it unchanged.
				String message = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
}
