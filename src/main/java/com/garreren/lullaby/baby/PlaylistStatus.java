package com.garreren.lullaby.baby;

/**
 * Where a playlist manager's latest job stands. The managers store it by name in their shared
 * preferences and send it in their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
