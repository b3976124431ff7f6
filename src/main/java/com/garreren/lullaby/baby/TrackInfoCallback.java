/*
 * Listener that, once track info arrives, closes the progress dialog and shows the track-info
 * dialog, taking title and description from the AudioItem and artist, album and year from the
 * loaded TrackInfo.
 */
package com.garreren.lullaby.baby;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio139286 audio;

	final AudioItem item;

	
	TrackInfoCallback(final Audio139286 pAudio, final AudioItem pItem) {
		audio = pAudio;
		item = pItem;
	}
	

	@Override
	public final void onTrackInfoLoaded(final TrackInfo pTrackInfo) {
		//close the progress dialog:
		audio.removeDialog(Audio139286.DIALOG_GETTING_TRACK_INFO);
		audio.stopRefreshAnimation();
		if (pTrackInfo != null) {
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = pTrackInfo.artist;
			audio.trackInfoAlbum = pTrackInfo.album;
			audio.trackInfoYear = pTrackInfo.year;
		} else {
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";			
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoState();
		//show the track info dialog:
		audio.showDialog(Audio139286.DIALOG_TRACK_INFO);
	}	

	
}
