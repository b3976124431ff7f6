package com.garreren.lullaby.baby;

/**
 * A live stream's status from its SHOUTcast server (the /7.html line).
 */
final class LoadedTrack {

	private static final LoadedTrack EMPTY = new LoadedTrack();

	int currentListeners;
	/** 1 while the stream is on the air, 0 when not. */
	int status;
	int peakListeners;
	int maxListeners;
	/** The server's count of listeners it reports (unique listeners). */
	int listenerSlots;
	/** kbps */
	int bitrate;
	String songTitle = "";

	/**
	 * The one empty status: nothing was loaded.
	 */
	static LoadedTrack empty() {
		return EMPTY;
	}

	/**
	 * The song on the air, "" when none.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
