/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services: AudioService plays the audio, and AudioCacheService holds downloads, cache
 * status and saved positions. onStart loads the shown track, binds both services and registers
 * three local broadcast receivers. onStop saves the cache, unbinds and unregisters, so the service
 * fields are non-null only between those two calls. Button clicks, both menus, the receivers and
 * the service connections all feed the same helpers: loadTrack, updateStatusText, updateSeekBar
 * and updateMenuItems. playlist and trackIndex are the shared state, and the checks for whether
 * the service is on this episode compare them with the service's playlist and current index.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast25533_Episode extends AndromoActivity
{
    /**
     * Set on the pause button in onCreate, and put on the buttons container by setPlayingControls
     * while playing. A click pauses only when the service is on the shown track; see
     * pausePlayback.
     */
    final class PauseClickListener
        implements android.view.View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }


    /**
     * Click handler for the play button, and for the buttons container while not playing. It plays
     * in the mode read from PodcastPreferences in onStart, so a changed preference applies from
     * the next start of the activity. Each click logs a Play analytics event, even when
     * playWithMode ends up starting nothing.
     */
    final class PlayClickListener
        implements android.view.View.OnClickListener
    {

        @Override
        public final void onClick(View view)
        {
            playWithMode(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast25533");
        }
    }


    /**
     * Follows the file downloader's local broadcasts from onStart until onStop. Each branch acts
     * only when the FROM_URI extra is non-empty and equals the shown track's URL, so progress of
     * other downloads leaves this page alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    long bytes = intent.getLongExtra("com.welvovio.qari.murottal.alquran.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.welvovio.qari.murottal.alquran.extra.TOTAL_BYTES", 0L);
                    // TOTAL_BYTES defaults to 0, so a total of 0 or less means the size is
                    // unknown. Only the byte count is shown then, and the progress bar keeps its
                    // last state.
                    if (totalBytes > 0L)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values go through the same conversion, so max and progress are in
                        // matching units on the bar. The bar stays visible while progress is below
                        // max, and it is hidden on the broadcast where the two are equal.
                        int progress = TimeFormatter.toProgressUnits(bytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        // Looked up lazily, because a progress broadcast can arrive before any
                        // other code has found the bar.
                        if (downloadProgressBar == null)
                        {
                            downloadProgressBar = findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(progress);
                            int visibility;
                            if (progress < max)
                            {
                                visibility = View.VISIBLE;
                            } else
                            {
                                visibility = View.GONE;
                            }
                            downloadProgressBar.setVisibility(visibility);
                        }
                    } else
                    {
                        setStatusText(TimeFormatter.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Progress can change which of download, cancel and delete apply, so the menu
                    // is rechecked on each update.
                    updateMenuItems();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    // A cancelled download leaves nothing to track, so the status shows CANCELLED,
                    // the bar is hidden and the menu is recomputed from the cache state.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    String message = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown inside the error_message format. Without
                    // one, the generic ERROR status text is used. The bar is hidden in both cases.
                    if (message != null && message.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

        public FileDownloaderReceiver()
        {
        }
    }


    /**
     * Follows the cache service's local broadcasts. LOADED is matched by cache file name. Every
     * other branch acts only for the shown track's URL; STATUS_CHANGE carries that URL in the FILE
     * extra instead of FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FILENAME");
                // A load of either the shared cache file or this podcast's own file can change
                // what is cached, so both refresh the menu. A null file name is ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast25533_cache.dat")))
                {
                    updateMenuItems();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    updateMenuItems();
                }
                return;
            }
            // ALREADY_IN_CACHE is handled like a finished download, because the file is available
            // locally either way.
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    // DOWNLOADED is written back into the cache entry, so later getStatus calls
                    // for this URL report it, for example in canDownload and resolveCacheState.
                    if (audioCacheService != null && playlist != null)
                    {
                        int position;
                        if (isPlayingCurrentTrack())
                        {
                            position = audioService.getCurrentPosition();
                        } else
                        {
                            position = -1;
                        }
                        // The cache entry gets the service's live position when the service is on
                        // this episode; -1 here stands for no bound service or another episode,
                        // and then only the status is stored.
                        if (position != -1)
                        {
                            audioCacheService.setProgressAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
                        } else
                        {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    // The deleted notice is temporary; the delayed runnable below replaces it with
                    // the regular status.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        // Restore the regular status text after the "deleted" notice has been shown
                        handler.postDelayed(new Runnable() {

                            @Override
                            public final void run()
                            {
                                // Both services are rechecked inside the runnable, since onStop
                                // may have cleared them during the 4500 ms delay. Playing and
                                // paused take precedence over the cache status. With neither
                                // service bound, the notice stays and only the menu is refreshed.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else
                                    if (audioService.isPaused())
                                    {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else
                                    if (audioCacheService != null)
                                    {
                                        updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                } else
                                if (audioCacheService != null)
                                {
                                    updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast25533_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    String message = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String uri = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    // STATUS must be the exact name of a CacheItem.CacheState constant, because
                    // valueOf throws IllegalArgumentException for any other text. A missing STATUS
                    // extra is ignored.
                    String status = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.STATUS");
                    if (status != null)
                    {
                        updateStatusText(CacheItem.CacheState.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }

        public AudioCacheServiceReceiver()
        {
        }
    }


    /**
     * Mirrors the playback service's local broadcasts onto the controls. STATE_CHANGED and
     * POSITION_CHANGED update this page only when they concern the shown track. TRACK_CHANGED can
     * move the page to another track. ERROR sets the error status while the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.STATE");
                // PLAYER_TYPE defaults to 0, so a broadcast without it fails the == 2 check below
                // and lands in the else branch.
                int broadcastPlayerType = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.welvovio.qari.murottal.alquran.extra.CURRENT_ITEM");
                // The state is applied only when the broadcast uses the player type this activity
                // gives the service (2), the playlist's current index is the shown track, and the
                // broadcast item is the same item as the playlist's current one. Every other case,
                // including no playlist, shows idle controls instead.
                if (broadcastPlayerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // stateName must be a PlaybackState constant name; valueOf throws for any
                    // other value and for null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    setPlayingControls(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlinking();
                        // resolveCacheState lets a real cache status win over PLAYING. For
                        // example, a downloaded episode that starts playing shows DOWNLOADED.
                        updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    } else
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped rewinds the bar to 0:00 and blinks the time, as in the idle
                        // case. The label shows the cache status, or STOPPED, which
                        // updateStatusText renders as empty.
                        resetProgress();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else
                    if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            // The buffering text applies only to remote items that are not cached,
                            // since a cached copy plays from storage. With no cache service bound,
                            // the item is treated as not cached.
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // The goto-current-track item is re-evaluated only on Playing, and
                    // updateGotoTrackMenu rebuilds the menu only when that item's visibility
                    // flips.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackMenu();
                    }
                } else
                {
                    // Broadcasts for other tracks, players or playlists leave this page with idle
                    // controls: the bar at 0:00, the play button showing and the time blinking.
                    resetProgress();
                    setPlayingControls(false);
                    startBlinking();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FILE");
                // isCurrentUrl rejects null and empty FILE values, so a broadcast without that
                // extra is dropped.
                if (isCurrentUrl(file))
                {
                    int position = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the seekBar field, which the next line then reads directly.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    // The position is stored even when no seek bar is found, so restoreProgress
                    // and the next play's SEEK_TO can resume from it.
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(file, position);
                    }
                }
                return;
            }
            if (!"com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                if ("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED".equals(action))
                {
                    int index = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", -1);
                    // TRACK_INDEX defaults to -1. If the playlist has no item at the index,
                    // loadTrack leaves the page as it is. Track changes of another playlist are not
                    // this page's.
                    if (index != trackIndex && isPlaylistLoaded())
                    {
                        loadTrack(index);
                    }
                    return;
                }
                // The ERROR broadcast carries no URL, so it is not checked against the shown
                // track; it only requires a bound audio service.
                if ("com.welvovio.qari.murottal.alquran.broadcast.ERROR".equals(action) && audioService != null)
                {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }

        public AudioServiceReceiver()
        {
        }
    }


    /**
     * Shared by all instances. It gates the download entries in the context menu and the download,
     * cancel and delete options items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * One reachability checker shared by all instances, queried in isParentReachable.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True from a successful onServiceConnected until onStop unbinds or the connection drops.
     * startAudioService and onStart read it to avoid binding twice.
     */
    private boolean audioServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Visibility that the blink runnable applies to the current time label on its next tick; it
     * flips after each tick.
     */
    private boolean blinkVisible;
    /**
     * Drives the blinking of the current time label; startBlinking and stopBlinking start and stop
     * it.
     */
    private BlinkScheduler blinkTimer;
    /**
     * cacheServiceBound is set on connection, and cacheServiceBinding when onStart calls
     * bindService. onStop clears both, so the next onStart binds again.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
     * and the code that toggles them checks for that.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Created during construction on the main thread, so the delayed runnable in the DELETED
     * branch runs on that thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and color for the text labels. applyIconColor replaces it
     * with the theme or toolbar title color.
     */
    private int iconColor;
    /**
     * Self-reposting poll of the service position, started by updateSeekBar.
     */
    private Runnable progressUpdater;
    private ServiceConnection audioCacheServiceConnection;
    private ServiceConnection audioServiceConnection;
    /**
     * Set when a bind of the audio service is requested. It keeps onStart from binding again
     * before the connection arrives, and onStop clears it.
     */
    private boolean audioServiceBinding;
    private ImageButton playButton;
    private PauseClickListener pauseClickListener;
    private ImageButton pauseButton;
    private View buttonsView;
    private PlayClickListener playClickListener;
    /**
     * The playlist whose item at trackIndex is shown. When the service holds the same playlist,
     * onServiceConnected replaces this with the service's instance, so current-index reads then
     * follow the service.
     */
    private Playlist playlist;
    private ProgressBar downloadProgressBar;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private TextView statusText;
    private SeekBar seekBar;
    private int toolbarColor;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * Position of this podcast in the activity class lists, computed once in onCreate; -1 when no
     * entry matches.
     */
    int activityIndex;
    /**
     * Index of the shown item in playlist, or -1 while none is shown. It is saved and restored
     * under the key "Track".
     */
    private int trackIndex;
    private boolean shareEnabled;
    /**
     * Playback mode passed to playWithMode by the play button and context item 15; read from
     * PodcastPreferences on each onStart.
     */
    private PlayerType playerType;

    /**
     * Builds the listeners, service connections and runnables once per instance, so onStart and
     * onStop can bind, unbind and register the same objects repeatedly.
     */
    public Podcast25533_Episode()
    {
        activityIndex = -1;
        trackIndex = -1;
        shareEnabled = false;
        playerType = PlayerType.STREAM;
        iconColor = 0xdfffffff;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // Links this activity with the playback service when the bind from onStart or
        // startAudioService connects.
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                // A null from serviceRef leaves the activity unbound and returns before any state
                // changes.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                if (audioService == null)
                {
                    return;
                }
                audioServiceBound = true;
                // updateSeekBar runs before the playlists are reconciled, so it compares against
                // whichever playlist this activity held when the connection arrived.
                updateSeekBar();
                // With a playlist of its own, the activity reconciles it with the service. A
                // missing or empty service playlist takes this one. The same playlist makes the
                // activity adopt the service's instance and so share its current index. A
                // different playlist replaces the service's only when the service is not
                // preparing, playing or paused, so running playback elsewhere is not cut off here.
                if (playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                        } else
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The goto and download entries depend on the playlist just reconciled, so the
                    // options menu is rebuilt.
                    supportInvalidateOptionsMenu();
                    // A paused service on this very episode stops the time from blinking, matching
                    // the Paused handling in the state receiver.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                    return;
                }
                // Without a playlist of its own, the activity adopts the service's playlist and
                // shows its current track. This happens only for player type 2 and when the
                // playlist records this activity's class name.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = Podcast25533_Episode.this.getClass().getName();
                    // The contains check accepts a shorter stored name. For example,
                    // "Podcast25533_Episode" matches the full name
                    // "com.welvovio.qari.murottal.alquran.Podcast25533_Episode".
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityClassName))
                    {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Called only when the connection is lost unexpectedly. A regular unbind in onStop
                // resets these fields itself.
                audioServiceBound = false;
                audioService = null;
            }

        };
        audioCacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                // cacheServiceBound is set even when the reference is null; everything below runs
                // only with a live service.
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheServiceBound = true;
                if (audioCacheService != null)
                {
                    // Selects the shared cache file, then calls mergeAndDelete with this podcast's
                    // own file, before any status is read. onStart makes the same two calls when
                    // the service is already bound.
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Podcast25533_cache.dat");
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // Cache status and stored positions become readable only once this
                            // service is up, so the shown track's status is filled in now.
                            updateStatusFor(item.uri);
                            boolean onThisTrack;
                            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
                            {
                                onThisTrack = true;
                            } else
                            {
                                onThisTrack = false;
                            }
                            // When the playback service is on this track, updateSeekBar already
                            // shows the live position. The stored position is applied only
                            // otherwise.
                            if (!onThisTrack)
                            {
                                restoreProgress(item.uri);
                            }
                        }
                        updateMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheServiceBound = false;
                audioCacheService = null;
            }

        };
        // Toggles the current time label on every tick
        blinkTimer = new BlinkScheduler(new Runnable() {

            @Override
            public final void run()
            {
                // Does nothing until setCurrentTimeText has looked up timeCurrentText. The first
                // tick, with blinkVisible false, hides the label, the next shows it, and so on
                // alternately.
                if (timeCurrentText != null)
                {
                    int visibility;
                    if (blinkVisible)
                    {
                        visibility = View.VISIBLE;
                    } else
                    {
                        visibility = View.INVISIBLE;
                    }
                    timeCurrentText.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // Polls the service position once a second while it plays, so the bar moves between
        // POSITION_CHANGED broadcasts.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                // Runs only while the service is playing or paused. With the service stopped or
                // unbound, the chain ends without reposting.
                if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                {
                    // The bar moves only when the service is on this playlist and track, but the
                    // chain continues while any track plays. Switching back to the playing track
                    // therefore picks up its position on the next tick.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
                    {
                        int position = audioService.getCurrentPosition();
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    // Reposting only while playing means a pause ends the polling, and
                    // updateSeekBar starts it again later.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        };
    }

    /**
     * Lazy lookup of the seek bar; onStop clears the field, so it is found again after a restart.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for the URL, or fallback when that status is NONE or no
     * cache service is bound.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState status;
        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(url);
        } else
        {
            status = CacheItem.CacheState.NONE;
        }
        // For example, a cached episode that starts playing resolves to DOWNLOADED rather than the
        // PLAYING fallback.
        if (status == CacheItem.CacheState.NONE)
        {
            return fallback;
        } else
        {
            return status;
        }
    }

    /**
     * A color of -1 asks for the text color of the toolbar theme; if that theme attribute is
     * missing, iconColor keeps its previous value. The result tints the play and pause icons with
     * SRC_IN, which keeps only the icon shape, and colors the time, status, track and date labels.
     */
    private void applyIconColor(int color)
    {
        if (color == -1)
        {
            int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                iconColor = color;
            }
        } else
        {
            iconColor = color;
        }
        ImageView icon = findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = findViewById(R.id.time_current);
        if (label != null)
        {
            label.setTextColor(iconColor);
        }
        label = findViewById(R.id.status_text);
        if (label != null)
        {
            label.setTextColor(iconColor);
        }
        label = findViewById(R.id.time_total);
        if (label != null)
        {
            label.setTextColor(iconColor);
        }
        label = findViewById(R.id.track_text);
        if (label != null)
        {
            label.setTextColor(iconColor);
        }
        label = findViewById(R.id.date_text);
        if (label != null)
        {
            label.setTextColor(iconColor);
        }
    }

    private void startAudioService(Intent intent)
    {
        // startService comes first, so the service keeps running after this activity unbinds in
        // onStop; the bind (BIND_AUTO_CREATE) only gives access to it. audioServiceBinding
        // keeps onStart from binding a second time while the connection is pending.
        startService(intent);
        if (!audioServiceBound)
        {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        } else
        {
            // When already bound, startService above delivers the PLAY intent, and only the seek
            // bar needs refreshing.
            updateSeekBar();
            return;
        }
    }

    /**
     * Adds the item only when no item with that id exists yet, so adding the same id twice yields
     * a single entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the label, and every other state shows its own display text. The
     * label view is found once and kept until onStop clears it.
     */
    private void updateStatusText(CacheItem.CacheState state)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            } else
            {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }

    /**
     * Starts the shown track by one of four routes. Assets and live streams go straight to the
     * service. Remote non-podcast items need the cache service: a cached copy plays from storage,
     * STREAM mode streams, and any other mode requests a download with its flag set to true. Items
     * that match none of these routes start nothing.
     */
    private void playWithMode(PlayerType mode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }
        // The service receives this playlist and a zero error count before the PLAY intent, so the
        // intent's TRACK_INDEX indexes the playlist just set.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.errorCount = 0;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
        {
            return;
        }
        // For assets and live streams the cache is bypassed; PLAYING is shown at once and the
        // service is started.
        if (item.isAsset() || item.type.isLiveStream())
        {
            Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);
            // SEEK_TO is the bar's current progress, so play resumes where the bar stands. The
            // same value is stored as the cache progress for the URL.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
            {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            updateStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        } else
        if (item.type != AudioItem.TrackType.PODCAST && item.isRemote())
        {
            // Remote items cannot be routed without the cache service, so a toast explains and
            // nothing starts.
            if (audioCacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            CacheItem.CacheState state;
            // A cached copy plays regardless of the chosen mode.
            if (audioCacheService.isCached(item.uri))
            {
                Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(item.uri, seekPosition);
                // STREAMING is kept only when the service is already streaming this same URL;
                // otherwise the cached file shows PLAYING.
                if (audioService != null && audioService.getCurrentItem() != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isStreaming())
                {
                    state = CacheItem.CacheState.STREAMING;
                } else
                {
                    state = CacheItem.CacheState.PLAYING;
                }
                updateStatusText(state);
                startAudioService(intent);
            } else
            if (mode == PlayerType.STREAM)
            {
                Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress(item.uri, seekPosition);
                // Stream mode shows STREAMING unless the service is already playing this URL from
                // a local copy.
                if (audioService != null && audioService.getCurrentItem() != null && isCurrentUrl(audioService.getCurrentItem().uri) && !audioService.isStreaming())
                {
                    state = CacheItem.CacheState.PLAYING;
                } else
                {
                    state = CacheItem.CacheState.STREAMING;
                }
                updateStatusText(state);
                startAudioService(intent);
            } else
            if (canDownload(item.uri))
            {
                // The download route runs only when canDownload allows it, meaning the URL is not
                // queued, downloading, downloaded or playing. Otherwise the click does nothing.
                String url = item.uri;
                if (url == null || url.length() <= 0)
                {
                    return;
                }
                // When ConnectionPolicy refuses, a storage-unavailable toast is shown and no
                // download is requested.
                if (!ConnectionPolicy.isAllowed())
                {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return;
                }
                // The bar position is stored for the URL before the download request, as the other
                // routes store it before playing.
                audioCacheService.setProgress(item.uri, getSeekPosition());
                // download returns false when the request could not be started, and the toast is
                // the only feedback then.
                if (!audioCacheService.download(url, true))
                {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * While playing, pause is visible and a click on the container pauses; otherwise play is
     * visible and a container click plays. The views are found lazily and kept.
     */
    private void setPlayingControls(boolean playing)
    {
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            android.view.View.OnClickListener listener;
            if (playing)
            {
                listener = pauseClickListener;
            } else
            {
                listener = playClickListener;
            }
            buttonsView.setOnClickListener(listener);
        }
        int visibility;
        if (playButton != null)
        {
            if (playing)
            {
                visibility = View.GONE;
            } else
            {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                visibility = View.VISIBLE;
            } else
            {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * A URL can be downloaded unless its status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
     * NONE, ERROR, CANCELLED and the others allow it. Without the cache service, nothing can be
     * downloaded.
     */
    private boolean canDownload(String url)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(url);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Shows playlist item index and makes it the current trackIndex. An index for which the playlist
     * returns no item leaves the page unchanged. trackIndex is set before anything else because
     * getCurrentUrl, the menu checks and syncPlaybackState all read it.
     */
    private void loadTrack(int index)
    {
        if (playlist == null)
        {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            return;
        }
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateText = "";
        // A missing or empty date leaves dateText empty, which hides the date label below.
        if (item.date != null && item.date.length() > 0)
        {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null)
            {
                // Relative date with minute resolution, abbreviated. A date DateParser cannot read is
                // shown as it stands.
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else
            {
                dateText = item.date;
            }
        }
        TextView textView = findViewById(R.id.title_text);
        if (textView != null)
        {
            textView.setText(title);
        }
        textView = findViewById(R.id.track_text);
        // The position label is 1-based. For example, trackIndex 2 in a 10-item playlist passes 3
        // and 10 to the x_of_y format.
        if (trackIndex != -1 && playlist != null)
        {
            String positionText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
            if (textView != null)
            {
                textView.setText(positionText);
                textView.setVisibility(View.VISIBLE);
            }
        } else
        if (textView != null)
        {
            textView.setVisibility(View.GONE);
        }
        textView = findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0)
        {
            if (textView != null)
            {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }
        } else
        if (textView != null)
        {
            textView.setVisibility(View.GONE);
        }
        textView = findViewById(R.id.description_text);
        if (textView != null)
        {
            // Only a null description falls back to the no_description string; an empty one is
            // shown as it is.
            textView.setText(description == null ? getString(R.string.no_description) : description);
        }
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        if ("".length() > 0)
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null)
            {
                artistText.setVisibility(View.GONE);
            }
        }
        updateStatusFor(item.uri);
        // A track that is still downloading keeps its bar, so the next PROGRESS broadcast
        // continues it. Any other track hides a bar left over from the previous track.
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }
        // Stored progress is shown first. If the service is playing, syncPlaybackState below calls
        // updateSeekBar, which replaces it with the live position.
        restoreProgress(item.uri);
        // Item durations are in seconds and the bar in milliseconds. For example, a duration of 95
        // sets the bar max to 95000 and the total label from 95000 ms. A duration of 0 or less
        // leaves both as they were.
        if (item.duration > 0)
        {
            setTotalTimeText(TimeFormatter.format(item.duration * 1000));
            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // These run after trackIndex has changed, so the menus and controls reflect the new track.
        updateGotoTrackMenu();
        updateMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
        // Logs one Show Track event per displayed track, labelled with the default source name and
        // the item title.
        Analytics.logEvent("Podcast (" + SourceNames.getSourceName(this, SourceNames.getDefaultSourceId(this)) + ")", "Show Track", title);
    }

    /**
     * True when the bound service holds this activity's playlist, whatever track it is on.
     */
    private boolean isPlaylistLoaded()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String url)
    {
        if (audioCacheService == null)
        {
            return false;
        } else
        {
            return audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
        }
    }

    /**
     * Reads the playlist's own current index; after adoption in onServiceConnected, that is the
     * service's index.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Broader than isDownloading because it also counts QUEUED. The context menu and
     * onPrepareOptionsMenu use it for the cancel entry.
     */
    private boolean isQueuedOrDownloading(String url)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(url);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistLoaded, since the service must also be on the shown track. It does
     * not tell whether audio is actually playing.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
    }

    /**
     * An empty URL never matches, even when no track is shown and getCurrentUrl returns an empty
     * string too.
     */
    private boolean isCurrentUrl(String url)
    {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * Reports NONE while no cache service is bound, as resolveCacheState does.
     */
    private CacheItem.CacheState getCacheStatus(String url)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(url);
        } else
        {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Pauses only when the service is on the shown track; a pause on any other track is ignored.
     * The cache entry is marked PAUSED before the PAUSE intent goes out.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.welvovio.qari.murottal.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when the seek bar is missing, so plays then start from the beginning.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        } else
        {
            return 0;
        }
    }

    private void setStatusText(String text)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex. The receivers' non-empty checks keep that empty value from matching a broadcast.
     */
    private String getCurrentUrl()
    {
        String url = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                url = item.uri;
            }
        }
        return url;
    }

    /**
     * Leaves the label unchanged while the cache service is not bound.
     */
    private void updateStatusFor(String url)
    {
        if (audioCacheService != null)
        {
            updateStatusText(audioCacheService.getStatus(url));
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A stored position of 0 or less leaves the bar and the label untouched, so a previous track's
     * position can remain visible.
     */
    private void restoreProgress(String url)
    {
        if (audioCacheService != null)
        {
            int position = audioCacheService.getProgress(url);
            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
        }
    }

    /**
     * The item is offered when the service is bound, a track is shown, the service holds this
     * playlist and its current index is another track. The menu is invalidated only when the
     * visibility actually flips, so frequent broadcasts do not rebuild it each time.
     */
    private void updateGotoTrackMenu()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow;
            if (audioService != null && trackIndex != -1 && isPlaylistLoaded() && !isCurrentTrack())
            {
                shouldShow = true;
            } else
            {
                shouldShow = false;
            }
            if (visible != shouldShow)
            {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalText == null)
        {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null)
        {
            timeTotalText.setText(text);
        }
    }

    /**
     * Sets the visibility of download, cancel and delete from the shown track's cache state, and
     * rebuilds the menu only if one of them changed. The rebuild makes the framework call
     * onPrepareOptionsMenu, which sets the same items again by its own rules (there, cancel also
     * covers QUEUED), so its result is what the menu finally shows.
     */
    private void updateMenuItems()
    {
        boolean changed = false;
        if (audioCacheService != null && playlist != null)
        {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable;
            // Only a remote item with no cached copy can offer download or cancel.
            if (item != null && item.isRemote() && !audioCacheService.isCached(url))
            {
                downloadable = true;
            } else
            {
                downloadable = false;
            }
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean shouldShow;
                if (downloadable && canDownload(url))
                {
                    shouldShow = true;
                } else
                {
                    shouldShow = false;
                }
                if (visible != shouldShow)
                {
                    downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldShow;
                if (downloadable && isDownloading(url))
                {
                    shouldShow = true;
                } else
                {
                    shouldShow = false;
                }
                if (visible != shouldShow)
                {
                    cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean shouldShow;
                // Delete is offered only for remote items that have a cached copy.
                if (item != null && item.isRemote() && audioCacheService.isCached(getCurrentUrl()))
                {
                    shouldShow = true;
                } else
                {
                    shouldShow = false;
                }
                if (visible != shouldShow)
                {
                    deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        } else
        {
            // Without the cache service or a playlist, none of the three items can act, so all of
            // them are hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null)
        {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Applies the service's current state to the controls, like the STATE_CHANGED branch of
     * AudioServiceReceiver but reading the state directly, so loadTrack can align a newly shown
     * track. Without a bound service, nothing changes.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
        {
            return;
        }
        setPlayingControls(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        CacheItem.CacheState status;
        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startBlinking();
            status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
        } else
        if (state == AudioService.PlaybackState.Paused)
        {
            stopBlinking();
            status = CacheItem.CacheState.PAUSED;
        } else
        if (state == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlinking();
            status = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
        } else
        {
            // Preparing shows buffering for uncached remote items and returns without a status
            // update. Any other state also returns with the status left as it is.
            if (state == AudioService.PlaybackState.Preparing)
            {
                startBlinking();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                    {
                        setStatusText(getString(R.string.buffering));
                    }
                    return;
                }
            }
            return;
        }
        updateStatusText(status);
    }

    /**
     * Sets the bar to 0 and the current time to 0:00. It is used for Stopped and for broadcasts
     * about other tracks.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again on each call. It fills the bar from the service's live position
     * and duration when the service is on this track, or from the stored cache progress otherwise.
     * It then replaces the bar's change listener and sets the play and pause controls.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService == null)
        {
            return;
        }
        boolean onThisTrack;
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
        {
            onThisTrack = true;
        } else
        {
            onThisTrack = false;
        }
        // For example, a service at 65000 ms of a 300000 ms track sets max 300000 and progress
        // 65000, and both labels are formatted from those millisecond values.
        if (audioService.hasTrack() && onThisTrack)
        {
            seekBar.setMax(audioService.getDuration());
            int millis = audioService.getCurrentPosition();
            String text;
            if (millis > 0)
            {
                seekBar.setProgress(millis);
                text = TimeFormatter.format(millis);
            } else
            {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTimeText(text);
            millis = audioService.getDuration();
            if (millis > 0)
            {
                text = TimeFormatter.format(millis);
            } else
            {
                text = "0:00";
            }
            setTotalTimeText(text);
            // The once-a-second polling is started only while the service is playing.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else
        {
            // When the service is on another track or has none, the bar shows the shown item's
            // stored progress, or 0 when there is none. The max stays as loadTrack set it.
            AudioItem item;
            if (playlist != null)
            {
                item = playlist.getItem(trackIndex);
            } else
            {
                item = null;
            }
            if (audioCacheService != null && item != null)
            {
                int position = audioCacheService.getProgress(item.uri);
                String text;
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
            } else
            {
                // Without a cache service or an item, only the bar is reset; the time label is
                // left as it is.
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // Only user drags count; setProgress calls from the updater and the receivers also
                // fire this callback, with fromUser false, and must not seek. The service seeks only
                // when it holds this playlist at this track; otherwise the position is just
                // stored, and the next play sends it as SEEK_TO.
                if (fromUser && audioService != null)
                {
                    final boolean shouldSeek;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
                    {
                        shouldSeek = true;
                    } else
                    {
                        shouldSeek = false;
                    }
                    if (shouldSeek)
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(getCurrentUrl(), progress);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar)
            {
            }

        });
        // Pause shows only when the service is playing this very track.
        setPlayingControls(audioService.isPlaying() && onThisTrack);
    }

    /**
     * Stops the blinking timer; the label keeps whatever visibility the last tick gave it.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Does nothing until timeCurrentText has been found by setCurrentTimeText. The label is made
     * visible at once, so the blinking starts from a shown state.
     */
    private void startBlinking()
    {
        if (blinkTimer != null && timeCurrentText != null)
        {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Title reported to analytics for this screen; the click handlers call it without using the
     * result.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast25533_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Classes that count as this screen's parents, taken from the visible activity class list.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Asks the shared checker, with the "material" argument, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles context menu ids 11 to 19, which onCreateContextMenu adds. Cases that return exit at
     * once. Cases 11 (after requesting the download), 14 and 15 break out of the switch and log a
     * Play analytics event. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;
        switch (menuItem.getItemId())
        {
        default:
            return super.onContextItemSelected(menuItem);

        case 11:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    // Each download-and-play request takes a new id from RequestCodes.next()
                    // for its PendingIntent.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = Podcast25533.getPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                    // With the cache service bound, the download is requested directly. Otherwise
                    // a DOWNLOAD intent starts the service with AUTOPLAY and the same pending
                    // intent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(getCurrentUrl(), false, true, playIntent);
                        break;
                    }
                    intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", true);
                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                    break;
                }
            }
            // With no playlist or no item at trackIndex, nothing starts and no event is logged.
            return true;

        case 12:
            if (audioCacheService != null)
            {
                audioCacheService.download(getCurrentUrl(), false);
                return true;
            }
            intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", getCurrentUrl());
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", false);
            startService(intent);
            return true;

        case 13:
            if (audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentUrl());
            }
            return true;

        // The Stream entry forces STREAM mode whatever the preference says, while Play (15) uses
        // the preferred mode.
        case 14:
            playWithMode(PlayerType.STREAM);
            break;

        case 15:
            playWithMode(playerType);
            break;

        case 16:
            if (isPlayingCurrentTrack())
            {
                pausePlayback();
            }
            return true;

        case 17:
            if (isPlaylistLoaded())
            {
                intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        // Rewind seeks the service to 0 whenever it holds this playlist, and clears the stored
        // progress of the playlist's current item, which may differ from the shown one. The bar is
        // reset only when the shown track is the one in the service.
        case 18:
            if (isPlaylistLoaded())
            {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                    {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case 19:
            if (audioCacheService != null)
            {
                audioCacheService.deleteCache(getCurrentUrl());
                return true;
            }
            intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", getCurrentUrl());
            startService(intent);
            return true;
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast25533");
        return true;
    }

    /**
     * Builds the views and picks the track index only. Services and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast25533_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the button row opens the audio context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        // Looks for this podcast first in the visible class list, then in the hidden one. The
        // first match wins and only its position is kept, so the number may come from either list.
        // Entries are class names relative to the package: with package
        // com.welvovio.qari.murottal.alquran, an entry "Podcast25533" as the fourth element of
        // activity_000_classes gives activityIndex 3. The value stays -1 when no entry matches.
        if (activityIndex == -1)
        {
            // Position of this podcast within the activity class lists, or -1
            int[] classListIds = new int[] {
                R.array.activity_000_classes, R.array.hidden_activity_classes
            };
            int index = -1;
            search:
            for (int i = 0; i < classListIds.length; i++)
            {
                String[] classNames = getResources().getStringArray(classListIds[i]);
                String prefix = getPackageName() + ".";
                for (int k = 0; k < classNames.length; k++)
                {
                    if ("com.welvovio.qari.murottal.alquran.Podcast25533".equals(prefix + classNames[k]))
                    {
                        index = k;
                        break search;
                    }
                }
            }
            activityIndex = index;
        }
        // The saved "Track" index is shown by onStart, which fetches the playlist when it is
        // missing and calls loadTrack for any trackIndex other than -1.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
        // When there is a playlist but no track yet, the launch intent's TRACK_INDEX is used. It
        // defaults to -1, which loadTrack ignores unless the playlist returns an item for it.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25533_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        // Requests the content banner into contentAdLayout; onDelayedAdLoad requests it again
        // later.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyIconColor use the toolbar theme's text color until onToolbarSwatchReady
        // supplies a title color.
        applyIconColor(-1);
    }

    /**
     * Builds the long-press menu from the shown track's cache and playback state. Without the
     * cache service or a playlist, only the header is set. Remote uncached items get download,
     * cancel, stream, pause and stop entries; cached or local items get play, pause and stop.
     * Rewind and delete are added on top when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
        {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null)
        {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUrl()))
        {
            if (downloadEnabled && canDownload(getCurrentUrl()))
            {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUrl()))
            {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            String url = getCurrentUrl();
            boolean streamable;
            CacheItem.CacheState state;
            // Stream is offered only when the URL is not already streaming, downloading,
            // downloaded, playing or paused.
            if (audioCacheService != null && (state = audioCacheService.getStatus(url)) != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED)
            {
                streamable = true;
            } else
            {
                streamable = false;
            }
            if (streamable)
            {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying())
            {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        } else
        if (audioService == null)
        {
            // With no service bound, isPlayingCurrentTrack is false, so this condition
            // short-circuits before audioService is read, and Play is added.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying())
            {
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
        } else
        {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying())
            {
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying())
            {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears once the bar is past 0, whether or not the service is on this track.
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever a cached copy exists. The cache service is non-null here
        // because of the early return above.
        if (audioCacheService.isCached(getCurrentUrl()))
        {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the items that updateMenuItems, updateGotoTrackMenu and
     * onPrepareOptionsMenu toggle later. Share is removed unless shareEnabled is set, and the
     * constructor sets it to false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled)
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
        } else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Requests the content banner again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new launch. The manager's current playlist replaces the held one
     * when it is non-null, and a TRACK_INDEX other than -1 shows that track; without one, the
     * shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist newPlaylist = Podcast25533_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
            {
                loadTrack(index);
            }
        }
    }

    /**
     * Handles the options menu. Preferences and share build an intent and break out of the switch
     * to the startActivity call at the end. The other handled items return true directly, and
     * unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Intent intent;
        switch (menuItem.getItemId())
        {
        default:
            return super.onOptionsItemSelected(menuItem);

        case R.id.cancel_download:
            if (audioCacheService != null)
            {
                audioCacheService.cancelDownload(getCurrentUrl());
            }
            return true;

        case R.id.delete:
            if (audioCacheService != null)
            {
                audioCacheService.deleteCache(getCurrentUrl());
            } else
            {
                Intent deleteIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", getCurrentUrl());
                startService(deleteIntent);
            }
            return true;

        case R.id.download:
            if (audioCacheService != null)
            {
                audioCacheService.download(getCurrentUrl(), false);
            } else
            {
                Intent downloadIntent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", getCurrentUrl());
                downloadIntent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;

        // Moves the page to the playlist's current track; a current index of -1 shows a toast
        // instead.
        case R.id.goto_current_track:
            if (playlist != null)
            {
                int index = playlist.getCurrentIndex();
                if (index != -1)
                {
                    loadTrack(index);
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

        // Same steps as context menu item 18: the service seeks to 0, the current item's stored
        // progress is cleared, and the bar is reset only for the track in the service.
        case R.id.rewind:
            if (isPlaylistLoaded())
            {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                    {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case R.id.share:
        {
            // The shared text is the title, optional details in parentheses, then the URI. For
            // example, title "Ep 1", artist "A", no album and a readable date give "Ep 1 (A, "
            // plus the short date, then ") " and the URI. With no playlist, the activity title is
            // shared instead.
            String itemText = "";
            String sharedText = getTitle().toString();
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    String title = item.title;
                    String artist = item.artist;
                    String album = item.album;
                    String dateText = item.date;
                    boolean hasArtist;
                    boolean hasAlbum;
                    boolean hasDate;
                    if (artist != null && artist.length() > 0)
                    {
                        hasArtist = true;
                    } else
                    {
                        hasArtist = false;
                    }
                    if (album != null && album.length() > 0)
                    {
                        hasAlbum = true;
                    } else
                    {
                        hasAlbum = false;
                    }
                    if (dateText != null && dateText.length() > 0)
                    {
                        hasDate = true;
                    } else
                    {
                        hasDate = false;
                    }
                    if (hasArtist || hasAlbum || hasDate)
                    {
                        String details = title + " (";
                        if (hasArtist)
                        {
                            details += artist;
                            if (hasAlbum)
                            {
                                details += ", " + album;
                            }
                            if (hasDate)
                            {
                                Date date = DateParser.parse(dateText);
                                // A date that DateParser cannot read is left out of the details.
                                if (date != null)
                                {
                                    details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else
                        if (hasAlbum)
                        {
                            details += album;
                            if (hasDate)
                            {
                                Date date = DateParser.parse(dateText);
                                if (date != null)
                                {
                                    details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else
                        if (hasDate)
                        {
                            Date date = DateParser.parse(dateText);
                            if (date != null)
                            {
                                details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        title = details + ")";
                    }
                    itemText = title + " " + item.uri;
                }
                sharedText = itemText;
            }
            // The text goes into the listening_to format and is sent as plain text through
            // ACTION_SEND.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
            break;
        }

        case R.id.stop:
            if (isPlaylistLoaded())
            {
                startService(new Intent("com.welvovio.qari.murottal.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            }
            return true;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Recomputes the goto, download, cancel and delete items each time the menu is prepared,
     * including after the invalidations from updateMenuItems and updateGotoTrackMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean deleteVisible = true;
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean onThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean visible;
                // Goto is offered when the service holds this playlist and the playlist's current
                // index is set and differs from the shown track.
                if (onThisPlaylist && currentIndex != -1 && currentIndex != trackIndex)
                {
                    visible = true;
                } else
                {
                    visible = false;
                }
                gotoCurrentTrackItem.setVisible(visible);
            } else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // The download-related items need downloadEnabled, a bound cache service and a playlist;
        // otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable;
            if (item != null && item.isRemote() && !audioCacheService.isCached(url))
            {
                downloadable = true;
            } else
            {
                downloadable = false;
            }
            if (downloadItem != null)
            {
                boolean visible;
                if (downloadable && canDownload(url))
                {
                    visible = true;
                } else
                {
                    visible = false;
                }
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null)
            {
                boolean visible;
                if (downloadable && isQueuedOrDownloading(url))
                {
                    visible = true;
                } else
                {
                    visible = false;
                }
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null)
            {
                // deleteVisible starts true and turns false unless the item is remote and has a
                // cached copy.
                if (item == null || !item.isRemote() || !audioCacheService.isCached(getCurrentUrl()))
                {
                    deleteVisible = false;
                }
                deleteItem.setVisible(deleteVisible);
            }
        } else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
     * Saves the shown track index under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Shows the track, reads the player preference, binds both services and registers the three
     * receivers, then refreshes the bar. Each bind and registration is guarded by its flag or
     * field, so a second onStart without an onStop in between does not repeat it.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Intent intent;
        if (playlist == null)
        {
            playlist = Podcast25533_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // A remembered trackIndex, from saved state or an earlier start, takes priority over
            // the launch intent's TRACK_INDEX.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            } else
            {
                intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        loadTrack(index);
                    }
                }
            }
        }
        // Read on every start, so the play button follows the latest preference.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is only bound here, with BIND_AUTO_CREATE. It becomes a started
        // service in startAudioService, when playback begins.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else
        if (cacheServiceBound && audioCacheService != null)
        {
            // Already bound: the cache file is selected and merged again, as in
            // onServiceConnected.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast25533_cache.dat");
        }
        IntentFilter filter;
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
        // within this app process arrive.
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvovio.qari.murottal.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null)
        {
            filter = new IntentFilter("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            filter = new IntentFilter("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DELETED");
            filter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ERROR");
            filter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.LOADED");
            filter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // If the audio service is not connected yet, this returns right after finding the bar;
        // onServiceConnected calls it again once connected.
        updateSeekBar();
    }

    /**
     * Saves the cache, then unbinds, unregisters and clears the kept status and seek views, so
     * onStart rebinds and finds them again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Runs before audioCacheService is cleared below, so it receives the bound instance, or
        // null when none is bound.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceBound)
        {
            // onServiceDisconnected is not called for an unbind the app requests itself, so the
            // flags and the reference are reset here.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * A swatch of -1 means none, and the backgrounds of the controls and the header are left
     * alone. titleRgb is passed on in every case, and -1 there again selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb)
    {
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = findViewById(R.id.episode_header);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(titleRgb);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }
}
