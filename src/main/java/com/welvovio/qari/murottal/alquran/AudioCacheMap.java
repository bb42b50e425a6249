/*
 * Maps each track key to a CacheItem record (file name, state, pin flag, progress) and persists
 * those records in a versioned binary format. Writers go through entry(), which creates a blank
 * record on first use. Readers fall back to CacheItem.empty(), NONE or 0 and add nothing. Status
 * changes are the one path that notifies a listener, and eviction is the one path that deletes
 * files and reports through the delete callback.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import com.welvovio.qari.murottal.alquran.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URI (the cache key), kept in least recently used order.
 * Past maxEntries the eldest entry is dropped and its file deleted. Saved to and loaded from a
 * private file of the app; the audio files themselves live in the cache directory set by
 * AudioCacheService. The loader, saver and updater use a map off the main thread, so every access
 * holds the map's lock.
 */
public class AudioCacheMap {

	/**
	 * Told of each file removed on eviction, with the key, the file's full path and whether
	 * File.delete succeeded.
	 */
	public interface CacheDeleteCallback {
		void onComplete(String cacheKey, String path, boolean deleted);
	}

	/**
	 * With maxEntries 0, every put is evicted again at once, so this map never holds an entry.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Written first in the saved file; load refuses a file with any other value.
	 */
	private static final int FORMAT_VERSION = 1;
	private static String cacheDir = "";

