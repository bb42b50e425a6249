package com.welvovio.qari.murottal.alquran;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

/**
 * Detail screen for one episode of the Podcast25533 playlist. It binds to AudioService for
 * playback and to AudioCacheService for downloads and saved positions; both bindings and all three
 * receivers exist only between onStart and onStop. trackIndex is the episode shown, which need not
 * be the one the service is playing, so most actions check that first.
 */
public class Podcast25533_Episode extends AndromoActivity
{
    /**
     * Pauses only when the service is on the episode shown; see pausePlayback.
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
     * Plays in the player type read from preferences in onStart, then logs a Play event.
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
     * Applies raw download progress, cancel and error broadcasts, but only for the episode shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.PROGRESS".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                // Only progress for the episode shown is applied; empty and null URIs never match.
                if (s != null && s.length() > 0 && s.equals(getCurrentUrl()))
                {
                    long l = intent.getLongExtra("com.welvovio.qari.murottal.alquran.extra.PROGRESS_BYTES", 0L);
                    long l1 = intent.getLongExtra("com.welvovio.qari.murottal.alquran.extra.TOTAL_BYTES", 0L);
                    // A TOTAL_BYTES of 0 means the size is unknown, so only the byte count is
                    // shown and the bar is left untouched.
                    if (l1 > 0L)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, l, l1, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion before reaching the
                        // int-based ProgressBar. The bar is hidden (GONE) once progress reaches
                        // the max.
                        int i = TimeFormatter.toProgressUnits(l);
                        int j = TimeFormatter.toProgressUnits(l1);
                        if (downloadProgressBar == null)
                        {
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null)
                        {
                            downloadProgressBar.setMax(j);
                            downloadProgressBar.setProgress(i);
                            ProgressBar progressbar = downloadProgressBar;
                            int visibility;
                            if (i < j)
                            {
                                visibility = 0;
                            } else
                            {
                                visibility = 8;
                            }
                            progressbar.setVisibility(visibility);
                        }
                    } else
                    {
                        setStatusText(TimeFormatter.formatProgress(context, l, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.CANCELLED".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (s != null && s.length() > 0 && s.equals(getCurrentUrl()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.ERROR".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (s != null && s.length() > 0 && s.equals(getCurrentUrl()))
                {
                    String message = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.ERROR_MESSAGE");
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
     * Applies cache service events for the episode shown: download finished or already cached,
     * deleted, cancelled, error and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.LOADED".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FILENAME");
                if (s != null && (s.equals("audio_cache.dat") || s.equals("Podcast25533_cache.dat")))
                {
                    updateMenuItems();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADING".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (s != null && s.length() > 0 && s.equals(getCurrentUrl()))
                {
                    updateMenuItems();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADED".equals(s) || "com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (s != null && s.length() > 0 && s.equals(getCurrentUrl()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null)
                    {
                        int i;
                        if (isPlayingCurrentTrack())
                        {
                            i = audioService.getCurrentPosition();
                        } else
                        {
                            i = -1;
                        }
                        // The cache entry gets the service's live position when the service is on
                        // this episode; -1 here stands for no bound service or another episode,
                        // and then only the status is stored.
                        if (i != -1)
                        {
                            audioCacheService.setProgressAndStatus(s, i, CacheItem.CacheState.DOWNLOADED);
                        } else
                        {
                            audioCacheService.setStatus(s, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DELETED".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (s != null && s.length() > 0 && s.equals(getCurrentUrl()))
                {
                    setStatusText(context.getString(R.string.status_deleted));
                    // After the "deleted" notice, the regular status returns 4500 ms later, taken
                    // from the service's playback state or, when nothing is playing or paused,
                    // from the cache status.
                    if (handler != null)
                    {
                        // Restore the regular status text after the "deleted" notice has been shown
                        handler.postDelayed(new Runnable() {

                            @Override
                            public final void run()
                            {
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
                    // Toast duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(Podcast25533_Episode.this, context.getString(R.string.downloaded_file_deleted), 1).show();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.CANCELLED".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (s != null && s.length() > 0 && s.equals(getCurrentUrl()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ERROR".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI");
                if (s != null && s.length() > 0 && s.equals(getCurrentUrl()))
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
            if ("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FILE");
                if (s != null && s.length() > 0 && s.equals(getCurrentUrl()))
                {
                    String status = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.STATUS");
                    if (status != null)
                    {
                        // STATUS must be the exact name of a CacheState constant; a null status is
                        // skipped, an unknown name throws.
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
     * Follows the playback service: state changes, position ticks, track changes and errors.
     * Now-playing text changes are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED".equals(s))
            {
                s = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.STATE");
                int i = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 0);
                AudioItem audioitem = (AudioItem)intent.getParcelableExtra("com.welvovio.qari.murottal.alquran.extra.CURRENT_ITEM");
                // A state change is applied only for player type 2, and only when the playlist's
                // current index and current item both match the episode shown. Any other
                // broadcast, including one for another episode of this same playlist, resets this
                // page to stopped controls.
                if (i == 2 && playlist != null && audioitem != null && playlist.getCurrentIndex() == trackIndex && audioitem.isSameAs(playlist.getCurrentItem()))
                {
                    // valueOf throws for a null or unknown name, so the STATE extra must carry the
                    // exact name of a PlaybackState constant.
                    AudioService.PlaybackState playbackstate = AudioService.PlaybackState.valueOf(s);
                    setPlayingControls(playbackstate == AudioService.PlaybackState.Playing);
                    if (playbackstate == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlinking();
                        // resolveCacheState lets a stored cache status win, and shows PLAYING only
                        // when the cache has no entry for this URL.
                        updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    } else
                    if (playbackstate == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else
                    if (playbackstate == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else
                    if (playbackstate == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        // Buffering is shown only for cacheable items that are not in the cache;
                        // for other items the previous status text stays.
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(s) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackMenu();
                    }
                } else
                {
                    resetProgress();
                    setPlayingControls(false);
                    startBlinking();
                }
                return;
            }
            if ("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED".equals(s))
            {
                String file = intent.getStringExtra("com.welvovio.qari.murottal.alquran.extra.FILE");
                // isCurrentUrl rejects null and "", and getCurrentUrl returns "" when there is no
                // item, so no broadcast matches a page with nothing loaded.
                if (isCurrentUrl(file))
                {
                    int j = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(j);
                        setCurrentTimeText(TimeFormatter.format(j));
                    }
                    if (audioCacheService != null)
                    {
                        // The live position is also written to the cache, so it survives leaving
                        // the page and comes back through restoreProgress.
                        audioCacheService.setProgress2(file, j);
                    }
                }
                return;
            }
            if (!"com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                if ("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED".equals(s))
                {
                    int k = intent.getIntExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", -1);
                    // TRACK_INDEX defaults to -1. If the playlist has no item at the index,
                    // loadTrack leaves the page as it is. Track changes of another playlist are not
                    // this page's.
                    if (k != trackIndex && isPlaylistLoaded())
                    {
                        loadTrack(k);
                    }
                    return;
                }
                if ("com.welvovio.qari.murottal.alquran.broadcast.ERROR".equals(s) && audioService != null)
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
     * Static fields are shared by every instance of this screen.
     */
    private static boolean downloadEnabled = true;
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean audioServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean blinkVisible;
    private BlinkScheduler blinkTimer;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private MenuItem gotoCurrentTrackItem;
    private final Handler handler = new Handler();
    private int iconColor;
    private Runnable progressUpdater;
    private ServiceConnection audioCacheServiceConnection;
    private ServiceConnection audioServiceConnection;
    private boolean audioServiceBinding;
    private ImageButton playButton;
    private PauseClickListener pauseClickListener;
    private ImageButton pauseButton;
    private View buttonsView;
    private PlayClickListener playClickListener;
    private Playlist playlist;
    private ProgressBar downloadProgressBar;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private TextView statusText;
    private SeekBar seekBar;
    private int toolbarColor;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    int activityIndex;
    private int trackIndex;
    private boolean shareEnabled;
    private PlayerType playerType;

