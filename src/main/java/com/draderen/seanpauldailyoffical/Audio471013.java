/*
 * Ties AudioScreen to one playlist manager and its own string arrays, and holds the track fields
 * that the helper classes fill in. Each item's listener passes load results to handleLoadResult,
 * which gives onLoadResult three new handlers bound to this screen and item. The static helpers
 * let those handlers clear, fill and show the info in a fixed order.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Intent;

/**
 * Audio screen 471013: its playlist comes from Audio471013_PlaylistManager and its own string arrays.
 */
public class Audio471013 extends AudioScreen {
	/**
	 * Written by the status listener; volatile, so a write made on one thread is seen by reads on
	 * another.
	 */
	volatile String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	/**
	 * False from clearTrackInfo until a handler has filled every field and pushed them into the
	 * dialog text.
	 */
	boolean trackInfoReady;

	public Audio471013() {
		super(Audio471013_PlaylistManager.class, R.array.audio471013_files, R.array.audio471013_titles,
				R.array.audio471013_descriptions, R.array.audio471013_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ResultLoader.ResultListener createResultListener(AudioItem item) {
		return new Audio471013StatusListener(this, item);
	}

	/** Handles the load result: tags to read, a stream, or a failure. */
	static void handleLoadResult(Audio471013 screen, AudioItem item, LoadResult result) {
		screen.onLoadResult(result, new Audio471013TrackInfoCallback(screen, item), new Audio471013ShowTrackInfoRunnable(screen, item), new Audio471013TrackInfoErrorRunnable(screen));
	}

	/** Clears the old info. */
	static void clearTrackInfo(Audio471013 screen) {
		screen.trackInfoReady = false;
		screen.clearTrackInfoText();
	}

	/** Puts the info fields into the text that the track info dialog shows. */
	static void updateTrackDisplay(Audio471013 screen) {
		screen.setTrackInfoText(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackGenre, screen.trackComment, screen.trackDescription);
	}

	/** Drops the track info dialog, so that it is shown afresh. */
	static void resetDialogState(Audio471013 screen) {
		screen.removeDialog(DIALOG_TRACK_INFO);
	}
}
