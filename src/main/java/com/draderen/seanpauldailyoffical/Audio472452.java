/*
 * Ties AudioScreen to one playlist manager and its own string arrays, and keeps the track fields
 * that the helper classes fill. The per-item listener hands each load result to handleLoadResult,
 * which gives onLoadResult three new handlers for this screen and item. The static helpers let
 * those handlers clear, fill and show the info in order.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Intent;

/**
 * Audio screen 472452: its playlist comes from Audio472452_PlaylistManager and its own string arrays.
 */
public class Audio472452 extends AudioScreen {
	/**
	 * Set by the status listener; volatile, so a value stored on one thread is visible to a read
	 * on another.
	 */
	volatile String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	/**
	 * False from clearTrackInfo until a handler has set every field and updated the dialog text.
	 */
	boolean trackInfoReady;

	public Audio472452() {
		super(Audio472452_PlaylistManager.class, R.array.audio472452_files, R.array.audio472452_titles,
				R.array.audio472452_descriptions, R.array.audio472452_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ResultLoader.ResultListener createResultListener(AudioItem item) {
		return new Audio472452StatusListener(this, item);
	}

	/** Handles the load result: tags to read, a stream, or a failure. */
	static void handleLoadResult(Audio472452 screen, AudioItem item, LoadResult result) {
		screen.onLoadResult(result, new Audio472452TrackInfoCallback(screen, item), new Audio472452ShowTrackInfoRunnable(screen, item), new Audio472452TrackInfoErrorRunnable(screen));
	}

	/** Clears the old info. */
	static void clearTrackInfo(Audio472452 screen) {
		screen.trackInfoReady = false;
		screen.clearTrackInfoText();
	}

	/** Puts the info fields into the text that the track info dialog shows. */
	static void updateTrackDisplay(Audio472452 screen) {
		screen.setTrackInfoText(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackGenre, screen.trackComment, screen.trackDescription);
	}

	/** Drops the track info dialog, so that it is shown afresh. */
	static void resetDialogState(Audio472452 screen) {
		screen.removeDialog(DIALOG_TRACK_INFO);
	}
}
