/*
 * Connects AudioScreen to Audio472457_PlaylistManager's loaded playlist and this screen's string
 * arrays, and holds the fields shown in the track info dialog. The listener made per item sends
 * results to handleLoadResult, which passes onLoadResult a lookup callback, a no-lookup runnable
 * and an error runnable, all for the same screen and item. The static helpers clear, render and
 * reset the dialog for them.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Intent;

/**
 * Audio screen 472457: its playlist comes from Audio472457_PlaylistManager and its own string arrays.
 */
public class Audio472457 extends AudioScreen {
	/**
	 * Written by Audio472457StatusListener; volatile, so the write is visible to reads on other
	 * threads.
	 */
	volatile String statusMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	/**
	 * Cleared by clearTrackInfo; the handlers set it true only after the fields and dialog text
	 * are filled.
	 */
	boolean trackInfoShown;

	public Audio472457() {
		super(Audio472457_PlaylistManager.class, R.array.audio472457_files, R.array.audio472457_titles,
				R.array.audio472457_descriptions, R.array.audio472457_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472457_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	ResultLoader.ResultListener createResultListener(AudioItem item) {
		return new Audio472457StatusListener(this, item);
	}

	/** Handles the load result: tags to read, a stream, or a failure. */
	static void handleLoadResult(Audio472457 screen, AudioItem item, LoadResult result) {
		screen.onLoadResult(result, new Audio472457TrackInfoCallback(screen, item), new Audio472457ShowTrackInfoRunnable(screen, item), new Audio472457TrackInfoErrorRunnable(screen));
	}

	/** Clears the old info. */
	static void clearTrackInfo(Audio472457 screen) {
		screen.trackInfoShown = false;
		screen.clearTrackInfoText();
	}

	/** Puts the info fields into the text that the track info dialog shows. */
	static void updateTrackDisplay(Audio472457 screen) {
		// trackPath is passed last, so it fills the slot that the other screens use for a
		// description or url.
		screen.setTrackInfoText(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackGenre, screen.trackComment, screen.trackPath);
	}

	/** Drops the track info dialog, so that it is shown afresh. */
	static void resetDialogState(Audio472457 screen) {
		screen.removeDialog(DIALOG_TRACK_INFO);
	}
}
