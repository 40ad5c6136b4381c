/*
 * Lists the states a playlist manager records for its latest load, expand or save request.
 */
package com.draderen.seanpauldailyoffical;

/**
 * The state of a playlist manager's last request, as stored in its shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
