/*
 * Runs playlist work on the IntentService worker thread, one Intent at a time: it loads a playlist
 * file, expands the current playlist with tracks from string-array resources, and saves a playlist
 * back to a file. Each step records its progress as a PlaylistStatus in a field and in private
 * SharedPreferences, so the static helpers can report progress to other components without a
 * service instance. Results go out as local broadcasts carrying the filename, the playlist id or a
 * status name. A loaded or expanded playlist also becomes the static current playlist, which
 * EXPAND and SAVE then read. A cancel Intent is handled in onStartCommand on the main thread, and
 * it flags the loader and builder that the worker is using.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio192777_PlaylistManager extends IntentService
{
	/**
	 * Action names and broadcast names both start with this prefix, so a receiver can tell them
	 * apart only by the "action." or "broadcast." part that follows.
	 */
	private static final String ACTION_PREFIX = "com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager.";

	public static final String ACTION_LOAD = Audio192777_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = Audio192777_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = Audio192777_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = Audio192777_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use a prefix that differs from the action prefix, so senders should use these
	 * constants rather than build the keys.
	 */
	public static final String EXTRA_FILENAME = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
	 * absent, onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * This preferences file is shared by getStatus and persistStatus, and both use the single key
	 * "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.welvovio.qari.murottal.alquran.Audio192777.PlaylistManager";

	public static final String BROADCAST_PREFIX = Audio192777_PlaylistManager.ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = Audio192777_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Audio192777_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = Audio192777_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio192777_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = Audio192777_PlaylistManager.BROADCAST_PREFIX + "ERROR";

	/**
	 * Static, so its value outlives any one service instance. Successful LOAD and EXPAND results
	 * replace it, and EXPAND and SAVE both work on whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The worker thread writes these fields, and onStartCommand and onDestroy read them on the
	 * main thread. Volatile makes the worker's writes visible there.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * updateStatus keeps this in-memory copy equal to the persisted value. The broadcasts read it
	 * for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel Intent and never cleared here. LOAD checks it after loading, and EXPAND
	 * checks it before building.
	 */
	private volatile boolean cancelled;

	public Audio192777_PlaylistManager()
	{
		super("Audio192777_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return Audio192777_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * A max age of 0 disables the staleness check, so a load started this way accepts a file of
	 * any age.
	 */
	static Intent createLoadIntent(final Context context, final String filenameWithExtension)
	{
		final Intent intent = new Intent(Audio192777_PlaylistManager.ACTION_LOAD, null, context, Audio192777_PlaylistManager.class);
		intent.putExtra(Audio192777_PlaylistManager.EXTRA_FILENAME, filenameWithExtension);
		intent.putExtra(Audio192777_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio192777_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio192777_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it reports the last status any instance wrote, even after
	 * that instance has stopped. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio192777_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final String statusKey = "STATUS";
			if (preferences.contains(statusKey))
			{
				status = PlaylistStatus.valueOf(preferences.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return Audio192777_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here because an expand can go straight on to save in the same worker call.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio192777_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio192777_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onHandleIntent sends every broadcast through this manager, so it must be set before any
		// work runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread as each Intent arrives, before IntentService queues it.
		// That lets cancel reach work already in progress instead of waiting behind it in the
		// queue.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio192777_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.playlistLoader != null)
				{
					// The worker's loader then reports isCancelled(), which both loadPlaylist and
					// the LOAD branch check.
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.playlistBuilder != null)
				{
					this.playlistBuilder.cancel();
				}

				this.stopSelf();
			}
		}

		// The cancel Intent is still passed to super, and onHandleIntent ignores that action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// If we're saving, allow it to run to completion; otherwise cancel any loading in progress.
		if (this.status != PlaylistStatus.SAVING)
		{
			// Only the reading and parsing phases are cancelled. While status is SAVING, the
			// loader is left alone so the file write can finish.
			if (this.playlistLoader != null && (this.playlistLoader.isReading() || this.playlistLoader.isParsing()))
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Cancel any building that's in progress.
		if (this.playlistBuilder != null && (this.playlistBuilder.isAddingTracks() || this.playlistBuilder.isBuilding()))
		{
			this.playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio192777_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Persisted before the filename is checked, so isLoadingOrExpanding turns true as
				// soon as work starts.
				this.updateStatus(PlaylistStatus.LOADING);

				final String filenameWithExtension = intent.getStringExtra(Audio192777_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(Audio192777_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// For a null filename, broadcastError leaves out the filename extra.
				if (filenameWithExtension == null || "".equals(filenameWithExtension))
				{
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filenameWithExtension, null);
					return;
				}

				final Playlist playlist = this.loadPlaylist(filenameWithExtension, maxAgeMilliSecs);

				// Any of the three cancel flags discards the result, even a playlist that loaded
				// fully.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))
				{
					this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filenameWithExtension, null);
					return;
				}

				// A null result leaves the cause in status: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist != null)
				{
					if (playlist != null)
					{
						// AudioService is told first. currentPlaylist is then set before the
						// broadcast is sent, so receivers calling getCurrentPlaylist see the new
						// playlist. Status stays FRESH, as loadPlaylist set it.
						AudioService.onPlaylistLoaded(playlist);
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(Audio192777_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio192777_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra(Audio192777_PlaylistManager.EXTRA_FILENAME, filenameWithExtension);
						loadedIntent.putExtra(Audio192777_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Audio192777_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING or LOADING.
					notLoadedIntent.putExtra(Audio192777_PlaylistManager.EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(Audio192777_PlaylistManager.EXTRA_FILENAME, filenameWithExtension);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (Audio192777_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				this.updateStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a current playlist from an earlier load or from
				// setCurrentPlaylist. Without one, the outer else reports ERROR_EXPANDING with no
				// id.
				final Playlist playlistToExpand = Audio192777_PlaylistManager.getCurrentPlaylist();
				if (playlistToExpand != null)
				{
					int saveAfterExpanding = 0;

					final String playlistId = playlistToExpand.id;
					// Callers must pass all four array ids. A missing one defaults to 0, which
					// getStringArray cannot resolve to an array.
					final int filesResId = intent.getIntExtra(Audio192777_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio192777_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio192777_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio192777_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameWithExtension = intent.getStringExtra(Audio192777_PlaylistManager.EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not empty. A
					// null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filenameWithExtension))
					{
						if (intent.getBooleanExtra(Audio192777_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false))
						{
							saveAfterExpanding = 1;
						}
					}

					final Playlist newPlaylist;
					// A cancel that arrived before building starts stops the work here, before any
					// resources are read.
					if (this.cancelled)
					{
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						newPlaylist = null;
						return;
					}
					else if (playlistToExpand != null)
					{
						final Resources res = this.getResources();
						if (res != null)
						{
							// The new builder copies the old playlist's id and metadata, and its
							// tracks come from the four resource arrays. Storing it in the field
							// lets onStartCommand and onDestroy cancel the build.
							this.playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (this.playlistBuilder != null)
							{
								this.playlistBuilder.description = playlistToExpand.description;
								this.playlistBuilder.image = playlistToExpand.image;
								this.playlistBuilder.activityClassName = playlistToExpand.activityClassName;
								this.playlistBuilder.author = playlistToExpand.author;
								this.playlistBuilder.category = playlistToExpand.category;
								final String[] fileUrls = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								newPlaylist = this.playlistBuilder.addTracks(fileUrls, titles, descriptions, trackTypes).build();
							}
							else
							{
								newPlaylist = null;
							}
						}
						else
						{
							newPlaylist = null;
						}
					}
					else
					{
						newPlaylist = null;
					}

					// A builder cancelled during the build yields CANCELLED_EXPANDING, whatever
					// build() returned.
					if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())
					{
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}

					if (newPlaylist != null)
					{
						this.updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(Audio192777_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before broadcasting, so a following
							// SAVE writes the expanded version.
							Audio192777_PlaylistManager.currentPlaylist = newPlaylist;
							expandedIntent.putExtra(Audio192777_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding != 0)
						{
							// Runs in the same worker call, moving status from EXPANDED to SAVING
							// and then to SAVED or ERROR_SAVING, with the matching broadcast.
							this.savePlaylist(newPlaylist, filenameWithExtension);
						}

						return;
					}

					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else
				{
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Audio192777_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// The current playlist may be null here. savePlaylist then reports ERROR_SAVING.
				this.updateStatus(PlaylistStatus.SAVING);

				final Playlist currentPlaylist = Audio192777_PlaylistManager.getCurrentPlaylist();
				final String filenameWithExtension = intent.getStringExtra(Audio192777_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filenameWithExtension);
			}
			else if (Audio192777_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough.
	 * Otherwise it returns null and leaves the reason in status. Example: with now 10,000, a file
	 * timestamp of 4,000 and a max age of 5,000, the age is 6,000, which is over the limit, so the
	 * result is STALE.
	 */
	private Playlist loadPlaylist(final String filenameWithExtension, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try
			{
				// now is taken before reading, so time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filenameWithExtension);
				// If the load is cancelled, status stays LOADING, and the caller's cancel check
				// reports it.
				if (!this.playlistLoader.isCancelled())
				{
					if (!this.playlistLoader.hasFailed())
					{
						final long age = now - this.playlistLoader.timestamp;
						// A negative age, meaning a timestamp in the future, is also treated as
						// stale.
						if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
						{
							this.updateStatus(PlaylistStatus.STALE);
						}
						else
						{
							playlist = this.playlistLoader.createPlaylist(this);
							this.updateStatus(PlaylistStatus.FRESH);
						}
					}
					else
					{
						this.updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				this.updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException
	 * during the write, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filenameWithExtension)
	{
		if ((playlistToSave != null) && (filenameWithExtension != null) && (!"".equals(filenameWithExtension)))
		{
			this.updateStatus(PlaylistStatus.SAVING);
			// A new loader that wraps the playlist replaces the field, and onDestroy does not
			// cancel it while status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.playlistLoader != null)
			{
				try
				{
					this.playlistLoader.save(this, filenameWithExtension);
					this.updateStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filenameWithExtension);
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		this.updateStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filenameWithExtension, null);
	}

	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * they are non-null, so receivers must check for each one.
	 */
	private void broadcastError(final String filenameWithExtension, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Audio192777_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio192777_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filenameWithExtension != null)
		{
			errorIntent.putExtra(Audio192777_PlaylistManager.EXTRA_FILENAME, filenameWithExtension);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(Audio192777_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(final String filenameWithExtension)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(Audio192777_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Audio192777_PlaylistManager.EXTRA_FILENAME, filenameWithExtension);
		this.broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The field is set before the value is persisted, so the next broadcast's status extra matches
	 * what getStatus will read.
	 */
	private void updateStatus(final PlaylistStatus newStatus)
	{
		this.status = newStatus;
		this.persistStatus("STATUS", newStatus);
	}

	private void persistStatus(final String key, final PlaylistStatus value)
	{
		final SharedPreferences preferences = this.getSharedPreferences(Audio192777_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes before returning, so a getStatus call right afterwards sees the
				// new value. This blocks only the worker thread.
				editor.commit();
			}
		}
	}
}
