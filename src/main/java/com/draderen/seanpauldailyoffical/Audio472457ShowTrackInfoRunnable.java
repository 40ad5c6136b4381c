/*
 * Runnable for the path with no tag lookup: it closes progress, clears and resets the info, fills
 * the fields from the item alone, then renders them and shows the dialog.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472457ShowTrackInfoRunnable implements Runnable {
	final Audio472457 outer;
	final AudioItem audioItem;

	Audio472457ShowTrackInfoRunnable(Audio472457 activity, AudioItem item) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
		Audio472457.clearTrackInfo(outer);
		Audio472457.resetDialogState(outer);
		// Only the title and url come from the item; the other fields are emptied as when no info
		// is found.
		outer.trackTitle = audioItem.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = audioItem.url;
		Audio472457.updateTrackDisplay(outer);
		// Set after updateTrackDisplay, so the flag is only true once the text matches the fields.
		outer.trackInfoShown = true;
		outer.showDialog(AudioScreen.DIALOG_TRACK_INFO);
	}
}
