/*
 * Runs one audio screen fed by three sources: the playlist manager service, which onCreate asks to
 * load the saved playlist and which answers by local broadcast; the bound AudioService; and the
 * track info lookup. Both receivers and the binding live from onStart to onStop. Whichever of the
 * playlist and the service arrives second hands the playlist over in setPlaylist, and
 * refreshPlaybackUi redraws the controls after every event. A track info request runs through
 * managed dialogs: the context menu shows the progress dialog, onPrepareDialog starts a task, and
 * the helper classes fill the info fields and show the info dialog. The fields of a lookup in
 * progress and of an open dialog go into the saved state, so recreation brings them back.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen: the tracks of its four arrays, a podcast feed among them expanded into its
 * episodes, kept and brought back by Audio192679_PlaylistManager; the music controls driving
 * AudioService; and a track's info, looked up by the task that fits the track and shown by the
 * helpers Audio192679StatusPageListener, Audio192679TrackInfoListener, Audio192679ShowInfoRunnable
 * and Audio192679TrackInfoErrorRunnable.
 */
public class Audio192679 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateContextMenuListener {

	/**
	 * This is the file the manager loads in onCreate, saves to in onStop and writes after an
	 * expansion.
	 */
	private static final String PLAYLIST_FILE = "Audio192679_playlist.json";
	/** The playlist's id, which no other screen's playlist has. */
	private static final String PLAYLIST_NAME = "Audio192679/playlist_8";
	/**
	 * Prefix of the manager's extra keys, such as FILENAME and MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_PREFIX = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.";
	/** The ids of the managed dialogs: the track info, and the progress while it is looked up. */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Group of the context menu's track info item; onContextItemSelected tells it apart from other
	 * items by this id.
	 */
	private static final int TRACK_INFO_MENU_GROUP = Menu.FIRST + 5;
	/** The music controls' icons, white at about 87% on the primary colour; faded when off. */
	private static final int ICON_COLOR = 0xDFFFFFFF;

	/**
	 * One instance is shared by every Audio192679 screen; it holds no state of its own.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/** The status page of a live stream that could not be had, not asked for again. */
	volatile String lastBadUrl;
	/**
	 * The info dialog's texts, set by showTrackInfo or the helpers and kept in the saved state; a
	 * null or empty part is hidden, and an empty title shows a placeholder.
	 */
	String title;
	String artist;
	String album;
	String year;
	String shoutcast;
	String description;
	/**
	 * True from just before the info dialog is shown until OK or cancel closes it; only while it
	 * is true is the dialog's live scroll offset read on save.
	 */
	boolean showingTrackInfo;