    public Podcast25533_Episode()
    {
        // -1 means no track shown and index not yet looked up; STREAM holds until onStart reads
        // the preference.
        activityIndex = -1;
        trackIndex = -1;
        shareEnabled = false;
        playerType = PlayerType.STREAM;
        iconColor = 0xdfffffff;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                if (audioService == null)
                {
                    return;
                }
                audioServiceBound = true;
                updateSeekBar();
                if (playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // When the service already holds an equal playlist, its instance is
                        // adopted, so the page and the service share one current index and one
                        // state instead of two copies that drift apart.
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
                    supportInvalidateOptionsMenu();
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
                // Without a playlist of its own, the page adopts the service's one only if it was
                // set for player type 2 and its className equals this class or contains
                // classNameFragment; the service's current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = Podcast25533_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityClassName))
                    {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                audioServiceBound = false;
                audioService = null;
            }

        };
        audioCacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheServiceBound = true;
                if (audioCacheService != null)
                {
                    // Order matters: the shared audio_cache.dat becomes the current file first,
                    // then the per-podcast Podcast25533_cache.dat is merged into it and removed.
                    // onStart repeats both calls when the binding already exists.
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Podcast25533_cache.dat");
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            updateStatusFor(item.uri);
                            boolean flag;
                            // A stored position is restored only when the service is not on this
                            // very track; otherwise the live position set by updateSeekBar would
                            // be overwritten by an older saved one.
                            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
                            {
                                flag = true;
                            } else
                            {
                                flag = false;
                            }
                            if (!flag)
                            {
                                restoreProgress(item.uri);
                            }
                        }
                        updateMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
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
                // INVISIBLE (4) rather than GONE keeps the label's space, so the row does not
                // shift on every tick.
                if (timeCurrentText != null)
                {
                    TextView textview = timeCurrentText;
                    int visibility;
                    if (blinkVisible)
                    {
                        visibility = 0;
                    } else
                    {
                        visibility = 4;
                    }
                    textview.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
                    {
                        // Only the episode being played moves the bar; while another episode
                        // plays, the chain keeps running without touching it.
                        int i = audioService.getCurrentPosition();
                        if (i > 0)
                        {
                            seekBar.setProgress(i);
                            setCurrentTimeText(TimeFormatter.format(i));
                        } else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        };
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for the URL, or cachestate when that status is NONE or no
     * cache service is bound.
     */
    private CacheItem.CacheState resolveCacheState(String s, CacheItem.CacheState cachestate)
    {
        CacheItem.CacheState cachestate1;
        if (audioCacheService != null)
        {
            cachestate1 = audioCacheService.getStatus(s);
        } else
        {
            cachestate1 = CacheItem.CacheState.NONE;
        }
        if (cachestate1 == CacheItem.CacheState.NONE)
        {
            return cachestate;
        } else
        {
            return cachestate1;
        }
    }

    /**
     * Colours the play and pause icons and the header texts. -1 means take the colour from the
     * toolbar theme; opaque white, 0xFFFFFFFF, is -1 as an int, so it cannot be asked for
     * directly. If the theme attribute is missing, the previous iconColor stays, which starts as
     * 0xDFFFFFFF (white with alpha 0xDF).
     */
    private void applyIconColor(int i)
    {
        if (i == -1)
        {
            int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                iconColor = i;
            }
        } else
        {
            iconColor = i;
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
        {
            imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(R.id.pause);
        if (imageview != null)
        {
            imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.time_current);
        if (textview != null)
        {
            textview.setTextColor(iconColor);
        }
        textview = (TextView)findViewById(R.id.status_text);
        if (textview != null)
        {
            textview.setTextColor(iconColor);
        }
        textview = (TextView)findViewById(R.id.time_total);
        if (textview != null)
        {
            textview.setTextColor(iconColor);
        }
        textview = (TextView)findViewById(R.id.track_text);
        if (textview != null)
        {
            textview.setTextColor(iconColor);
        }
        textview = (TextView)findViewById(R.id.date_text);
        if (textview != null)
        {
            textview.setTextColor(iconColor);
        }
    }

    private void startAudioService(Intent intent)
    {
        // startService comes first, so the service keeps running after this activity unbinds in
        // onStop; the bind (flag 1, BIND_AUTO_CREATE) only gives access to it. audioServiceBinding
        // keeps onStart from binding a second time while the connection is pending.
        startService(intent);
        if (!audioServiceBound)
        {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, 1);
            return;
        } else
        {
            updateSeekBar();
            return;
        }
    }

    /**
     * Adds an item only if its id is not yet in the menu, so ids stay unique.
     */
    private static void addMenuItemIfAbsent(ContextMenu contextmenu, int i, int j)
    {
        if (contextmenu.findItem(i) == null)
        {
            contextmenu.add(0, i, 0, j);
        }
    }

    /**
     * STOPPED and READY blank the label; every other state shows its display text.
     */
    private void updateStatusText(CacheItem.CacheState cachestate)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (cachestate == CacheItem.CacheState.STOPPED || cachestate == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            } else
            {
                statusText.setText(cachestate.getDisplayText(this));
            }
        }
    }

