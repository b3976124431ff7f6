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
	public final void onLoadError(final String pHtml, final int pResponseCode) {
		// Only response codes -3 and -1 keep the page text in lastHtml; other codes are ignored.
		switch (pResponseCode) {
			case -3:
			case -1:
				audio.lastHtml = pHtml;
				break;
			default:
		}
	}
	
	
}
