/*
 * Lookup path handed to onLoadResult. It copies title, album and artist from the TrackInfo result
 * and takes the name and url from the captured item. It then renders them and reopens the info
 * dialog.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472459TrackInfoCallback implements TrackInfoCallback {

	private final Audio472459 audio;
	private final AudioItem item;

	Audio472459TrackInfoCallback(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Closes dialog 3 and the progress display before filling in the track fields for the chosen
	 * item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(AudioScreen.DIALOG_PROGRESS);
		Audio472459.hideProgress(audio);
		audio.itemName = item.title;
		if (trackInfo != null) {
			audio.trackTitle = trackInfo.title;
			audio.trackAlbum = trackInfo.album;
			audio.trackArtist = trackInfo.artist;						
		} else {
			audio.trackTitle = "";
			audio.trackAlbum = "";
			audio.trackArtist = "";						
		}
		// trackGenre is always empty on this path, whether or not trackInfo was null.
		audio.trackGenre = "";					
		audio.itemUrl = item.url;
		Audio472459.updateTrackDisplay(audio);
		audio.dataLoaded = true;
		Audio472459.resetDialogState(audio);
		audio.showDialog(AudioScreen.DIALOG_TRACK_INFO);
	}
}
