/*
 * Value object for one track, passed between screens and the player service as a Parcelable. The
 * constructor sets only title, description, uri and type. Artist, album, year, date and duration
 * are filled in later and may stay null or 0. Playback identity uses uri, type and title, not the
 * other fields.
 */
package com.welvovio.qari.murottal.alquran;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset of the app, a remote file, a live stream or, before the
 * playlist is expanded, a podcast feed.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track. The track types arrays of the screens hold these names, in any case.
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE_STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public static TrackType parse(String name) {
			// Trimmed and upper-cased in Locale.US, so " live_stream " gives LIVE_STREAM whatever
			// the device language. An unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType type;
	/** A podcast episode's publication date as its feed gives it; DateParser reads it. */
	public String date;
	/** A podcast episode's length in seconds; 0 when unknown. */
	public int duration;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * A placeholder that is the same as no other item.
	 */
	public static AudioItem empty() {
		// Its null uri makes isSameAs false even against itself.
		return new AudioItem("", "", null, TrackType.ASSET);
	}

	/**
	 * True for a track that is not one of the app's assets, so it can be fetched into the cache.
	 */
	public boolean isRemote() {
		// LIVE_STREAM and PODCAST count as remote, not only REMOTE.
		return type != TrackType.ASSET;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * True when the uri is a web address others can open, so it can go into a shared text.
	 */
	public boolean hasLink() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem other) {
		// Description, artist and the other fields are ignored. The title may be null on both
		// sides, since TextUtils.equals treats two nulls as equal.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null and an item are not.
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type must be set, because its name is written.
		out.writeString(type.name());
		out.writeString(date);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read in the order writeToParcel writes them. The type comes after year,
			// so the constructor gets null and the type is set below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			item.date = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
