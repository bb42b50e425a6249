/*
 * Keeps an ordered track list with a current index and moves through it in natural or shuffled
 * order under the repeat rules. PlaylistBuilder gathers tracks from a screen's string arrays,
 * expanding RSS feeds into their enclosures, and snapshots them into a Playlist; it and
 * PlaylistLoader are the only code that construct one, since the constructor is private.
 * PlaylistLoader writes a playlist as JSON to the app's files directory and reads it back, and
 * load must succeed before createPlaylist. Builder and loader expose volatile flags so another
 * thread can cancel or poll them.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, the current one among them and the order they play in. A screen builds
 * it from its four string arrays (files, titles, descriptions, track types); a podcast feed among
 * them is expanded into its episodes, and such a playlist is kept in a JSON file.
 */
public class Playlist {

	/**
	 * SHUFFLE makes next and previous follow the random order that shuffle builds.
	 */
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * OFF stops at either end, ALL_TRACKS wraps round, and ONE_TRACK replays a track that ended
	 * and otherwise wraps like ALL_TRACKS.
	 */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * How the feeds among the tracks are expanded.
	 */
	public enum ExpansionMode {
		/** By the builder, as it adds them. */
		AUTOMATIC,
		/** By the screen's playlist manager, when the screen asks for it. */
		MANUAL
	}

	/**
	 * Only matters under ONE_TRACK: TRACK_ENDED replays the track, while MANUAL moves on as usual.
	 */
	public enum TrackAdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/**
	 * isSamePlaylist compares by this, and is false for a null id even against the same playlist.
	 */
	public String id;
	public String title;
	public String description;
	public String category;
	public String author;
	public String image;
	public String language;
	/** Where the playlist comes from; a manager carries it over to the playlist it expands. */
	public String sourceUrl;
	/** Asset folder the asset tracks' uris are relative to; null or empty for none. */
	public String folder;
	/** The screen that shows this playlist. */
	public String activityClassName;
	/**
	 * A new playlist plays in file order and stops after the last track.
	 */
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Only stored here; save doesn't write it, so a loaded playlist starts as Stopped.
	 */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	/**
	 * The builder hands in its own copy, so tracks it adds after build don't reach the playlist.
	 */
	final List<AudioItem> items;
	/**
	 * -1 means no current track; setCurrentIndex takes any value, and getCurrentItem is null for
	 * anything out of range.
	 */
	int currentIndex = -1;
	/** The shuffled order, made when first needed. */
	private int[] order;

