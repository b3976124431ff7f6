package com.garreren.lullaby.baby;

/**
 * Told, on the main thread, what a lookup (AssetInfoTask, RemoteInfoTask) found: the tags, or
 * null when the file could not be read.
 */
interface TrackInfoListener {

	void onTrackInfoLoaded(TrackInfo info);
}