	CacheDeleteCallback deleteCallback;
	CacheStatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxEntries, CacheDeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// Access order (true): every get, as in getItem or getStatus, moves the key to the newest
		// end. For example, with maxEntries 2 and keys a and b added, getItem(a) followed by
		// setProgress(c, ...) evicts b, not a.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// LinkedHashMap calls this after each insert; at or under the limit nothing is
				// dropped.
				if (size() <= maxEntries) {
					return false;
				}
				String fileName = eldest.getValue().fileName;
				File f = new File(cacheDir, fileName);
				// An entry with no file name, or whose file is already gone, is dropped with no
				// callback.
				if (fileName.length() > 0 && f.exists()) {
					boolean deleted = f.delete();
					// Read into a local, so the null check and the call see the same callback.
					CacheDeleteCallback callback = AudioCacheMap.this.deleteCallback;
					if (callback != null) {
						callback.onComplete(eldest.getKey(), f.getPath(), deleted);
					}
				}
				// The entry leaves the map even when the delete failed.
				return true;
			}
		};
	}

	/**
	 * Directory of the cached audio files, shared by every map; null (no storage) leaves it empty.
	 */
	static void setCacheDir(File dir) {
		cacheDir = dir != null ? dir.getPath() : "";
	}

	public String getCacheDir() {
		return cacheDir;
	}

	/**
	 * Callers hold the lock. An unknown key gets a blank CacheItem stored for it, and that put can
	 * evict another entry.
	 */
	private CacheItem entry(String cacheKey) {
		CacheItem item = items.get(cacheKey);
		if (item == null) {
			item = new CacheItem();
			items.put(cacheKey, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String cacheKey) {
		CacheItem item = items.get(cacheKey);
		// The fallback item is not added to the map, so writing to it changes nothing here.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean hasEntry(String cacheKey) {
		// containsKey is not an access, so it leaves the LRU order alone.
		return items.containsKey(cacheKey);
	}

	public synchronized int getProgress(String cacheKey) {
		CacheItem item = items.get(cacheKey);
		return item != null ? item.progress : 0;
	}

	public synchronized void setProgress(String cacheKey, int progress) {
		entry(cacheKey).progress = progress;
	}

	/**
	 * Not atomic: each half takes the lock on its own, and only the status half can notify the
	 * listener.
	 */
	public void setProgressAndStatus(String cacheKey, int progress, CacheState status) {
		setProgress(cacheKey, progress);
		setStatus(cacheKey, status);
	}

	public synchronized CacheState getStatus(String cacheKey) {
		CacheItem item = items.get(cacheKey);
		return item != null ? item.state : CacheState.NONE;
	}

	/**
	 * The status listener hears of real changes only, outside the lock.
	 */
	public void setStatus(String cacheKey, CacheState status) {
		synchronized (this) {
			CacheItem item = entry(cacheKey);
			if (item.state == status) {
				return;
			}
			item.state = status;
		}
		// Read once, so the check and the call use the same listener.
		CacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(cacheKey, status);
		}
	}

	public synchronized void setPinned(String cacheKey, boolean pinned) {
		entry(cacheKey).pinned = pinned;
	}

	/**
	 * A finished download that is kept: pinned, with a file, and no transfer running or broken off
	 * (those leave a partial file behind).
	 */
	public synchronized boolean isCached(String cacheKey) {
		CacheItem item = items.get(cacheKey);
		// States are tested by exclusion, so any state other than these four, such as DOWNLOADED,
		// counts as finished.
		return item != null && item.pinned && item.fileName.length() > 0 && item.state != CacheState.QUEUED
				&& item.state != CacheState.DOWNLOADING && item.state != CacheState.CANCELLED
				&& item.state != CacheState.ERROR;
	}

	/**
	 * Where a download of the key goes: its file name prefixed with the key's hash, so tracks of
	 * the same name from different places don't meet.
	 */
	public String getDownloadPath(String cacheKey) {
		// For a key ending in /surah.mp3 this gives the hex hash, an underscore and surah.mp3. A
		// negative hash such as -1 shows as ffffffff, so the prefix never has a minus sign.
		String name = Integer.toHexString(cacheKey.hashCode()) + "_" + URLUtil.guessFileName(cacheKey, null, null);
		return new File(getCacheDir(), name).getPath();
	}

	public synchronized void setFilePath(String cacheKey, String path) {
		// Only the last path component is kept, and getFilePath joins it back to the cache
		// directory, so the file is expected there.
		entry(cacheKey).fileName = new File(path).getName();
	}

	/**
	 * Path of the key's file; a string without an entry is taken as the name of a file in the
	 * cache directory (a CacheItem.fileName). Empty when there is no such file name.
	 */
	public synchronized String getFilePath(String cacheKey) {
		CacheItem item = items.get(cacheKey);
		String name = item != null ? item.fileName : cacheKey;
		// An unknown key such as a URL contains '/' and gives empty, while a bare name like
		// abc.mp3 gives the cache directory plus abc.mp3.
		if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
			return "";
		}
		return new File(getCacheDir(), name).getPath();
	}

	public synchronized String getCacheKey(String filePath) {
		String name = new File(filePath).getName();
		// Linear search; the first entry whose file name matches wins. Iterating doesn't change
		// the LRU order, and an empty name matches nothing.
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			if (name.length() > 0 && name.equals(e.getValue().fileName)) {
				return e.getKey();
			}
		}
		return "";
	}

	/**
	 * Entries of the other map replace this map's entries of the same key.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		synchronized (other) {
			// Copied under the other map's lock, then added under this one. The two locks are
			// never held together, so two maps merging into each other can't deadlock. The putAll
			// can evict entries.
			entries = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	/**
	 * Writes the map to the app's private file of that name, replacing it whole or not at all.
	 */
	public void save(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Serialized into memory under the lock, so the file write below doesn't hold it. Entries
		// are written in iteration order, eldest first, each as key, file name, state name, pinned
		// and progress.
		synchronized (this) {
			out.writeInt(FORMAT_VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.fileName);
				out.writeUTF(item.state.name());
				out.writeBoolean(item.pinned);
				out.writeInt(item.progress);
			}
		}
		// AtomicFile keeps the old file as a backup until finishWrite. failWrite drops the partial
		// write and restores the old contents.
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream stream = file.startWrite();
		try {
			stream.write(bytes.toByteArray());
			file.finishWrite(stream);
		} catch (IOException e) {
			file.failWrite(stream);
			throw e;
		}
	}

	/**
	 * Adds the entries saved in the app's private file of that name, until cancelled. Throws
	 * FileNotFoundException when there is no such file.
	 */
	public void load(Context context, String filename, Cancellable cancel) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new AtomicFile(context.getFileStreamPath(filename)).openRead()));
		try {
			// A file of another version is refused whole rather than misread.
			if (in.readInt() != FORMAT_VERSION) {
				throw new IOException("Unknown cache file format: " + filename);
			}
			// Cancelling stops between entries, and those already read stay in the map. Re-putting
			// them in file order, eldest first, rebuilds the saved LRU order.
			for (int n = in.readInt(); n > 0 && !cancel.isCancelled(); n--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				try {
					item.state = CacheState.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					// An unknown state name becomes an IOException, so callers handle a single
					// kind of failure.
					throw new IOException(e);
				}
				item.pinned = in.readBoolean();
				item.progress = in.readInt();
				synchronized (this) {
					items.put(key, item);
				}
			}
		} finally {
			in.close();
		}
	}
}
