package com.garreren.lullaby.baby;

final class TrackLoadListener implements TrackLoader.TrackLoadListener {

	final Audio139286 audio;

	final AudioItem item;

	TrackLoadListener(final Audio139286 pAudio, final AudioItem pItem) {
		audio = pAudio;
		item = pItem;
	}

	@Override
	public final void onTrackLoaded(final LoadedTrack pTrack) {
		audio.showTrackInfo(item, pTrack);		
	}
	
	
	@Override
	public final void onLoadError(final String pUri, final int pResponseCode) {
		// Only an unreadable server or a page that is no status keeps the address in
		// lastBadStreamUri; other codes are ignored.
		switch (pResponseCode) {
			case TrackLoader.UNREADABLE:
			case TrackLoader.NOT_STATUS:
				audio.lastBadStreamUri = pUri;
				break;
			default:
		}
	}
	
	
}
