/*
 * Connects AudioScreen to Audio472459_PlaylistManager's current playlist and this screen's string
 * arrays, and holds the six fields rendered into the track info dialog. Each item's listener
 * forwards results to handleLoadResult, which gives onLoadResult a lookup callback, a no-lookup
 * runnable and an error runnable for the same screen and item. hideProgress, updateTrackDisplay
 * and resetDialogState are the steps those handlers call in turn.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Intent;

/**
 * Audio screen 472459: its playlist comes from Audio472459_PlaylistManager and its own string arrays.
 */
public class Audio472459 extends AudioScreen {
	/**
	 * volatile, so the text stored by the status listener is seen by reads on other threads.
	 */
	volatile String errorMessage;
	String itemName, trackTitle, trackAlbum, trackArtist, trackGenre, itemUrl;
	/**
	 * False from hideProgress until a handler has filled all six fields and rendered them.
	 */
	boolean dataLoaded;

	public Audio472459() {
		super(Audio472459_PlaylistManager.class, R.array.audio472459_files, R.array.audio472459_titles,
				R.array.audio472459_descriptions, R.array.audio472459_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ResultLoader.ResultListener createResultListener(AudioItem item) {
		return new Audio472459StatusListener(this, item);
	}

	/** Handles the load result: tags to read, a stream, or a failure. */
	static void handleLoadResult(Audio472459 screen, AudioItem item, LoadResult result) {
		screen.onLoadResult(result, new Audio472459TrackInfoCallback(screen, item), new Audio472459ShowTrackInfoRunnable(screen, item), new Audio472459TrackInfoErrorRunnable(screen));
	}

	/** Clears the old info. */
	static void hideProgress(Audio472459 screen) {
		screen.dataLoaded = false;
		screen.clearTrackInfoText();
	}

	/** Puts the info fields into the text that the track info dialog shows. */
	static void updateTrackDisplay(Audio472459 screen) {
		// Argument order is itemName, trackTitle, trackAlbum, trackArtist, trackGenre, itemUrl;
		// changing it changes which value lands in each slot of the dialog.
		screen.setTrackInfoText(screen.itemName, screen.trackTitle, screen.trackAlbum, screen.trackArtist, screen.trackGenre, screen.itemUrl);
	}

	/** Drops the track info dialog, so that it is shown afresh. */
	static void resetDialogState(Audio472459 screen) {
		screen.removeDialog(DIALOG_TRACK_INFO);
	}
}
