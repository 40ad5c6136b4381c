/*
 * Path with no tag lookup handed to onLoadResult. It removes the progress dialog, clears the old
 * text and drops the info dialog. Then it shows only the item's title and url, with the four tag
 * fields empty.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472459ShowTrackInfoRunnable implements Runnable {

	private final Audio472459 audio;
	private final AudioItem item;

	Audio472459ShowTrackInfoRunnable(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(AudioScreen.DIALOG_PROGRESS);
		Audio472459.hideProgress(audio);
		Audio472459.resetDialogState(audio);
		audio.itemName = item.title;
		audio.trackTitle = "";
		audio.trackAlbum = "";
		audio.trackArtist = "";						
		audio.trackGenre = "";						
		audio.itemUrl = item.url;
		Audio472459.updateTrackDisplay(audio);
		audio.dataLoaded = true;
		audio.showDialog(AudioScreen.DIALOG_TRACK_INFO);
	}
}
