/*
 * Connects AudioScreen to Audio472455_PlaylistManager's loaded playlist and this screen's string
 * arrays, and stores the info fields shown in the track info dialog. Each item gets an
 * Audio472455StatusListener. handleLoadResult gives onLoadResult a lookup callback, a no-lookup
 * runnable and an error runnable, all bound to this screen and item. The static helpers clear,
 * render and reset the dialog for them.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Intent;

/**
 * Audio screen 472455: its playlist comes from Audio472455_PlaylistManager and its own string arrays.
 */
public class Audio472455 extends AudioScreen {
	/**
	 * volatile, so a message stored from one thread is seen by the next read on another.
	 */
	volatile String statusMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;
	/**
	 * In this class only clearTrackInfo writes it, always setting it to false.
	 */
	boolean infoDialogRequested;

	public Audio472455() {
		super(Audio472455_PlaylistManager.class, R.array.audio472455_files, R.array.audio472455_titles,
				R.array.audio472455_descriptions, R.array.audio472455_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472455_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	ResultLoader.ResultListener createResultListener(AudioItem item) {
		return new Audio472455StatusListener(this, item);
	}

	/** Handles the load result: tags to read, a stream, or a failure. */
	static void handleLoadResult(Audio472455 screen, AudioItem item, LoadResult result) {
		screen.onLoadResult(result, new Audio472455TrackInfoCallback(screen, item), new Audio472455ShowTrackInfoRunnable(screen, item), new Audio472455TrackInfoErrorRunnable(screen));
	}

	/** Clears the old info. */
	static void clearTrackInfo(Audio472455 screen) {
		screen.infoDialogRequested = false;
		screen.clearTrackInfoText();
	}

	/** Puts the info fields into the text that the track info dialog shows. */
	static void updateTrackDisplay(Audio472455 screen) {
		// The six fields go to setTrackInfoText in this order, with infoUrl last, so every one
		// must be set before the call.
		screen.setTrackInfoText(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoUrl);
	}

	/** Drops the track info dialog, so that it is shown afresh. */
	static void resetDialogState(Audio472455 screen) {
		screen.removeDialog(DIALOG_TRACK_INFO);
	}
}
