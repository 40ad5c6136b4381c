/*
 * Callback through which TrackInfo.read delivers tags to its caller.
 */
package com.draderen.seanpauldailyoffical;

/**
 * Receives a track's tags on the main thread, or null when none could be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
