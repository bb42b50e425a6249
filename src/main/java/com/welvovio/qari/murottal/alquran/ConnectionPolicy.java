/*
 * Checks the external storage state to gate cache downloads and deletions.
 */
package com.welvovio.qari.murottal.alquran;

import android.os.Environment;

/**
 * Says whether the audio cache may be used now: its files live on external storage, so downloads
 * into it and deletions from it need that storage mounted.
 */
public final class ConnectionPolicy {

	private ConnectionPolicy() {
	}

	public static boolean isAllowed() {
		// Read-only mounts and every other state count as not allowed.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
