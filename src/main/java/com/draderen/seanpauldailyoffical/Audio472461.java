/*
 * Connects AudioScreen to Audio472461_PlaylistManager's loaded playlist and this screen's string
 * arrays, and stores the fields shown in the track info dialog, with a year slot in place of
 * genre. The listener made per item calls handleResult, which gives onLoadResult three handlers
 * for this screen and item. The helpers clearTrackInfo, showTrackInfo and updateControls clear,
 * render and drop the dialog for them.
 */
package com.draderen.seanpauldailyoffical;

import android.content.Intent;

/**
 * Audio screen 472461: its playlist comes from Audio472461_PlaylistManager and its own string arrays.
 */
public class Audio472461 extends AudioScreen {
	/**
	 * volatile, so a message stored by the status listener on one thread is read correctly on
	 * another.
	 */
	volatile String statusMessage;
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl;
	/**
	 * False from clearTrackInfo until a handler has filled and rendered the info fields.
	 */
	boolean showingTrackInfo;

	public Audio472461() {
		super(Audio472461_PlaylistManager.class, R.array.audio472461_files, R.array.audio472461_titles,
				R.array.audio472461_descriptions, R.array.audio472461_track_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472461_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	ResultLoader.ResultListener createResultListener(AudioItem item) {
		return new Audio472461StatusListener(this, item);
	}

	/** Handles the load result: tags to read, a stream, or a failure. */
	static void handleResult(Audio472461 screen, AudioItem item, LoadResult result) {
		screen.onLoadResult(result, new Audio472461TrackInfoCallback(screen, item), new Audio472461ShowTrackInfoRunnable(screen, item), new Audio472461TrackInfoErrorRunnable(screen));
	}

	/** Clears the old info. */
	static void clearTrackInfo(Audio472461 screen) {
		screen.showingTrackInfo = false;
		screen.clearTrackInfoText();
	}

	/** Puts the info fields into the text that the track info dialog shows. */
	static void showTrackInfo(Audio472461 screen) {
		// Reads all six fields, so each must be set before this is called.
		screen.setTrackInfoText(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoYear, screen.infoComment, screen.infoUrl);
	}

	/** Drops the track info dialog, so that it is shown afresh. */
	static void updateControls(Audio472461 screen) {
		screen.removeDialog(DIALOG_TRACK_INFO);
	}
}
