/*
 * Immutable track record: one location string kept under four field names, text tags, and a
 * TrackType kept as both trackType and source. Equality uses only uri, title, description and
 * type, so items that differ only in artist, album or year are equal. The many predicate and
 * comparison methods are aliases that lead to isAsset, isDownloadable and equals. Parcelling
 * writes the location once and the type by name; the constructor refills the aliases.
 */
package com.mivorio.dev624199.app677722;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. It travels in intents and saved state, so it is Parcelable.
 * The location is one value under the names the screens use: uri, url, path and location.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types named in the R.array.*_track_types arrays. An empty type is taken from
	 * the file: an .m3u or .pls file is a remote playlist, an http(s) link a remote file and
	 * anything else an asset.
	 */
	public enum TrackType {
		ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public boolean isLive() {
			return isLiveStream();
		}

		static TrackType of(String type, String file) {
			if (type != null && type.trim().length() > 0) {
				// Locale.US keeps the upper-casing the same in every locale, such as Turkish,
				// where "i" upper-cases to a different letter.
				return valueOf(type.trim().toUpperCase(java.util.Locale.US));
			}
			String name = (file != null ? file.toLowerCase(java.util.Locale.US) : "");
			if (name.endsWith(".m3u") || name.endsWith(".pls")) {
				return REMOTE_PLAYLIST;
			}
			return (name.startsWith("http:") || name.startsWith("https:")) ? REMOTE_FILE : ASSET;
		}
	}

	/**
	 * Every field is null and the type ASSET, so isDownloadable and all its aliases are false for
	 * it.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, TrackType.ASSET);

	public final String uri;
	public final String url;
	public final String path;
	public final String location;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final TrackType trackType;
	public final TrackType source;

	public AudioItem(String uri, String title, String description, String artist, String album,
			String year, TrackType trackType) {
		// The chained assignment stores the same reference in all four location fields.
		this.uri = this.url = this.path = this.location = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.trackType = this.source = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isLocal() {
		return isAsset();
	}

	/** A remote file or stream; the callers leave out live streams where they download. */
	public boolean isDownloadable() {
		// Any type other than ASSET counts once a uri is present, LIVE_STREAM and REMOTE_PLAYLIST
		// included.
		return uri != null && !isAsset();
	}

	/** A remote item whose link is worth sharing. */
	public boolean isShareableLink() {
		return isDownloadable();
	}

	public boolean isRemote() {
		return isShareableLink();
	}

	public boolean showsPath() {
		return isShareableLink();
	}

	public boolean showsUrl() {
		return isShareableLink();
	}

	public boolean isSameAs(AudioItem other) {
		return equals(other);
	}

	public boolean isSameTrack(AudioItem other) {
		return isSameAs(other);
	}

	public boolean matches(AudioItem other) {
		return isSameAs(other);
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// a == b covers two nulls; after that a null a gives false, and equals gives false for a
		// null b.
		return a == b || (a != null && a.isSameAs(b));
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return areSame(a, b);
	}

	public static boolean matches(AudioItem a, AudioItem b) {
		return areSame(a, b);
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		return areSame(a, b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		// artist, album and year are left out here, and hashCode hashes the same four fields so
		// equal items hash alike.
		return java.util.Objects.equals(uri, other.uri) && java.util.Objects.equals(title, other.title)
				&& java.util.Objects.equals(description, other.description) && trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(uri, title, description, trackType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type is written by name, so trackType must not be null when the item is parcelled.
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads fill uri, title, description,
			// artist, album and year in the order they were written.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
