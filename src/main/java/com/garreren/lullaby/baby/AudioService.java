package com.garreren.lullaby.baby;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist set with setPlaylist through MediaPlayer.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}
}