	private Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
	}

	/**
	 * True when a track of the arrays is a podcast feed, so the playlist must be expanded.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesRes);
		String[] files = res.getStringArray(filesRes);
		// Stops at the shorter array, so a podcast type past the last file doesn't count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists are compared by their own fields, so there is nothing to prepare.
	 */
	public static void prepareComparison() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Null for any out-of-range index, including the -1 of no current track.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// No range check and no reshuffle: in SHUFFLE mode the existing order still starts with
		// the previous current track.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// Both checks are needed so that -1 never counts as current, even while currentIndex is
		// -1.
		return index == currentIndex && isValidIndex(index);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first match by isSameAs wins; -1 when none matches.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Tracks with a null uri are skipped, and a null argument matches nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The key the audio cache keeps a track under: its uri.
	 */
	public String getItemKey(int index) {
		// Null for an index out of range.
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * True for the same logical playlist, whatever its tracks now are.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * True for the same playlist with the same tracks.
	 */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		// Cheap checks first: another class, another id or another length means no match before
		// any track is compared.
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()) {
			return false;
		}
		// Pairwise by position, so the same tracks in another order don't match.
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the shuffled arrays even in SEQUENTIAL mode; two playlists never shuffled both
		// have a null order and count as the same.
		return other != null && shuffleMode == other.shuffleMode && Arrays.equals(order, other.order);
	}

	/**
	 * Makes a new random order that starts with the current track.
	 */
	public void shuffle() {
		// Example with 4 tracks and current 2: indexes [0, 1, 3] are shuffled, say to [3, 0, 1],
		// then 2 is put in front, giving [2, 3, 0, 1], so next plays 3, 0 and 1.
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes);
		// With no valid current track the filter above kept every index, and nothing goes in
		// front.
		if (isValidIndex(currentIndex)) {
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	/**
	 * Moves to the track after the current one in the play order. A track that ended is repeated
	 * under ONE_TRACK; past the last track the order starts again unless repeat is OFF.
	 *
	 * @return false when there is no track to move to.
	 */
	public boolean next(TrackAdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track, the first track of the play order is chosen whatever the reason
		// or repeat mode.
		if (!isValidIndex(currentIndex)) {
			currentIndex = indexAt(0);
			return true;
		}
		// currentIndex stays, and true tells the caller to play the same track again.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != TrackAdvanceReason.MANUAL) {
			return true;
		}
		// Example, SEQUENTIAL with 3 tracks and current 2: position 3 is past the end, so
		// ALL_TRACKS goes to 0 and OFF returns false with the current track unchanged.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the track before the current one in the play order; before the first the order
	 * goes round to the last unless repeat is OFF.
	 *
	 * @return false when there is no track to move to.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track, the first track of the play order is chosen.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
		// ONE_TRACK wraps here like ALL_TRACKS; only OFF stops.
		if (position < 0) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private int[] playOrder() {
		// A missing order, or one made for a different track count, is rebuilt starting at the
		// current track.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order;
	}

	private int indexAt(int position) {
		// Maps a place in the play order to a track index; in SEQUENTIAL mode the two are the
		// same.
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
	}

	private int positionOf(int index) {
		// The inverse of indexAt, by linear search.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			int[] shuffled = playOrder();
			for (int i = 0; i < shuffled.length; i++) {
				if (shuffled[i] == index) {
					return i;
				}
			}
		}
		// SEQUENTIAL order, or an index not found in the shuffled order, maps to itself.
		return index;
	}

	/**
	 * Builds a playlist from a screen's arrays, fetching each podcast feed among them (RSS 2.0,
	 * one track per item enclosure). cancel may be called from another thread.
	 */
	public static class PlaylistBuilder {
		/** The playlist's id. */
		public String name;
		public String description;
		public String category;
		public String author;
		public String image;
		public String language;
		public String sourceUrl;
		public String activityClassName;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public String title;
		/** The tracks so far; addTracks adds to them. */
		public List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Copied into the playlist as it is, with no range check.
		 */
		public int currentIndex = -1;
		/**
		 * Set by any feed error and never reset, so every later build on this builder returns
		 * null.
		 */
		private boolean failed;
		/**
		 * These volatile flags are written on the building thread and read by other threads
		 * through cancel and the is methods.
		 */
		private volatile boolean cancelled;
		private volatile boolean addingTracks;
		private volatile boolean building;
		/**
		 * The feed connection in use, kept so cancel can disconnect it from another thread and end
		 * a blocked read.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
			// name and title stay null here, so build makes a playlist with a null id and title.
			activityClassName = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String title) {
			this.name = id;
			// activityClassName stays null with this constructor.
			this.title = title;
		}

		public PlaylistBuilder loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			// The four arrays are parallel by index, as addTracks expects.
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds a track for each file; a podcast file is a feed and adds its episodes instead. A
		 * feed that cannot be read makes build return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			addingTracks = true;
			try {
				// files sets the count and trackTypes must be at least as long; shorter titles or
				// descriptions give "" for the rest, and cancelling stops before the next file.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						try {
							addFeed(files[i]);
						} catch (IOException e) {
							e.printStackTrace();
							failed = true;
						}
					} else {
						// Example: files [a, b] with titles [One] give tracks titled One and "".
						items.add(new AudioItem(i < titles.length ? titles[i] : "",
								i < descriptions.length ? descriptions[i] : "", files[i], type));
					}
				}
			} finally {
				addingTracks = false;
			}
			return this;
		}

		private void addFeed(String url) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Published before any network call so that cancel can reach it.
			connection = conn;
			try {
				// 15 s to connect and 30 s between reads bound how long an unresponsive server can
				// hold this thread.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				InputStream in = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration or the stream.
				parser.setInput(in, null);
				AudioItem item = null;
				// The cancelled check between events ends parsing early; tracks added so far stay,
				// but build returns null.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					// the parser reads namespaces: "itunes:author" comes as prefix "itunes" and name "author"
					String tag = parser.getPrefix() != null ? parser.getPrefix() + ":" + parser.getName() : parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							// Each item starts as a REMOTE track with an empty title and no uri
							// until its enclosure is read.
							item = new AudioItem("", null, null, AudioItem.TrackType.REMOTE);
						} else if (item != null && "title".equals(tag)) {
							// Fields are taken only inside an item, so the channel's own title and
							// description are ignored; nextText leaves the parser on the closing
							// tag.
							item.title = parser.nextText();
						} else if (item != null && "description".equals(tag)) {
							item.description = parser.nextText();
						} else if (item != null && "itunes:author".equals(tag)) {
							item.artist = parser.nextText();
						} else if (item != null && "enclosure".equals(tag)) {
							// The url attribute of the enclosure; with several enclosures the last
							// one wins.
							item.uri = parser.getAttributeValue(null, "url");
						} else if (item != null && "pubDate".equals(tag)) {
							// Kept as trimmed text, not parsed into a date.
							item.date = parser.nextText().trim();
						} else if (item != null && "itunes:duration".equals(tag)) {
							item.duration = parseDuration(parser.nextText());
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						// An item with no enclosure url is dropped.
						if (item != null && item.uri != null) {
							items.add(item);
						}
						item = null;
					}
				}
			} catch (XmlPullParserException | RuntimeException e) {
				// a disconnect from cancel() on another thread may break the connection mid-request
				throw new IOException(e);
			} finally {
				// Cleared before disconnecting so that a later cancel finds no connection to
				// close.
				connection = null;
				conn.disconnect();
			}
		}

		/**
		 * Seconds of an itunes:duration: "h:mm:ss", "m:ss" or a number of seconds; 0 when unreadable.
		 */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				// Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 =
				// 3723, "95" gives 95, and an empty or non-numeric part gives 0.
				for (String part : text.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		/**
		 * @return the playlist, or null when cancelled or a feed could not be read.
		 */
		public Playlist build() {
			// building stays true for the whole call, so isBuilding can be polled from another
			// thread.
			building = true;
			try {
				// Checked first, so a cancelled or failed builder never yields a partial playlist.
				if (cancelled || failed) {
					return null;
				}
				// The items are copied so later addTracks calls leave this playlist alone, and a
				// null title falls back to the name; folder is not set and stays null.
				Playlist playlist = new Playlist(name, title != null ? title : name, new ArrayList<AudioItem>(items));
				playlist.description = description;
				playlist.category = category;
				playlist.author = author;
				playlist.image = image;
				playlist.language = language;
				playlist.sourceUrl = sourceUrl;
				playlist.activityClassName = activityClassName;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.currentIndex = currentIndex;
				return playlist;
			} finally {
				building = false;
			}
		}

		public void cancel() {
			// The flag is set before disconnecting so the loops see it when the broken read
			// returns.
			cancelled = true;
			// Read once into a local, since addFeed may clear the field between the check and the
			// call.
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isAddingTracks() {
			return addingTracks;
		}

		public boolean isBuilding() {
			return building;
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files folder, stamped with
	 * the time it was saved. state may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			/**
			 * load moves from IDLE through READING and PARSING to DONE, or to FAILED on an error;
			 * CANCELLED is set only from outside and stops the load at its next check.
			 */
			IDLE, READING, PARSING, DONE, FAILED, CANCELLED
		}

		public volatile LoadState state = LoadState.IDLE;
		/** When the loaded playlist was saved, in ms since the epoch. */
		public long timestamp;

		/**
		 * The playlist that save writes; null with the no-argument constructor, so such a loader
		 * can only load.
		 */
		private Playlist playlist;
		/**
		 * Set by load or save; createPlaylist reads it and needs one of them to have succeeded.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads and parses the file. A missing file throws FileNotFoundException; an unreadable
		 * one an IOException. A cancelled load returns with isCancelled true.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A missing file throws here before state leaves READING, so callers learn of it from
			// the exception, not from hasFailed.
			InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
			try {
				byte[] buffer = new byte[8192];
				// Cancellation is checked between 8 KB reads.
				for (int n = in.read(buffer); n != -1 && state != LoadState.CANCELLED; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			} finally {
				in.close();
			}
			// A cancelled read leaves json and timestamp as they were.
			if (state == LoadState.CANCELLED) {
				return;
			}
			state = LoadState.PARSING;
			try {
				// Decoded as UTF-8, the charset save writes.
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				// Called only so it throws when playlist or its items are missing, letting
				// createPlaylist rely on both.
				json.getJSONObject("playlist").getJSONArray("items");
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			// A cancel during parsing keeps CANCELLED even though json is now set.
			if (state == LoadState.PARSING) {
				state = LoadState.DONE;
			}
		}

		public Playlist createPlaylist(Context context) {
			// Fields that were null were never written, since Android's JSONObject.put drops a
			// null value, and optString with a null fallback gives them back as null; title and
			// uri fall back to "" instead.
			JSONObject playlistJson = json.optJSONObject("playlist");
			JSONArray array = playlistJson.optJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject itemJson = array.optJSONObject(i);
				// An unknown type name makes valueOf throw IllegalArgumentException, as unknown
				// mode names do below.
				AudioItem item = new AudioItem(itemJson.optString("title"), itemJson.optString("description", null), itemJson.optString("uri"),
						AudioItem.TrackType.valueOf(itemJson.optString("type")));
				item.artist = itemJson.optString("artist", null);
				item.album = itemJson.optString("album", null);
				item.year = itemJson.optString("year", null);
				item.date = itemJson.optString("date", null);
				// 0 when the key is missing.
				item.duration = itemJson.optInt("duration");
				items.add(item);
			}
			Playlist playlist = new Playlist(playlistJson.optString("id", null), playlistJson.optString("title", null), items);
			playlist.description = playlistJson.optString("description", null);
			playlist.category = playlistJson.optString("category", null);
			playlist.author = playlistJson.optString("author", null);
			playlist.image = playlistJson.optString("image", null);
			playlist.language = playlistJson.optString("language", null);
			playlist.sourceUrl = playlistJson.optString("sourceUrl", null);
			playlist.folder = playlistJson.optString("folder", null);
			playlist.activityClassName = playlistJson.optString("activityClassName", null);
			playlist.shuffleMode = ShuffleMode.valueOf(playlistJson.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			playlist.repeatMode = RepeatMode.valueOf(playlistJson.optString("repeatMode", RepeatMode.OFF.name()));
			// -1, no current track, when the key is missing.
			playlist.currentIndex = playlistJson.optInt("currentIndex", -1);
			return playlist;
		}

		/**
		 * Writes the playlist, stamped with the time now, to a temporary file that then replaces
		 * the named one.
		 */
		public void save(Context context, String filename) throws IOException {
			// Writes {"timestamp": ..., "playlist": {"id": ..., ..., "items": [{"title": ...,
			// "uri": ..., "type": ..., ...}]}}, the shape load checks and createPlaylist reads.
			JSONObject playlistJson = new JSONObject();
			JSONArray array = new JSONArray();
			try {
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
							.put("album", item.album).put("year", item.year)
							.put("date", item.date).put("duration", item.duration));
				}
				playlistJson.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
						.put("category", playlist.category).put("author", playlist.author).put("image", playlist.image)
						.put("language", playlist.language).put("sourceUrl", playlist.sourceUrl)
						.put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("items", array);
				// The loader's timestamp is the same value that goes into the file.
				timestamp = System.currentTimeMillis();
				json = new JSONObject().put("timestamp", timestamp).put("playlist", playlistJson);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			File file = new File(context.getFilesDir(), filename);
			// Writing to a .tmp file first means a failed write never leaves the named file
			// half-written; the rename then puts the new file in place in one step.
			File temp = new File(context.getFilesDir(), filename + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			try {
				// UTF-8, the charset load decodes with.
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// On a failed rename the old file stays and the .tmp file is left behind.
			if (!temp.renameTo(file)) {
				throw new IOException("Cannot replace " + file);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isReading() {
			return state == LoadState.READING;
		}

		public boolean isParsing() {
			return state == LoadState.PARSING;
		}
	}
}
