package com.garreren.lullaby.baby;

import android.media.MediaMetadataRetriever;

/**
 * A bundled or remote audio file's tags.
 */
final class TrackInfo {

	String artist;
	String album;
	String year;

	/**
	 * The tags of the file the retriever was set to; a missing tag is "".
	 */
	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
