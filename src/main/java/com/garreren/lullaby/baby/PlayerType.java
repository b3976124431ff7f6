package com.garreren.lullaby.baby;

/**
 * How the screens play audio; stored by name in the default preferences (PodcastPreferences).
 */
public enum PlayerType {
	STREAM
}
