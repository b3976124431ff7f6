/*
 * Runnable that fills the Audio139286 track-info fields from the AudioItem's own title and
 * description, blanks artist, album, year and shoutcast, and then replaces the progress dialog
 * with the track-info dialog.
 */
package com.garreren.lullaby.baby;

final class TrackInfoApplier implements Runnable {

	final Audio139286 audio;

	final AudioItem item;

	TrackInfoApplier(final Audio139286 pAudio, final AudioItem pItem) {
		audio = pAudio;
		item = pItem;
	}

	@Override
	public final void run() {
		//close the progress dialog:
		audio.removeDialog(Audio139286.DIALOG_GETTING_TRACK_INFO);
		audio.stopRefreshAnimation();
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		//show the track info dialog:
		audio.showDialog(Audio139286.DIALOG_TRACK_INFO);
	}

	
}
