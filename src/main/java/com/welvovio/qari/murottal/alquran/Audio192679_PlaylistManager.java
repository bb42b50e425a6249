/*
 * Runs playlist loading, expanding and saving as queued requests on a background worker, and
 * reports each outcome through local broadcasts and a status string kept in shared preferences. A
 * LOAD request reads a file through Playlist.PlaylistLoader and checks its age. On success it
 * hands the result to AudioService and stores it as the static current playlist. EXPAND rebuilds
 * that current playlist from four string-array resources with Playlist.PlaylistBuilder and may
 * then save it, while SAVE writes the current playlist to a file. The static is* helpers read the
 * persisted status, and a CANCEL request flags the running loader or builder from the main thread.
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

/**
 * IntentService handles queued intents one at a time on its worker thread, while onStartCommand
 * and onDestroy run on the main thread; the volatile fields let each side see what the other set.
 */
public class Audio192679_PlaylistManager extends IntentService {
/**
 * Shared across service instances: set by a successful LOAD or EXPAND and read by EXPAND and SAVE.
 * While it is null, EXPAND and SAVE end in their error states.
 */
private static  Playlist currentPlaylist=null;
/**
 * Set only by a CANCEL start request and never reset in this instance, which stops itself right
 * after.
 */
private volatile boolean cancelled=false;
/**
 * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name, so it
 * must be set before they are sent.
 */
private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
/**
 * Held in a field so onStartCommand and onDestroy can cancel whichever load or save is running on
 * the worker.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistBuilder builder;
private LocalBroadcastManager broadcastManager;
/**
 * Builds a LOAD request whose max age of 0 accepts a stored playlist however old; a LOAD intent
 * lacking that extra gets a one-day limit instead.
 */
static  Intent createLoadIntent(Context context,String filename){
      Intent intent=
          new Intent("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.action.LOAD",
              null,context,Audio192679_PlaylistManager.class);
      intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME",filename);
      intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
          0L);
      return intent;
    }
/**
 * Action and broadcast names start with this prefix, while extra keys use the shorter
 * PlaylistManager.extra form without the Audio192679 part.
 */
public static  String getActionPrefix(){
      return "com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.";
    }
static  void setCurrentPlaylist(Playlist playlist){
      currentPlaylist=playlist;
    }
static  Playlist getCurrentPlaylist(){
      return currentPlaylist;
    }
/**
 * Reads the status last written by setStatus in any instance, and falls back to UNKNOWN when none
 * was stored; valueOf throws IllegalArgumentException if the stored string names no constant.
 */
static  PlaylistStatus readStatus(ContextWrapper contextWrapper){
      PlaylistStatus status=PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences=
          contextWrapper.getSharedPreferences("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager",
              Context.MODE_PRIVATE);
      if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
        status=PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
      }
      return status;
    }
