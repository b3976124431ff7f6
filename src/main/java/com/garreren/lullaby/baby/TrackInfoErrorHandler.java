/*
 * Runnable that closes the track-info progress dialog and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.garreren.lullaby.baby;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {

	final Audio139286 audio;
	
	TrackInfoErrorHandler(final Audio139286 pAudio) {
		audio = pAudio;
	}
	
	
	@Override
	public final void run() {
		//close the progress dialog:
		audio.removeDialog(Audio139286.DIALOG_GETTING_TRACK_INFO);
		//report error:
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	
}
