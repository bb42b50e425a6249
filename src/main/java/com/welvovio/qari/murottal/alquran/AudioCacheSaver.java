/*
 * An IntentService, so requests run one at a time on a worker thread. Each request names a file,
 * and the map AudioCacheService registered under that name is written there. A missing
 * registration and a failed write both end as the error broadcast. AudioCacheUpdater reuses the
 * foreground start and the broadcast helper.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name to that file, in the foreground (it is
 * started with startForegroundService), and reports the outcome through local broadcasts that
 * carry the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	static final String PACKAGE_NAME = "com.welvovio.qari.murottal.alquran";
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".extra.FILENAME";
	private static final String BROADCAST_SAVED = PACKAGE_NAME + ".AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".AudioCacheSaver.broadcast.ERROR";

	/**
	 * Channel made by AudioCacheService, which starts this service.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * For subclasses, which pass their own worker-thread name.
	 */
	AudioCacheSaver(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// From Android O, a service started with startForegroundService must call startForeground
		// soon or the system stops it. Earlier versions need no notification here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(R.id.audio_cache_save_notification,
					new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
							.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		try {
			if (cache == null) {
				throw new IOException("No cache registered as " + filename);
			}
			cache.save(this, filename);
			broadcast(BROADCAST_SAVED, intent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR, intent);
		}
	}

	final void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so a receiver can tell which file and request the
		// outcome belongs to.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