static  boolean isExpanding(ContextWrapper contextWrapper){
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
/**
 * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
 * return true.
 */
static  boolean isLoading(ContextWrapper contextWrapper){
      PlaylistStatus status=readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
static  boolean isSaving(ContextWrapper contextWrapper){
      PlaylistStatus status=readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
/**
 * Returns the playlist only when the file loaded and is young enough, leaving FRESH as the status.
 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status still
 * LOADING when the loader was cancelled without failing. It also replaces the loader field so a
 * cancel reaches this read.
 */
private Playlist loadPlaylist(String filename,long maxAgeMillisecs){
      Playlist playlist=null;
      loader=new Playlist.PlaylistLoader();
      if(loader != null) {
        try {
          // Taken before the read, so time spent loading does not count toward the age.
          long now=System.currentTimeMillis();
          loader.load(this,filename);
          if(!loader.isCancelled() && !loader.hasFailed()) {
            long age=now - loader.timestamp;
            // a max age of zero or less accepts a playlist of any age
            if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
              playlist=loader.createPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          } else if(loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } catch(FileNotFoundException e) {
          setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      return playlist;
    }
/**
 * Updates the field and the shared preferences together so readStatus returns the same value;
 * commit writes synchronously on the calling thread.
 */
private void setStatus(PlaylistStatus status){
      this.status=status;
      persistStatus("STATUS",this.status);
    }
private void persistStatus(String key,PlaylistStatus status){
      SharedPreferences sharedPreferences=
          getSharedPreferences("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager",
              Context.MODE_PRIVATE);
      if(sharedPreferences != null) {
        SharedPreferences.Editor edit=sharedPreferences.edit();
        if(edit != null) {
          edit.putString(key,status.name());
          edit.commit();
        }
      }
    }
/**
 * Receivers get the current status name to tell which failure happened; the filename and id extras
 * are added only when known.
 */
private void broadcastError(String filename,String playlistId){
      Intent intent=new Intent();
      intent.setAction("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS",
          status.name());
      if(filename != null) {
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME",
            filename);
      }
      if(playlistId != null) {
        intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.PLAYLIST_ID",
            playlistId);
      }
      broadcastManager.sendBroadcast(intent);
    }
private void broadcastPlaylistSaved(String filename){
      Intent intent=new Intent();
      intent.setAction("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME",
          filename);
      broadcastManager.sendBroadcast(intent);
    }
/**
 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
 * broadcast. The playlist is wrapped in a new loader stored in the field, and status SAVING keeps
 * onDestroy from cancelling it. An IOException falls through to the same error path as bad input.
 */
private void savePlaylist(Playlist playlist,String filename){
      if(playlist == null || filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
        return;
      } else {
        setStatus(PlaylistStatus.SAVING);
        loader=new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
          return;
        } else {
          try {
            loader.save(this,filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
          } catch(IOException e) {
            e.printStackTrace();
          }
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename,null);
        }
      }
    }
public Audio192679_PlaylistManager(){
      // The name passed to super names the worker thread that IntentService creates.
      super("Audio192679_PlaylistManager");
      status=PlaylistStatus.UNKNOWN;
    }
@Override
public void onCreate(){
      super.onCreate();
      // Fetched here because the service context is usable only once attached; every broadcast
      // method depends on it.
      broadcastManager=LocalBroadcastManager.getInstance(this);
    }
@Override
public void onDestroy(){
      // A load still reading or parsing is marked cancelled when the service goes away, but not
      // during SAVING, where the loader is the one writing the file.
      if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing())) {
        loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if(builder != null && (builder.isAddingTracks() || builder.isBuilding())) {
        builder.cancel();
      }
      super.onDestroy();
    }
@Override
protected void onHandleIntent(Intent intent){
      if(intent != null) {
        String action=intent.getAction();
        if("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.action.LOAD".equals(action)) {
          // Stored first so isLoading reports true for the whole read.
          setStatus(PlaylistStatus.LOADING);
          String filename=intent.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME");
          long maxAgeMillisecs=intent.getLongExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
          if(filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename,null);
            return;
          }
          Playlist loaded=loadPlaylist(filename,maxAgeMillisecs);
          // Cancellation is checked before success, so a playlist that finished loading as a
          // cancel arrived is dropped and reported as CANCELLED_LOADING.
          if(cancelled || ((loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
            return;
          } else if(loaded != null) {
            if(loaded != null) {
              // AudioService receives the playlist before the static field and the broadcast are
              // updated.
              AudioService.onPlaylistLoaded(loaded);
              Intent loadedIntent=new Intent();
              loadedIntent.setAction("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist=loaded;
              loadedIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME",
                  filename);
              loadedIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.PLAYLIST_ID",
                  loaded.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // The status sent here is whatever loadPlaylist left, such as STALE or NOT_FOUND, so
            // receivers can tell why nothing loaded.
            Intent notLoadedIntent=new Intent();
            notLoadedIntent.setAction("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.STATUS",
                status.name());
            notLoadedIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME",
                filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
        } else {
          if("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever playlist the last load, expand or setCurrentPlaylist stored; with
            // none, the status becomes ERROR_EXPANDING and the error broadcast carries no ids.
            Playlist playlist=currentPlaylist;
            if(playlist != null) {
              String playlistId=playlist.id;
              Playlist expanded=null;
              // All four array ids are expected together; an absent extra becomes 0.
              int filesResId=intent.getIntExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILES_RES_ID",
                  0);
              int titlesResId=intent.getIntExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TITLES_RES_ID",
                  0);
              int descriptionsResId=intent.getIntExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  0);
              int trackTypesResId=intent.getIntExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);
              String fileName=intent.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME");
              // Saving is requested only with the SAVE_AFTER_EXPANDING flag and a filename other
              // than empty; a null filename passes this test, and savePlaylist then reports
              // ERROR_SAVING.
              boolean saveAfterExpanding=!"".equals(fileName)
                  && intent.getBooleanExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      false);
              Resources resources;
              // The cancel flag is read only before building; a cancel during the build shows up
              // through builder.isCancelled below.
              if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,playlist.id);
                return;
              } else if(playlist != null && (resources=getResources()) != null) {
                // The new builder keeps the id, title and other metadata of the current playlist
                // and takes its tracks from the four parallel arrays, matched by index.
                builder=new Playlist.PlaylistBuilder(playlist.id,playlist.title);
                if(builder != null) {
                  String[] files=resources.getStringArray(filesResId);
                  String[] titles=resources.getStringArray(titlesResId);
                  String[] descriptions=resources.getStringArray(descriptionsResId);
                  String[] trackTypes=resources.getStringArray(trackTypesResId);
                  builder.description=playlist.description;
                  builder.image=playlist.image;
                  builder.activityClassName=playlist.activityClassName;
                  builder.author=playlist.author;
                  builder.sourceUrl=playlist.sourceUrl;
                  expanded=builder.addTracks(files,titles,descriptions,trackTypes).build();
                }
              } else {
                expanded=null;
              }
              if(builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,playlistId);
                return;
              } else if(expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if(expanded != null) {
                  Intent expandedIntent=new Intent();
                  expandedIntent.setAction("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist=expanded;
                  expandedIntent.putExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.PLAYLIST_ID",
                      expanded.id);
                  broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving runs after the expanded broadcast, so the status moves on from EXPANDED
                // to SAVING and then to SAVED or ERROR_SAVING.
                if(saveAfterExpanding) {
                  savePlaylist(expanded,fileName);
                }
              } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,playlistId);
                return;
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null,null);
              return;
            }
          } else if("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist handles a missing current playlist or filename.
            savePlaylist(currentPlaylist,intent.getStringExtra("com.welvovio.qari.murottal.alquran.PlaylistManager.extra.FILENAME"));
          } else if("com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
          }
        }
      }
    }
@Override
public int onStartCommand(Intent intent,int flags,int startId){
      // Runs on the main thread as soon as CANCEL is sent, not after queued work, so it can flag
      // the loader and builder the worker is using before stopSelf ends the service.
      if(intent != null && "com.welvovio.qari.murottal.alquran.Audio192679.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        cancelled=true;
        if(loader != null) {
          loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
      return super.onStartCommand(intent,flags,startId);
    }
}
