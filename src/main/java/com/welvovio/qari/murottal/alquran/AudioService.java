/*
 * Control enters through onStartCommand actions and the MediaPlayer callbacks. Every playback
 * change goes through setState, which mirrors the state into the playlist, broadcasts it and moves
 * the service in or out of the foreground. A PLAY that names a playlist the service doesn't hold
 * waits for onPlaylistLoaded, which resumes it on the main thread. Each track gets its own
 * MediaPlayer: playCurrent releases the old one and prepares a new one asynchronously, and
 * onPrepared starts it if the state is still Preparing. Failed tracks are skipped until as many
 * have failed in a row as the playlist has tracks.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with MediaPlayer: the app's asset tracks, remote files and live streams. Screens
 * bind it for its state and start it with the actions below; it tells them what happens through
 * local broadcasts and, while it plays, shows a notification that leads back to the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_PREFIX = "com.welvovio.qari.murottal.alquran.audio.action.";
	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String EXTRA_PREFIX = "com.welvovio.qari.murottal.alquran.extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
	static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
	static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	private static final String BROADCAST_PREFIX = "com.welvovio.qari.murottal.alquran.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the managers' calls from their worker threads. */
	private static volatile WeakReference<AudioService> running;
	/** The playlist a manager loaded last, for a PLAY that names it. */
	private static volatile Playlist loadedPlaylist;

	/** Tracks that failed in a row; the screens zero it when they hand over a playlist. */
	public int errorCount;

	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer; calls on the player other than
	 * release wait for it.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	/**
	 * Changed only through setState, which also broadcasts it.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Used by getRepeatMode while there is no playlist; setRepeatMode writes both.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * Set when a transient focus loss paused playback; a focus gain resumes only then.
	 */
	private boolean shouldResume;
	/** The kind of screen that last handed over the playlist (2: a podcast). */
	int playerType;
	/** Where in ms the track a PLAY asked for starts once prepared; 0 for its start. */
	private int pendingSeekTo;
	/** The title a request gave for its track; gone with the next request or track. */
	private String title;
	/** True while the current track plays from its file in the screens' cache. */
	private boolean fromCache;
	/**
	 * Id of the playlist a PLAY waits for, or null when nothing waits; playLoadedPlaylist acts
	 * only on a match.
	 */
	private String pendingPlaylistId;
	/**
	 * Index the waiting PLAY asked for, with -1 meaning the current track.
	 */
	private int pendingTrackIndex;
	/**
	 * Hears the manager's failure broadcasts during a wait; registered only when the request gave
	 * a manager prefix.
	 */
	private BroadcastReceiver managerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A manager loaded this playlist: a PLAY waiting for it now plays.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// Stored even without a running service, so a later PLAY naming this playlist finds it at
		// once.
		loadedPlaylist = playlist;
		final AudioService service = running != null ? running.get() : null;
		if (service != null) {
			// Posted to the main thread, so play never runs on the manager's worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					service.playLoadedPlaylist(playlist);
				}
			});
		}
	}

	/**
	 * A manager is replacing this playlist by its expansion, so a loaded copy of it is out of date.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		Playlist loaded = loadedPlaylist;
		if (loaded != null && loaded.isSamePlaylist(playlist)) {
			loadedPlaylist = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Cleared in onDestroy, so onPlaylistLoaded only reaches a live service.
		running = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			// Any action may update the player type; without the extra the previous value stays.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (!ACTION_PAUSE.equals(action)) {
				// PAUSE keeps the title. Every other action replaces it, with null when the extra
				// is missing.
				title = intent.getStringExtra(EXTRA_TITLE);
			}
			if (ACTION_PLAY.equals(action)) {
				onPlayIntent(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(false);
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action)) {
				// NEXT and PREVIOUS play only when the playlist actually moved, that is, when next
				// or previous returned true.
				if (playlist != null && playlist.next(Playlist.TrackAdvanceReason.MANUAL)) {
					playCurrent();
				}
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null && playlist.previous()) {
					playCurrent();
				}
			}
		}
		// Not sticky: after killing the service, the system doesn't recreate it unless start
		// requests are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopWaiting();
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		stopForeground(true);
		running = null;
		super.onDestroy();
	}

	private void onPlayIntent(Intent intent) {
		// -1 when absent, which play takes as the current track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		pendingSeekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A missing id, or the id of the playlist already held, skips loading. A different id
		// takes the last loaded playlist if it matches, and otherwise waits.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = loadedPlaylist;
			if (loaded == null || !playlistId.equals(loaded.id)) {
				waitForPlaylist(playlistId, index, intent);
				return;
			}
			setPlaylist(loaded);
			// A new playlist starts a fresh count of failures.
			errorCount = 0;
		}
		play(index);
		// When a new track was started instead, pendingSeekTo is left for onPrepared to apply.
		if (hasTrack()) {
			// a paused track resumed: it is prepared already
			if (pendingSeekTo > 0) {
				player.seekTo(pendingSeekTo);
			}
			pendingSeekTo = 0;
		}
	}

	/**
	 * Has the playlist's manager load the playlist a PLAY names; onPlaylistLoaded then plays it.
	 * The manager's failure broadcasts end the wait.
	 */
	private void waitForPlaylist(String playlistId, int index, Intent intent) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// A newer PLAY replaces any earlier wait and its receiver.
		stopWaiting();
		if (loadIntent == null) {
			// Without a load intent there is no way to get the playlist, so the PLAY fails at
			// once.
			broadcastError(getString(R.string.audio_error_playlist_not_loaded));
			return;
		}
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		if (managerPrefix != null) {
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Either failure action of the manager ends the wait and leaves playback
					// Stopped.
					stopWaiting();
					setState(PlaybackState.Stopped);
					broadcastError(getString(R.string.audio_error_playlist_not_loaded));
				}
			};
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		try {
			loadIntent.send();
			// Preparing while the manager loads; no player exists yet, so hasTrack stays false.
			setState(PlaybackState.Preparing);
		} catch (PendingIntent.CanceledException e) {
			stopWaiting();
			broadcastError(getString(R.string.audio_error_playlist_not_loaded));
		}
	}

	private void stopWaiting() {
		pendingPlaylistId = null;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void playLoadedPlaylist(Playlist loaded) {
		// Loads of other playlists, and loads arriving after the wait ended (pending id null), are
		// ignored.
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			int index = pendingTrackIndex;
			stopWaiting();
			setPlaylist(loaded);
			errorCount = 0;
			play(index);
		}
	}

	/**
	 * Plays the track at index, or the current one for -1. The paused current track resumes.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (index == -1) {
			// With the current index at 3 of 5 tracks, track 3 plays; an invalid current index
			// such as -1 falls back to 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// Same index and same item: the paused player resumes where it was instead of reloading
		// from the start.
		if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			resume();
			return;
		}
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		// The old player is released before the new one is made, so at most one MediaPlayer
		// exists.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// MediaPlayer holds a partial wake lock while it plays, so playback goes on with the
		// screen off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Sent before preparing, so screens learn of the new index even if the track then fails.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// With folder quran and uri 001.mp3 this opens quran/001.mp3; an empty or null
				// folder opens the uri as it is.
				AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// Closed right after setDataSource, which doesn't need the descriptor kept open.
				afd.close();
			} else {
				String file = cachedFile(item);
				// fromCache is only updated here, for non-asset tracks; isStreaming is false for
				// assets anyway.
				fromCache = file != null;
				player.setDataSource(fromCache ? file : item.uri);
			}
			setState(PlaybackState.Preparing);
			// Asynchronous: onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			// Failing to open or set the source counts as a track failure, just like onError.
			skipFailedTrack();
		}
	}

	/**
	 * The item's downloaded file in the cache that the screens use, or null when it has none.
	 */
	private static String cachedFile(AudioItem item) {
		// Always the cache map registered under the screens' file name; no other registered map is
		// consulted.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
		// A record whose file has gone falls back to streaming the uri.
		return path.length() > 0 && new File(path).exists() ? path : null;
	}

	/**
	 * Reports the current track as failed and moves on to the next, until every track of the
	 * playlist has failed in a row.
	 */
	private void skipFailedTrack() {
		errorCount++;
		// The failed track's seek target and title must not carry over to the next track.
		pendingSeekTo = 0;
		title = null;
		// Built before playCurrent replaces currentItem, so the message names the failed track.
		String message = getString(R.string.audio_error_playing, getNowPlayingText());
		// With 3 tracks, failures 1 and 2 move on and the third failure in a row stops. A next()
		// that returns false also stops at once.
		if (errorCount < playlist.size() && playlist.next(Playlist.TrackAdvanceReason.MANUAL)) {
			broadcastError(message);
			playCurrent();
		} else {
			// after the Stopped state, so that the screens keep showing it
			stop();
			broadcastError(message);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Any track that prepares ends a run of failures.
		errorCount = 0;
		if (pendingSeekTo > 0) {
			player.seekTo(pendingSeekTo);
			pendingSeekTo = 0;
		}
		broadcastNowPlayingText();
		// A pause while preparing set the state to Paused, so the prepared track waits instead of
		// starting.
		if (state == PlaybackState.Preparing) {
			resume();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The next track has no title from a request.
		title = null;
		if (playlist != null && playlist.next(Playlist.TrackAdvanceReason.TRACK_ENDED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion as
		// well.
		skipFailedTrack();
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// A permanent loss pauses for good. Transient losses, ducking included, pause until the
		// focus comes back.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (shouldResume && state == PlaybackState.Paused) {
				resume();
			}
		} else if (state == PlaybackState.Playing) {
			pause(focusChange != AudioManager.AUDIOFOCUS_LOSS);
		}
	}

	private void resume() {
		// Not prepared yet, so the start is left to onPrepared, which resumes when it finds
		// Preparing.
		if (!prepared) {
			setState(PlaybackState.Preparing);
			return;
		}
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		shouldResume = false;
		player.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * @param resumeLater true when playback is to go on once the audio focus comes back.
	 */
	private void pause(boolean resumeLater) {
		// Stopped or already Paused does nothing. A track still preparing is only marked Paused,
		// and onPrepared then leaves it paused.
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
			if (prepared) {
				player.pause();
			}
			shouldResume = resumeLater;
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		stopWaiting();
		releasePlayer();
		currentItem = null;
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
		// The state is broadcast before stopSelf, and a service still bound by a screen isn't
		// destroyed by stopSelf.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there was no player, so hasTrack is false afterwards.
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the current playlist object as well as the service's own field.
			playlist.state = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		broadcast(intent);
		// Stopped removes the notification. Paused leaves the foreground but posts the
		// notification again, not ongoing, so it can be swiped away. All other states run in the
		// foreground.
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else if (newState == PlaybackState.Paused) {
			stopForeground(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	/**
	 * The notification of the track playing; it opens the playlist's screen.
	 */
	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating an existing channel again changes nothing, so it is done on every build.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW));
		}
		Intent screen;
		if (playlist != null && playlist.activityClassName != null) {
			screen = new Intent().setClassName(this, playlist.activityClassName);
		} else {
			screen = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		screen.putExtra("fromNotification", true);
		// NEW_TASK is needed to start an activity from outside one; SINGLE_TOP reuses the screen
		// if it is already on top.
		screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The content title is the request's title, else the app's label.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(title != null ? title : label)
				.setContentText(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(state != PlaybackState.Paused)
				.build();
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * @return the position in ms, or -1 without a prepared track.
	 */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return the length in ms, or -1 without a prepared track or for a live stream.
	 */
	public int getDuration() {
		return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return null;
		}
		// An untitled track shows its uri; an empty title counts as untitled.
		return currentItem.title != null && !"".equals(currentItem.title) ? currentItem.title : currentItem.uri;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean hasTrack() {
		return player != null && prepared;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while the track comes over the network rather than from the app or the cache.
	 */
	public boolean isStreaming() {
		// A remote track played from its cached file doesn't count.
		return currentItem != null && currentItem.isRemote() && !fromCache;
	}

	public void seekTo(int ms) {
		// Ignored until the track is prepared; only a seek that happens is broadcast, together
		// with the track's uri.
		if (hasTrack()) {
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			intent.putExtra(EXTRA_FILE, currentItem.uri);
			broadcast(intent);
		}
	}

	public void setShouldResume(boolean shouldResume) {
		this.shouldResume = shouldResume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With a playlist, the playlist's own mode wins over the stored one.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public int getPlayerType() {
		return playerType;
	}

	/**
	 * Shows the notification anew, e.g. once a screen has handed over its playlist; while stopped
	 * there is none to show.
	 */
	public void updateNotification(boolean show) {
		// show false never posts anything.
		if (show && state != PlaybackState.Stopped) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
		}
	}
}
