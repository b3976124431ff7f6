package com.garreren.lullaby.baby;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a Playlist. Parcelable (and not Serializable), since the screens put items in
 * Bundles and Intents. An asset track's uri is its file name inside the playlist's folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * The words of the *_track_types arrays: a bundled file, an audio file at an http(s) address,
	 * a live stream, or the http(s) address of an .m3u or .pls file that expanding replaces.
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE, PLAYLIST;

		/** Throws IllegalArgumentException for a word that is not one of the four. */
		public static TrackType fromWord(String word) {
			return valueOf(word.trim().toUpperCase(Locale.ROOT));
		}

		public String word() {
			return name().toLowerCase(Locale.ROOT);
		}

		public boolean isLiveStream() {
			return this == LIVE;
		}
	}

	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public String description = "";
	public String uri = "";
	public TrackType trackType = TrackType.ASSET;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** An item that stands for no track: empty texts, an asset, so it is neither live nor cached. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	/** Null-safe sameAs: two nulls are the same. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.sameAs(b));
	}

	/** The same track: same uri, title and type. */
	public boolean sameAs(AudioItem other) {
		return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& trackType == other.trackType;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Only a remote audio file can be downloaded into the cache. */
	public boolean isCacheable() {
		return trackType == TrackType.REMOTE;
	}

	/** Remote files and live streams have an address worth sharing; a bundled file has not. */
	public boolean isLinkShareable() {
		return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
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
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