    /**
     * Starts the episode at trackIndex in a way that depends on the item and the player type.
     * Local and stream-only items always play directly. Supported cacheable items play from the
     * cache when cached, stream when the mode is STREAM, and otherwise go to download(url, true)
     * if a download may start. Items that fit none of these do nothing. When the cache service is
     * bound, each path first stores the seek bar position as the item's progress, so playback
     * resumes from there.
     */
    private void playWithMode(PlayerType playertype)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }
        // The service gets this playlist before the PLAY intent is sent, so TRACK_INDEX refers to
        // the same list on both sides.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.errorCount = 0;
        }
        AudioItem audioitem = playlist.getItem(trackIndex);
        if (audioitem == null)
        {
            return;
        }
        if (audioitem.isAsset() || audioitem.type.isLiveStream())
        {
            Intent intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);
            int i = getSeekPosition();
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_TO", i);
            if (audioCacheService != null)
            {
                audioCacheService.setProgress2(audioitem.uri, i);
            }
            updateStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        } else
        if (audioitem.type != AudioItem.TrackType.PODCAST && audioitem.isRemote())
        {
            if (audioCacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
                return;
            }
            CacheItem.CacheState cachestate;
            if (audioCacheService.isCached(audioitem.uri))
            {
                Intent intent1 = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent1.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
                intent1.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);
                int j = getSeekPosition();
                intent1.putExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_TO", j);
                audioCacheService.setProgress2(audioitem.uri, j);
                // A cached file that the service is currently streaming for this URL keeps the
                // STREAMING label.
                if (audioService != null && audioService.getCurrentItem() != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isStreaming())
                {
                    cachestate = CacheItem.CacheState.STREAMING;
                } else
                {
                    cachestate = CacheItem.CacheState.PLAYING;
                }
                updateStatusText(cachestate);
                startAudioService(intent1);
            } else
            if (playertype == PlayerType.STREAM)
            {
                Intent intent2 = new Intent("com.welvovio.qari.murottal.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent2.putExtra("com.welvovio.qari.murottal.alquran.extra.TRACK_INDEX", trackIndex);
                intent2.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);
                int k = getSeekPosition();
                intent2.putExtra("com.welvovio.qari.murottal.alquran.extra.SEEK_TO", k);
                audioCacheService.setProgress2(audioitem.uri, k);
                // The reverse case: an uncached URL that the service is playing locally is
                // labelled PLAYING rather than STREAMING.
                if (audioService != null && audioService.getCurrentItem() != null && isCurrentUrl(audioService.getCurrentItem().uri) && !audioService.isStreaming())
                {
                    cachestate = CacheItem.CacheState.PLAYING;
                } else
                {
                    cachestate = CacheItem.CacheState.STREAMING;
                }
                updateStatusText(cachestate);
                startAudioService(intent2);
            } else
            if (canDownload(audioitem.uri))
            {
                String url = audioitem.uri;
                if (url == null || url.length() <= 0)
                {
                    return;
                }
                if (!ConnectionPolicy.isAllowed())
                {
                    Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
                    return;
                }
                audioCacheService.setProgress2(audioitem.uri, getSeekPosition());
                if (!audioCacheService.download(url, true))
                {
                    Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
                }
            }
        }
    }

    /**
     * true means playing: pause is visible, play is GONE, and a tap anywhere on the buttons area
     * pauses. false is the reverse, and a tap plays.
     */
    private void setPlayingControls(boolean flag)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            View view = buttonsView;
            android.view.View.OnClickListener listener;
            if (flag)
            {
                listener = pauseClickListener;
            } else
            {
                listener = playClickListener;
            }
            view.setOnClickListener(listener);
        }
        int i;
        if (playButton != null)
        {
            ImageButton imagebutton = playButton;
            if (flag)
            {
                i = 8;
            } else
            {
                i = 0;
            }
            imagebutton.setVisibility(i);
        }
        if (pauseButton != null)
        {
            ImageButton imagebutton1 = pauseButton;
            if (flag)
            {
                i = 0;
            } else
            {
                i = 8;
            }
            imagebutton1.setVisibility(i);
        }
    }

    /**
     * A download may start only when the cache service is bound and the URL is not queued,
     * downloading, downloaded or playing.
     */
    private boolean canDownload(String s)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState cachestate = audioCacheService.getStatus(s);
        return cachestate != CacheItem.CacheState.QUEUED && cachestate != CacheItem.CacheState.DOWNLOADING && cachestate != CacheItem.CacheState.DOWNLOADED && cachestate != CacheItem.CacheState.PLAYING;
    }

    /**
     * Shows playlist item i and makes it the current trackIndex. An index for which the playlist
     * returns no item leaves the page unchanged. trackIndex is set before anything else because
     * getCurrentUrl, the menu checks and syncPlaybackState all read it.
     */
    private void loadTrack(int i)
    {
        if (playlist == null)
        {
            return;
        }
        AudioItem audioitem = playlist.getItem(i);
        if (audioitem == null)
        {
            return;
        }
        trackIndex = i;
        String s = audioitem.title;
        String s1 = audioitem.description;
        String s3 = "";
        if (audioitem.date != null && audioitem.date.length() > 0)
        {
            Date date = DateParser.parse(audioitem.date);
            Date date1 = new Date();
            if (date != null)
            {
                // Relative date with minute resolution (60000 ms); 0x50000 is
                // FORMAT_ABBREV_RELATIVE | FORMAT_ABBREV_MONTH. A date DateParser cannot read is
                // shown as it stands.
                s3 = DateUtils.getRelativeTimeSpanString(date.getTime(), date1.getTime(), 60000L, 0x50000).toString();
            } else
            {
                s3 = audioitem.date;
            }
        }
        TextView textview = (TextView)findViewById(R.id.title_text);
        if (textview != null)
        {
            textview.setText(s);
        }
        textview = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // Shown 1-based: trackIndex 0 in a playlist of 12 gives "1" and "12".
            String s2 = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
            if (textview != null)
            {
                textview.setText(s2);
                textview.setVisibility(0);
            }
        } else
        if (textview != null)
        {
            textview.setVisibility(8);
        }
        textview = (TextView)findViewById(R.id.date_text);
        if (s3 != null && s3.length() > 0)
        {
            if (textview != null)
            {
                textview.setText(s3);
                textview.setVisibility(0);
            }
        } else
        if (textview != null)
        {
            textview.setVisibility(8);
        }
        textview = (TextView)findViewById(R.id.description_text);
        if (textview != null)
        {
            // A null description shows the no_description text; an empty one stays empty.
            textview.setText(s1 == null ? getString(R.string.no_description) : s1);
        }
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if ("".length() > 0)
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(0);
            }
            if (artistLine != null)
            {
                artistLine.setVisibility(0);
            }
            if (artistText != null)
            {
                artistText.setText("");
                artistText.setVisibility(0);
            }
        } else
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(8);
            }
            if (artistLine != null)
            {
                artistLine.setVisibility(8);
            }
            if (artistText != null)
            {
                artistText.setVisibility(8);
            }
        }
        updateStatusFor(audioitem.uri);
        // The download progress bar stays only while this URL is downloading.
        if (getCacheStatus(audioitem.uri) != CacheItem.CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }
        restoreProgress(audioitem.uri);
        if (audioitem.duration > 0)
        {
            setTotalTimeText(TimeFormatter.format(audioitem.duration * 1000));
            if (getSeekBar() != null)
            {
                // The bar counts milliseconds: duration is in seconds, so a 95 s episode gives a
                // max of 95000. updateSeekBar later sets the max from the service's duration, so
                // both must use the same unit.
                seekBar.setMax(audioitem.duration * 1000);
            }
        }
        updateGotoTrackMenu();
        updateMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
        Analytics.logEvent((new StringBuilder("Podcast (")).append(SourceNames.getSourceName(this, SourceNames.getDefaultSourceId(this))).append(")").toString(), "Show Track", s);
    }

    /**
     * True when the service holds an equal playlist, whatever track it is on.
     */
    private boolean isPlaylistLoaded()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String s)
    {
        if (audioCacheService == null)
        {
            return false;
        } else
        {
            return audioCacheService.getStatus(s) == CacheItem.CacheState.DOWNLOADING;
        }
    }

    /**
     * Compares the playlist's own current index with the episode shown.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String s)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState cachestate = audioCacheService.getStatus(s);
        return cachestate == CacheItem.CacheState.QUEUED || cachestate == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistLoaded: same playlist, and the service's track is the one shown.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentUrl(String s)
    {
        return s != null && s.length() > 0 && s.equals(getCurrentUrl());
    }

    private CacheItem.CacheState getCacheStatus(String s)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(s);
        } else
        {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache entry is marked
     * PAUSED before the PAUSE intent is sent.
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
     * Returns 0 when the seek bar is not in the layout.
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

    private void setStatusText(String s)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(s);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUrl()
    {
        String s2 = "";
        String s = s2;
        if (playlist != null)
        {
            AudioItem audioitem = playlist.getItem(trackIndex);
            s = s2;
            if (audioitem != null)
            {
                s = audioitem.uri;
            }
        }
        return s;
    }

    private void updateStatusFor(String s)
    {
        if (audioCacheService != null)
        {
            updateStatusText(audioCacheService.getStatus(s));
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(8);
        }
    }

    /**
     * A stored position of 0 or less leaves the seek bar as it is.
     */
    private void restoreProgress(String s)
    {
        if (audioCacheService != null)
        {
            int i = audioCacheService.getProgress(s);
            if (i > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(i);
                setCurrentTimeText(TimeFormatter.format(i));
            }
        }
    }

    private void updateGotoTrackMenu()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean flag = gotoCurrentTrackItem.isVisible();
            boolean flag1;
            // Shown when the service holds this playlist and its current track differs from the
            // one on screen.
            if (audioService != null && trackIndex != -1 && isPlaylistLoaded() && !isCurrentTrack())
            {
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            if (flag != flag1)
            {
                gotoCurrentTrackItem.setVisible(flag1);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String s)
    {
        if (timeTotalText == null)
        {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null)
        {
            timeTotalText.setText(s);
        }
    }

    /**
     * Visibility is written only when it changes, and the menu is invalidated once at the end, so
     * repeated broadcasts do not keep rebuilding it. onPrepareOptionsMenu recomputes these items
     * on each invalidation, so both places need the same rules.
     */
    private void updateMenuItems()
    {
        boolean changed = false;
        if (audioCacheService != null && playlist != null)
        {
            String s = getCurrentUrl();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean flag1;
            // The three download actions apply only to cacheable items that are not yet in the
            // cache.
            if (audioitem != null && audioitem.isRemote() && !audioCacheService.isCached(s))
            {
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            if (downloadItem != null)
            {
                boolean flag2 = downloadItem.isVisible();
                boolean flag3;
                if (flag1 && canDownload(s))
                {
                    flag3 = true;
                } else
                {
                    flag3 = false;
                }
                if (flag2 != flag3)
                {
                    downloadItem.setVisible(flag3);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean flag4 = cancelDownloadItem.isVisible();
                boolean flag5;
                if (flag1 && isDownloading(s))
                {
                    flag5 = true;
                } else
                {
                    flag5 = false;
                }
                if (flag4 != flag5)
                {
                    cancelDownloadItem.setVisible(flag5);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean flag6 = deleteItem.isVisible();
                boolean flag7;
                if (audioitem != null && audioitem.isRemote() && audioCacheService.isCached(getCurrentUrl()))
                {
                    flag7 = true;
                } else
                {
                    flag7 = false;
                }
                if (flag6 != flag7)
                {
                    deleteItem.setVisible(flag7);
                    changed = true;
                }
            }
        } else
        {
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

    private void setCurrentTimeText(String s)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null)
        {
            timeCurrentText.setText(s);
        }
    }

    /**
     * Mirrors the service's current playback state into the controls and the status line.
     * Preparing only shows the buffering text, and only for cacheable items not yet cached; any
     * other state leaves the status text as it is.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
        {
            return;
        }
        setPlayingControls(audioService.isPlaying());
        AudioService.PlaybackState playbackstate = audioService.getState();
        CacheItem.CacheState cachestate;
        if (playbackstate == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startBlinking();
            cachestate = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
        } else
        if (playbackstate == AudioService.PlaybackState.Paused)
        {
            stopBlinking();
            cachestate = CacheItem.CacheState.PAUSED;
        } else
        if (playbackstate == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startBlinking();
            cachestate = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
        } else
        {
            if (playbackstate == AudioService.PlaybackState.Preparing)
            {
                startBlinking();
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null && audioitem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioitem.uri)))
                    {
                        setStatusText(getString(R.string.buffering));
                    }
                    return;
                }
            }
            return;
        }
        updateStatusText(cachestate);
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar()
    {
        // The bar is looked up on every call rather than taken from the field, since onStop clears
        // that field; the change listener is attached again each time.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService == null)
        {
            return;
        }
        boolean flag;
        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
        {
            flag = true;
        } else
        {
            flag = false;
        }
        if (audioService.hasTrack() && flag)
        {
            seekBar.setMax(audioService.getDuration());
            int i = audioService.getCurrentPosition();
            String s;
            if (i > 0)
            {
                seekBar.setProgress(i);
                s = TimeFormatter.format(i);
            } else
            {
                seekBar.setProgress(0);
                s = "0:00";
            }
            setCurrentTimeText(s);
            i = audioService.getDuration();
            if (i > 0)
            {
                s = TimeFormatter.format(i);
            } else
            {
                s = "0:00";
            }
            setTotalTimeText(s);
            // The updater reposts itself every 1000 ms only while playing; a paused or stopped
            // service ends the chain.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else
        {
            AudioItem audioitem;
            if (playlist != null)
            {
                audioitem = playlist.getItem(trackIndex);
            } else
            {
                audioitem = null;
            }
            if (audioCacheService != null && audioitem != null)
            {
                int j = audioCacheService.getProgress(audioitem.uri);
                String s1;
                if (j > 0)
                {
                    seekBar.setProgress(j);
                    s1 = TimeFormatter.format(j);
                } else
                {
                    seekBar.setProgress(0);
                    s1 = "0:00";
                }
                setCurrentTimeText(s1);
            } else
            {
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekbar, int i, boolean flag1)
            {
                // Only user drags count; setProgress calls from the updater and the receivers also
                // fire this callback, with flag1 false, and must not seek. The service seeks only
                // when it holds this playlist at this track; otherwise the position is just
                // stored, and the next play sends it as SEEK_TO.
                if (flag1 && audioService != null)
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
                        audioService.seekTo(i);
                    }
                    setCurrentTimeText(TimeFormatter.format(i));
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(getCurrentUrl(), i);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar)
            {
            }

        });
        setPlayingControls(audioService.isPlaying() && flag);
    }

    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Needs timeCurrentText, which only setCurrentTimeText looks up, so blinking cannot start
     * before a time has been shown once. The label is made visible as blinking starts.
     */
    private void startBlinking()
    {
        if (blinkTimer != null && timeCurrentText != null)
        {
            blinkTimer.start();
            timeCurrentText.setVisibility(0);
        }
    }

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
     * Ids 11 to 19 are the ones added in onCreateContextMenu, and both places must change
     * together. Cases that break (11, 14, 15) go on to log a Play event; the rest return at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        PlayerType playertype;
        Intent intent;
        switch (menuitem.getItemId())
        {
        default:
            return super.onContextItemSelected(menuitem);

        case 11:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null)
                {
                    // Each download-and-play request takes a new id from RequestCodes.next()
                    // for its PendingIntent.
                    int i = RequestCodes.next();
                    PendingIntent pendingintent = Podcast25533.getPlayPendingIntent(this, playlist, trackIndex, audioitem.title, i);
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(getCurrentUrl(), false, true, pendingintent);
                        break;
                    }
                    // Without a bound cache service, the same request goes out as a DOWNLOAD
                    // intent carrying the autoplay flag and the PendingIntent.
                    intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", true);
                    intent.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY_INTENT", pendingintent);
                    startService(intent);
                    break;
                }
            }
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

        case 14:
            playertype = PlayerType.STREAM;
            playWithMode(playertype);
            break;

        case 15:
            playertype = playerType;
            playWithMode(playertype);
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

        case 18:
            // Rewinds the service's current item, which may not be the one shown; the seek bar is
            // reset only when it is.
            if (isPlaylistLoaded())
            {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem audioitem1 = playlist.getCurrentItem();
                    if (audioitem1 != null)
                    {
                        audioCacheService.setProgress2(audioitem1.uri, 0);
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

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast25533_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
            {
                viewstub.setVisibility(8);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
            int[] arrays = new int[] {
                R.array.activity_000_classes, R.array.hidden_activity_classes
            };
            int index = -1;
            search:
            for (int i = 0; i < 2; i++)
            {
                String[] classNames = getResources().getStringArray(arrays[i]);
                String s = (new StringBuilder()).append(getPackageName()).append(".").toString();
                int j = classNames.length;
                for (int k = 0; k < j; k++)
                {
                    if ("com.welvovio.qari.murottal.alquran.Podcast25533".equals((new StringBuilder()).append(s).append(classNames[k]).toString()))
                    {
                        index = k;
                        break search;
                    }
                }
            }
            activityIndex = index;
        }
        if (bundle != null)
        {
            // "Track" is the key written in onSaveInstanceState.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int i1 = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25533_PlaylistManager.getCurrentPlaylist();
                loadTrack(i1);
            }
        }
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        // -1 makes applyIconColor read the colour from the toolbar theme.
        applyIconColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        if (contextmenu == null)
        {
            return;
        }
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        // From here on audioCacheService is non-null, which the isCached call at the end relies
        // on.
        if (audioCacheService == null || playlist == null)
        {
            return;
        }
        AudioItem audioitem = playlist.getItem(trackIndex);
        if (audioitem != null && audioitem.isRemote() && !audioCacheService.isCached(getCurrentUrl()))
        {
            if (downloadEnabled && canDownload(getCurrentUrl()))
            {
                addMenuItemIfAbsent(contextmenu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(contextmenu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUrl()))
            {
                addMenuItemIfAbsent(contextmenu, 13, R.string.audio_context_menu_cancel_download);
            }
            String s = getCurrentUrl();
            boolean flag1;
            CacheItem.CacheState cachestate;
            // Stream is offered unless the URL is already streaming, downloading, downloaded,
            // playing or paused.
            if (audioCacheService != null && (cachestate = audioCacheService.getStatus(s)) != CacheItem.CacheState.STREAMING && cachestate != CacheItem.CacheState.DOWNLOADING && cachestate != CacheItem.CacheState.DOWNLOADED && cachestate != CacheItem.CacheState.PLAYING && cachestate != CacheItem.CacheState.PAUSED)
            {
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            if (flag1)
            {
                addMenuItemIfAbsent(contextmenu, 14, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying())
            {
                addMenuItemIfAbsent(contextmenu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItemIfAbsent(contextmenu, 17, R.string.audio_context_menu_stop);
            }
        } else
        if (audioService == null)
        {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying())
            {
                addMenuItemIfAbsent(contextmenu, 15, R.string.audio_context_menu_play);
            }
        } else
        {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying())
            {
                addMenuItemIfAbsent(contextmenu, 15, R.string.audio_context_menu_play);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying())
            {
                addMenuItemIfAbsent(contextmenu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItemIfAbsent(contextmenu, 17, R.string.audio_context_menu_stop);
            }
        }
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItemIfAbsent(contextmenu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isCached(getCurrentUrl()))
        {
            addMenuItemIfAbsent(contextmenu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                menuitem.setShowAsAction(2);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            // The playlist is replaced only when the manager has one, and a track is loaded only
            // when TRACK_INDEX is given.
            Playlist newPlaylist = Podcast25533_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            int i = intent.getIntExtra("TRACK_INDEX", -1);
            if (i != -1)
            {
                loadTrack(i);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        Intent intent;
        switch (menuitem.getItemId())
        {
        default:
            return super.onOptionsItemSelected(menuitem);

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
                Intent intent1 = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent1.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", getCurrentUrl());
                startService(intent1);
            }
            return true;

        case R.id.download:
            if (audioCacheService != null)
            {
                audioCacheService.download(getCurrentUrl(), false);
            } else
            {
                Intent intent2 = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.welvovio.qari.murottal.alquran.extra.FROM_URI", getCurrentUrl());
                intent2.putExtra("com.welvovio.qari.murottal.alquran.extra.AUTOPLAY", false);
                startService(intent2);
            }
            return true;

        case R.id.goto_current_track:
            if (playlist != null)
            {
                int i = playlist.getCurrentIndex();
                if (i != -1)
                {
                    loadTrack(i);
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, 1).show();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            return true;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

        case R.id.rewind:
            if (isPlaylistLoaded())
            {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem audioitem = playlist.getCurrentItem();
                    if (audioitem != null)
                    {
                        audioCacheService.setProgress2(audioitem.uri, 0);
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
            // Builds "title (artist, album, date) url", leaving out empty parts with their
            // separators. With title T, no artist, album B and a readable date, the text is "T (B,
            // <date>) <url>". Without a playlist, the activity title is shared instead.
            String s = "";
            String s1 = getTitle().toString();
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null)
                {
                    String s3 = audioitem.title;
                    String s4 = audioitem.artist;
                    String s5 = audioitem.album;
                    String s6 = audioitem.date;
                    boolean flag;
                    boolean flag1;
                    boolean flag2;
                    if (s4 != null && s4.length() > 0)
                    {
                        flag = true;
                    } else
                    {
                        flag = false;
                    }
                    if (s5 != null && s5.length() > 0)
                    {
                        flag1 = true;
                    } else
                    {
                        flag1 = false;
                    }
                    if (s6 != null && s6.length() > 0)
                    {
                        flag2 = true;
                    } else
                    {
                        flag2 = false;
                    }
                    if (flag || flag1 || flag2)
                    {
                        String s2 = (new StringBuilder()).append(s3).append(" (").toString();
                        if (flag)
                        {
                            s2 = (new StringBuilder()).append(s2).append(s4).toString();
                            if (flag1)
                            {
                                s2 = (new StringBuilder()).append(s2).append(", ").append(s5).toString();
                            }
                            if (flag2)
                            {
                                Date date = DateParser.parse(s6);
                                if (date != null)
                                {
                                    // 0x80010 is FORMAT_SHOW_DATE | FORMAT_ABBREV_ALL.
                                    s2 = (new StringBuilder()).append(s2).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), 0x80010)).toString();
                                }
                            }
                        } else
                        if (flag1)
                        {
                            s2 = (new StringBuilder()).append(s2).append(s5).toString();
                            if (flag2)
                            {
                                Date date = DateParser.parse(s6);
                                if (date != null)
                                {
                                    s2 = (new StringBuilder()).append(s2).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), 0x80010)).toString();
                                }
                            }
                        } else
                        if (flag2)
                        {
                            Date date1 = DateParser.parse(s6);
                            if (date1 != null)
                            {
                                s2 = (new StringBuilder()).append(s2).append(DateUtils.formatDateTime(this, date1.getTime(), 0x80010)).toString();
                            }
                        }
                        s3 = (new StringBuilder()).append(s2).append(")").toString();
                    }
                    String s7 = (new StringBuilder()).append(s3).append(" ").toString();
                    s = (new StringBuilder()).append(s7).append(audioitem.uri).toString();
                }
                s1 = s;
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, s1));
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean flag = true;
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean flag2 = playlist.isSamePlaylist(audioService.getPlaylist());
                int i = playlist.getCurrentIndex();
                MenuItem menuitem = gotoCurrentTrackItem;
                boolean flag1;
                // Visible only for the service's playlist when its current index is valid and
                // differs from the episode shown.
                if (flag2 && i != -1 && i != trackIndex)
                {
                    flag1 = true;
                } else
                {
                    flag1 = false;
                }
                menuitem.setVisible(flag1);
            } else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // This also depends on downloadEnabled, and Cancel is shown for queued as well as
        // downloading URLs.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String s = getCurrentUrl();
            AudioItem audioitem = playlist.getItem(trackIndex);
            boolean flag3;
            if (audioitem != null && audioitem.isRemote() && !audioCacheService.isCached(s))
            {
                flag3 = true;
            } else
            {
                flag3 = false;
            }
            if (downloadItem != null)
            {
                boolean flag4;
                if (flag3 && canDownload(s))
                {
                    flag4 = true;
                } else
                {
                    flag4 = false;
                }
                downloadItem.setVisible(flag4);
            }
            if (cancelDownloadItem != null)
            {
                boolean flag5;
                if (flag3 && isQueuedOrDownloading(s))
                {
                    flag5 = true;
                } else
                {
                    flag5 = false;
                }
                cancelDownloadItem.setVisible(flag5);
            }
            if (deleteItem != null)
            {
                if (audioitem == null || !audioitem.isRemote() || !audioCacheService.isCached(getCurrentUrl()))
                {
                    flag = false;
                }
                deleteItem.setVisible(flag);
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
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Intent intent;
        if (playlist == null)
        {
            // The manager's playlist is taken only when none is set yet. A trackIndex kept from
            // saved state or an earlier start takes priority over the intent's TRACK_INDEX.
            playlist = Podcast25533_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            } else
            {
                intent = getIntent();
                if (intent != null)
                {
                    int i = intent.getIntExtra("TRACK_INDEX", -1);
                    if (i != -1)
                    {
                        loadTrack(i);
                    }
                }
            }
        }
        // The player type is read again on each start, so a preference change applies on return to
        // this page.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE alone does not start the service, so it can stop again
        // when unbound unless something started it, as startAudioService does on play.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            intent = new Intent("com.welvovio.qari.murottal.alquran.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.welvovio.qari.murottal.alquran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, 1);
        }
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            intent = new Intent("com.welvovio.qari.murottal.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is both started and bound, with flags 65, that is BIND_AUTO_CREATE
            // | BIND_IMPORTANT.
            bindService(intent, audioCacheServiceConnection, 65);
        } else
        if (cacheServiceBound && audioCacheService != null)
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast25533_cache.dat");
        }
        IntentFilter intentfilter;
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so each start registers each receiver exactly once.
        if (audioServiceReceiver == null)
        {
            intentfilter = new IntentFilter("com.welvovio.qari.murottal.alquran.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (fileDownloaderReceiver == null)
        {
            intentfilter = new IntentFilter("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.PROGRESS");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentfilter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            intentfilter = new IntentFilter("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADED");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DELETED");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.CANCELLED");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.ERROR");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.LOADED");
            intentfilter.addAction("com.welvovio.qari.murottal.alquran.AudioCache.broadcast.DOWNLOADING");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentfilter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The save is requested while audioCacheService still points at the bound service; the
        // field is cleared a few lines below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            // Clearing both the bound and the binding flag lets the next onStart bind again.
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
        // These two views are looked up again after a restart; the other view fields are kept.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // -1 means no swatch colour. The backgrounds are then left as they are, but the icon
        // colour is still applied.
        if (i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
            linearlayout = (LinearLayout)findViewById(R.id.episode_header);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(j);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }
}
