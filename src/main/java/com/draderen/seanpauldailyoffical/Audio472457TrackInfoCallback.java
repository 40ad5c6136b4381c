/*
 * Lookup path handed to onLoadResult. It fills the screen's track fields from the TrackInfo result
 * and the captured item, refreshes the dialog text, then drops and reopens the track info dialog.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472457TrackInfoCallback implements TrackInfoCallback {
	final Audio472457 outer;
	final AudioItem audioItem;

	Audio472457TrackInfoCallback(Audio472457 activity, AudioItem item) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
		Audio472457.clearTrackInfo(outer);
		outer.trackTitle = audioItem.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		} else {
			// Missing info leaves empty strings rather than null in the artist, album and genre
			// fields.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		// trackPath takes the item's url rather than its description, so the last value rendered
		// is the url.
		outer.trackPath = audioItem.url;
		Audio472457.updateTrackDisplay(outer);
		// trackInfoShown is set before showDialog(2).
		outer.trackInfoShown = true;
		Audio472457.resetDialogState(outer);
		outer.showDialog(AudioScreen.DIALOG_TRACK_INFO);
	}
}