	/** The item being looked up, until its lookup ends. */
	private AudioItem gettingTrackInfo;
	/**
	 * The lookup running now, cancelled when the progress dialog is cancelled or the screen is
	 * destroyed.
	 */
	private TrackInfoTask<?> trackInfoTask;
	/**
	 * The info dialog's scroll offset: it is saved, restored after recreation, and set to 0 for
	 * new info.
	 */
	private int trackInfoScrollY;
	/**
	 * Created with the info dialog and null before that, which makes refreshTrackInfoViews return
	 * early.
	 */
	private View trackInfoView;

	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Records whether bindService succeeded, so onStop unbinds only a connection that exists.
	 */
	private boolean audioServiceBound;
	private RecyclerView recyclerView;
	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created with the screen on the UI thread, so everything the lookup paths post runs there.
	 */
	private final Handler uiHandler = new Handler();

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder hands over a reference to the service. A playlist that arrived before the
			// service is given to it now.
			audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			if (playlist != null) {
				setPlaylist(playlist);
			}
			refreshPlaybackUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With no service, isPlayingThisPlaylist is false and the controls show the idle
			// state.
			audioService = null;
		}
	};

	/** Follows the service while it plays this playlist. */
	private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The service plays one playlist at a time, so broadcasts about another screen's
			// playlist are ignored.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			refreshPlaybackUi();
			refreshRows();
			// The error text is set after refreshPlaybackUi, which would otherwise overwrite it
			// with the now playing text.
			if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
				((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}
	};

	/** The saved playlist, or with none (or one a day old) the one expanded from the arrays. */
	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both land in the else branch, which takes the
			// manager's current playlist only if there is one.
			if ((Audio192679_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else if (Audio192679_PlaylistManager.getCurrentPlaylist() != null) {
				setPlaylist(Audio192679_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	/**
	 * Posted on the seek bar once a second while the service plays, to move the position and times
	 * along.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			refreshPlaybackUi();
		}
	};

	/**
	 * The steps of a track info lookup, as the helper classes call them.
	 */
	static void showTrackInfo(Audio192679 audio, AudioItem item, StreamStats stats) {
		// These static wrappers let the helper classes call through to the screen.
		audio.showTrackInfo(item, stats);
	}

	static void refreshTrackInfoViews(Audio192679 audio) {
		audio.refreshTrackInfoViews();
	}

	static void resetTrackInfoState(Audio192679 audio) {
		audio.resetTrackInfoState();
	}

	static void prepareTrackInfoDialog(Audio192679 audio) {
		audio.prepareTrackInfoDialog();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent screens, which getParentClass tries in order.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio192679_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// NO_ID keeps the id the inflated layout gives itself instead of replacing it.
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		// Every control starts in the full icon colour; refreshPlaybackUi later fades shuffle and
		// repeat when they are off.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			ImageButton button = findViewById(id);
			button.setOnClickListener(this);
			button.setColorFilter(ICON_COLOR, PorterDuff.Mode.SRC_IN);
		}
		seekBar = findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only the user's drags seek; the setProgress calls in refreshPlaybackUi also land
				// here, but with fromUser false.
				if (fromUser && isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Restores what onSaveInstanceState wrote, under the same keys.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			title = savedInstanceState.getString("TrackInfoTitle");
			artist = savedInstanceState.getString("TrackInfoArtist");
			album = savedInstanceState.getString("TrackInfoAlbum");
			year = savedInstanceState.getString("TrackInfoYear");
			shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			description = savedInstanceState.getString("TrackInfoDescription");
		}
		// A manager already loading or expanding replies to the receiver registered in onStart.
		// After recreation the saved playlist is taken whatever its age.
		if (!Audio192679_PlaylistManager.isLoading(this)) {
			Intent intent = Audio192679_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
			// 86400000 ms is 24 × 60 × 60 × 1000, one day. On first creation an older saved file
			// is not loaded, and the NOT_LOADED reply then leads to expandPlaylist.
			if (savedInstanceState == null) {
				intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
			}
			startService(intent);
		}
		// Volume keys on this screen change the music stream's volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not running; player type 0 matches what
		// playTrack sends.
		Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
		audioServiceBound = bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// With the default category added, the filters also accept broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(audioServiceReceiver, filter);

		String prefix = Audio192679_PlaylistManager.getActionPrefix() + "broadcast.";
		filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		// Until the service connects, this draws the idle controls.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// not over a save or an expansion the manager is still busy with
		if (playlist != null && !Audio192679_PlaylistManager.isSaving(this)) {
			// The playlist becomes the manager's current one before the SAVE request names the
			// file to write.
			Audio192679_PlaylistManager.setCurrentPlaylist(playlist);
			Intent intent = new Intent(Audio192679_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio192679_PlaylistManager.class);
			intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
			startService(intent);
		}
		// audioService is cleared too, so nothing calls the service between stop and the next
		// connection.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioService = null;
		}
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
		// Stops the once-a-second refresh while the screen is not visible.
		seekBar.removeCallbacks(progressUpdater);
	}

	@Override
	public void onDestroy() {
		// cancel(true) stops the running lookup with the screen, and clearing the field leaves
		// nothing referring to the task.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// a lookup still running is started again after recreation
		outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the info dialog is up; otherwise the stored
		// offset is saved.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		outState.putString("TrackInfoTitle", title);
		outState.putString("TrackInfoArtist", artist);
		outState.putString("TrackInfoAlbum", album);
		outState.putString("TrackInfoYear", year);
		outState.putString("TrackInfoShoutcast", shoutcast);
		outState.putString("TrackInfoDescription", description);
	}

	/**
	 * Has the manager build the playlist from the arrays, fetching the feeds among them, and save
	 * it; the reply is PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// An empty playlist carrying PLAYLIST_NAME becomes the manager's current one before the
		// EXPAND request.
		builder.name = PLAYLIST_NAME;
		Audio192679_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(Audio192679_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio192679_PlaylistManager.class);
		// The four arrays are passed by resource id, and the manager reads them itself.
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio192679_track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio192679_track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio192679_track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio192679_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		// The expanded playlist is written to PLAYLIST_FILE, the same file the load request in
		// onCreate names.
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Shows the playlist, in the shuffle and repeat modes in use, as this screen's (the one the
	 * service's notification opens). A service without a playlist or with this one takes it, at
	 * the track it plays.
	 */
	private void setPlaylist(Playlist newPlaylist) {
		// Shuffle and repeat come from the preferences, so a loaded or expanded playlist follows
		// the modes last chosen.
		newPlaylist.activityClassName = getClass().getName();
		newPlaylist.shuffleMode = getShuffleMode();
		newPlaylist.repeatMode = getRepeatMode();
		// A service playing another screen's playlist is left alone, and this screen then shows
		// its own playlist with idle controls.
		if (audioService != null && (audioService.getPlaylist() == null || newPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
			// When the index is not valid, for example because the service has no current item or
			// that item is not in the new list, the playlist keeps its own index.
			int index = newPlaylist.indexOf(audioService.getCurrentItem());
			if (newPlaylist.isValidIndex(index)) {
				newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.state = audioService.getState();
			audioService.setPlaylist(newPlaylist);
			// A newly handed playlist starts the service's error count from zero.
			audioService.errorCount = 0;
		}
		playlist = newPlaylist;
		// The first playlist creates the adapter; later ones replace the adapter's data.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio192679));
		} else {
			adapter.setPlaylist(playlist);
		}
		refreshPlaybackUi();
	}

	/** The rows mark the current track. */
	private void refreshRows() {
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Brings the controls in line with the service; while it plays, again every second.
	 */
	private void refreshPlaybackUi() {
		boolean ours = isPlayingThisPlaylist();
		// Preparing counts as playing, so the pause button shows while a track loads.
		boolean playing = ours && (audioService.isPlaying() || audioService.getState() == AudioService.PlaybackState.Preparing);
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		// When the service is not playing this playlist, both values are -1, which disables the
		// seek bar and pins it at 0; a duration of 0 disables it as well.
		int position = ours ? audioService.getCurrentPosition() : -1;
		int duration = ours ? audioService.getDuration() : -1;
		seekBar.setEnabled(duration > 0);
		seekBar.setMax(Math.max(duration, 0));
		seekBar.setProgress(Math.max(position, 0));
		((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
		((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(duration));
		String nowPlaying = ours ? audioService.getNowPlayingText() : null;
		((TextView) findViewById(R.id.track_title)).setText(nowPlaying != null ? nowPlaying : getString(R.string.no_track));

		Playlist.RepeatMode repeatMode = getRepeatMode();
		ImageButton repeat = findViewById(R.id.indicator_repeat);
		// Repeat shows the repeat-one icon for ONE_TRACK and is faded when OFF; shuffle is faded
		// unless it is SHUFFLE.
		repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		repeat.setColorFilter(repeatMode != Playlist.RepeatMode.OFF ? ICON_COLOR : ThemeUtils.getInactiveColor(this, ICON_COLOR), PorterDuff.Mode.SRC_IN);
		((ImageButton) findViewById(R.id.indicator_shuffle)).setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? ICON_COLOR : ThemeUtils.getInactiveColor(this, ICON_COLOR), PorterDuff.Mode.SRC_IN);
		// Removing first keeps at most one refresh pending. A new one is queued only while the
		// service actually plays, not while it is preparing, when the state broadcasts drive the
		// redraw instead.
		seekBar.removeCallbacks(progressUpdater);
		if (ours && audioService.isPlaying()) {
			seekBar.postDelayed(progressUpdater, 1000);
		}
	}

	/**
	 * Hands the playlist to the service and has it play the track.
	 */
	private void playTrack(int index) {
		// Without a playlist, a valid index or the service, nothing happens.
		if (playlist != null && playlist.isValidIndex(index) && audioService != null) {
			playlist.setCurrentIndex(index);
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			// The service gets this playlist, an error count of 0 and no resume before the play
			// request names the index.
			audioService.setShouldResume(false);
			Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
			intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
			startService(intent);
		}
	}

	/**
	 * Play plays the current track (the first without one); previous and next move the service
	 * while it plays this playlist, else only the selection.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play && playlist != null) {
			// A negative current index, for example -1, becomes 0, the first track.
			playTrack(Math.max(playlist.getCurrentIndex(), 0));
		} else if (id == R.id.pause && audioService != null) {
			startService(new Intent(AudioService.ACTION_PAUSE, null, this, AudioService.class));
		} else if ((id == R.id.prev || id == R.id.next) && isPlayingThisPlaylist()) {
			// When the service plays this playlist, it moves to the previous or next track itself.
			startService(new Intent(id == R.id.prev ? AudioService.ACTION_PREVIOUS : AudioService.ACTION_NEXT, null, this, AudioService.class));
		} else if ((id == R.id.prev || id == R.id.next) && playlist != null) {
			// Otherwise only the selection moves, shown by refreshRows, and nothing plays.
			if (id == R.id.prev) {
				playlist.previous();
			} else {
				playlist.next(Playlist.TrackAdvanceReason.MANUAL);
			}
			refreshRows();
		} else if (id == R.id.indicator_shuffle) {
			// on is true when shuffle is off now, so each click toggles between SEQUENTIAL and
			// SHUFFLE.
			boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
			setModes(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, getRepeatMode(),
					on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
		} else if (id == R.id.indicator_repeat) {
			// The repeat mode cycles by ordinal, and % 3 wraps the third value back to the first;
			// for example, ordinal 2 gives 0.
			Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(getRepeatMode().ordinal() + 1) % 3];
			setModes(getShuffleMode(), mode, mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
					: mode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off);
		}
	}

	/** The modes are the audio screens' own, kept in their common preferences. */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.welvovio.qari.murottal.alquran.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// valueOf throws IllegalArgumentException when the stored text is not a constant's name;
		// SEQUENTIAL is used when nothing is stored.
		return Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode() {
		// OFF is used when nothing is stored.
		return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Keeps the modes and applies them to the playlist (the service's too while it plays it); a
	 * new shuffle starts with the current track.
	 */
	private void setModes(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode, int toast) {
		// commit writes synchronously, so the modes are stored before the toast and the redraw.
		getAudioPreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).putString("REPEAT_MODE", repeatMode.name()).commit();
		if (playlist != null) {
			// Only a switch into SHUFFLE reshuffles; choosing SHUFFLE while already shuffled keeps
			// the current order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.shuffleMode != shuffleMode) {
				playlist.shuffle();
			}
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
		}
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
		refreshPlaybackUi();
	}

	@Override
	public void onTrackSelected(int position) {
		// A negative position is ignored.
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Audio", "Play", "Audio192679");
		}
	}

	/** The row position is the item id. */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// With no playlist or no item at the position, no menu is built.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position, so the item is looked up again by that id.
		if (menuItem.getGroupId() == TRACK_INFO_MENU_GROUP && playlist != null && playlist.getItem(menuItem.getItemId()) != null) {
			// onPrepareDialog starts the lookup of this item
			gettingTrackInfo = playlist.getItem(menuItem.getItemId());
			showDialog(GETTING_TRACK_INFO_DIALOG);
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == SHOW_TRACK_INFO_DIALOG) {
			// A new view is inflated each time the dialog is created; removeDialog discards the
			// old one.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel and OK both mark the dialog as closed.
					showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(closed).create();
		}
		if (id == GETTING_TRACK_INFO_DIALOG) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup, clears its state so recreation does
			// not restart it, and removes the dialog so the next request builds a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					resetTrackInfoState();
					removeDialog(GETTING_TRACK_INFO_DIALOG);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// This runs on every showDialog and also when managed dialogs come back after recreation,
		// which is how a saved lookup restarts.
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO_DIALOG) {
			refreshTrackInfoViews();
			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			// The scroll is posted so it happens once the views are laid out.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			lookUpTrackInfo();
		}
	}

	/**
	 * Starts the lookup that fits the item, each telling its helper: the status page of a live
	 * stream (Audio192679StatusPageListener; one whose page failed before is not asked again and
	 * shows what the item says, Audio192679ShowInfoRunnable), the tags of an asset or a remote file
	 * (Audio192679TrackInfoListener; an asset that can't be opened gives Audio192679ShowInfoRunnable).
	 */
	private void lookUpTrackInfo() {
		AudioItem item = gettingTrackInfo;
		// With nothing to look up, the progress dialog is removed on a later UI turn, after
		// showDialog has finished with it.
		if (item == null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
				}
			});
		} else if (item.type.isLiveStream() && item.uri.equals(lastBadUrl)) {
			// A live stream whose status page failed before shows only its title and description.
			uiHandler.post(new Audio192679ShowInfoRunnable(this, item));
		} else if (item.type.isLiveStream()) {
			// The status page helper records a failed page in lastBadUrl.
			RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio192679StatusPageListener(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		} else if (item.isAsset()) {
			// Asset paths are relative to the playlist's folder. Folder "audio" and uri "a.mp3"
			// open "audio/a.mp3"; a null or empty folder opens "a.mp3".
			String folder = playlist != null ? playlist.folder : null;
			try {
				AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio192679TrackInfoListener(this, item));
				trackInfoTask = task;
				task.execute(file);
			} catch (IOException e) {
				uiHandler.post(new Audio192679ShowInfoRunnable(this, item));
			}
		} else {
			// Any other item is a remote file whose tags are read from its address.
			StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio192679TrackInfoListener(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/**
	 * A live stream's figures: the song on the air under the title and the station's figures. No
	 * figures (a failed lookup) tell the user so (Audio192679TrackInfoErrorRunnable).
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		// The reset runs right away on the caller's thread; the views change only inside what is
		// posted.
		resetTrackInfoState();
		if (stats == null) {
			// A failed lookup ends in a toast and the removal of the progress dialog.
			uiHandler.post(new Audio192679TrackInfoErrorRunnable(this));
			return;
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(GETTING_TRACK_INFO_DIALOG);
				String nl = System.getProperty("line.separator");
				// For example, item title "Station" and song "Song" give "Station", a blank line,
				// then "Song"; an empty song title leaves just the item's title.
				title = stats.getSongTitle().length() > 0 ? item.title + nl + nl + stats.getSongTitle() : item.title;
				// A status of 0 reads as offline and any other value as online; each figure gets
				// its own line.
				shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
						+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
						+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
						+ getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
						+ getString(R.string.metadata_bitrate, stats.bitrate);
				artist = "";
				album = "";
				year = "";
				description = item.description;
				refreshTrackInfoViews();
				// The views are filled before showDialog, and onPrepareDialog fills them again
				// when the dialog already exists.
				prepareTrackInfoDialog();
				showingTrackInfo = true;
				showDialog(SHOW_TRACK_INFO_DIALOG);
			}
		});
	}

	/** The lookup has ended: nothing is left to cancel or to start again after recreation. */
	void resetTrackInfoState() {
		// Called when a lookup ends or is cancelled.
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/** Puts the info into the dialog's views, once they exist; an empty part is hidden. */
	void refreshTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
		// Each of the other parts hides or shows its heading, line and text together.
		showPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
		showPart(R.id.album_heading, R.id.album_line, R.id.album_text, album);
		showPart(R.id.year_heading, R.id.year_line, R.id.year_text, year);
		showPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
		showPart(R.id.description_heading, R.id.description_line, R.id.description_text, description);
	}

	private void showPart(int headingId, int lineId, int textId, String text) {
		// A null or empty text hides the part, and the text is set either way.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = trackInfoView.findViewById(textId);
		textView.setVisibility(visibility);
		textView.setText(text);
	}

	/** New info is shown from its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
}
