/*
 * Per-item listener from createResultListener. It passes final results to handleLoadResult and
 * keeps the text of two status values in errorMessage, each such status replacing the last.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472459StatusListener implements ResultLoader.ResultListener {

	private final Audio472459 audio;
	private final AudioItem item;
	
	Audio472459StatusListener(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		// Uses the item captured when this listener was created.
		Audio472459.handleLoadResult(audio, item, result);
	}
	
	@Override
	public final void onStatus(String url, int status) {
		// Only statuses -3 and -1 record the url in errorMessage. Other values are ignored.
		if ((status == ResultLoader.NOT_AUDIO) || (status == ResultLoader.CANNOT_OPEN)) {
			audio.errorMessage = url;
		}
	}
}
