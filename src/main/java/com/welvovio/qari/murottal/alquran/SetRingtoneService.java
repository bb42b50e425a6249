/*
 * Handles one request at a time on the IntentService worker thread. It picks the public folder
 * from the ringtone type and copies the track's bytes there. It then records the copy in the
 * external audio table with the matching IS_* flag, and makes the new row the system default for
 * that type. Every path ends in exactly one local broadcast. Any IOException or RuntimeException
 * on the way, including a null item or a failed insert, yields ERROR instead of RINGTONE_SET.
 */
package com.welvovio.qari.murottal.alquran;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound: saves the track (an
 * asset or a remote file) to the public folder of that kind of sound, adds it to the media store
 * as such a sound and makes it the default. Tells how it went by a local broadcast, RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.welvovio.qari.murottal.alquran.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type counts as a ringtone; a type other than alarm or notification also lands
		// in the ringtones folder, but with all three IS_* flags false.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// The saved file takes the last path segment of the item's uri, for assets and remote
			// files alike: a uri ending in opening.wav gives opening.wav.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// Only assets use this path: with folder "sounds" and uri "opening.wav" the asset
			// opened is "sounds/opening.wav"; a remote track is read from item.uri itself.
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// a file saved before is replaced, so the store keeps one entry for it
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			Uri sound = getContentResolver().insert(table, values);
			// A null row means nothing was stored, so the default is left as it was and ERROR is
			// sent.
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				set = true;
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// Receivers' filters must list CATEGORY_DEFAULT, since an intent matches only filters that
		// contain all of its categories.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
