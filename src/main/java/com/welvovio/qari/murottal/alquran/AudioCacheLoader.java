/*
 * Loads a named audio cache file into an AudioCacheMap on the IntentService worker thread and,
 * unless that load was cancelled, registers the map with AudioCacheService under the filename.
 * Every outcome is sent as a local broadcast whose action is PACKAGE_NAME plus a BROADCAST_
 * constant and which carries the request's extras. A CANCEL intent, handled in onStartCommand, and
 * onDestroy both trip the CancelFlag of the load running at that moment.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the flag of the running load; onDestroy clears it after cancelling.
     */
    private Cancellable cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // A null or empty filename is reported as ERROR without any load being attempted.
        if (filename == null || filename.length() <= 0) {
            broadcastError(intent);
        }
        else {

            // A new flag is made for each request so that a cancel only affects the load running
            // at that moment. The load keeps its own reference, as onDestroy clears the field.
            Cancellable signal = cancelSignal = new CancelFlag();

            try {
                // Sized by AudioCacheService's default cache size; the load itself runs
                // synchronously on this worker thread.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.load(this, filename, signal);

                // A cancelled load is never registered, so a partly filled cache is not handed to
                // AudioCacheService.
                if (signal.isCancelled()) {
                    broadcastCancelled(filename, intent.getExtras());
                }
                else {
                    AudioCacheService.registerCache(filename, cache);
                    broadcastLoaded(intent);
                }

            } catch (FileNotFoundException e) {
                broadcastFileNotFound(intent);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The intent still goes on to super and is queued like any request, so unless it
            // carries a filename, onHandleIntent later answers it with an ERROR broadcast.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private static final String PACKAGE_NAME = "com.welvovio.qari.murottal.alquran";
    static final String ACTION_CANCEL = PACKAGE_NAME+".AudioCacheLoader.action.CANCEL";

    /**
     * This has no package prefix. The send methods prepend PACKAGE_NAME, giving for example
     * "com.welvovio.qari.murottal.alquran.AudioCacheLoader.broadcast.LOADED".
     */
    private static final String BROADCAST_BASE = ".AudioCacheLoader.broadcast.";
    // broadcast (response) messages
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_BASE + "FILE_NOT_FOUND";
    private static final String BROADCAST_LOADED = BROADCAST_BASE + "LOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_BASE + "CANCELLED";

    /**
     * The same extra name is used for the request's filename and for the filename in the reply.
     */
    private static final String EXTRA_FILENAME = PACKAGE_NAME+".extra.FILENAME";

    private void broadcastError(Intent intent) {
        broadcastMessage(BROADCAST_ERROR, intent);
    }

    private void broadcastFileNotFound(Intent intent) {
        broadcastMessage(BROADCAST_FILE_NOT_FOUND, intent);
    }

    private void broadcastLoaded(Intent intent) {
        broadcastMessage(BROADCAST_LOADED, intent);
    }

    private void broadcastCancelled(String filename, Bundle extras) {
        Intent intent = new Intent();
        // Rebuilds the reply from the request's extras and then sets the filename explicitly.
        intent.setAction(PACKAGE_NAME+BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            intent.putExtras(extras);
        }

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Copies all extras from the request, so a receiver gets back the filename and anything else
     * the caller sent.
     */
    private void broadcastMessage(String action, Intent intent) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(PACKAGE_NAME+action);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            messageIntent.putExtras(intent);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }
}
