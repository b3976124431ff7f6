package com.garreren.lullaby.baby;

/**
 * Milliseconds as minutes and seconds, e.g. 65000 as "1:05".
 */
final class TimeFormat {

	private TimeFormat() {
	}

	static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
