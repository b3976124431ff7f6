package com.garreren.lullaby.baby;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings kept in the default SharedPreferences.
 */
public class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	/** The player type stored under PLAYER_TYPE, STREAM when none is. */
	public static PlayerType getPlayerType(final Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
