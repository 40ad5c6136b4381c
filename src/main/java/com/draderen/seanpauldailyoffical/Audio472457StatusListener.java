/*
 * Per-item listener from createResultListener. Results go on to handleLoadResult with the captured
 * item, and the messages of two status codes are kept in the screen's statusMessage.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472457StatusListener implements ResultLoader.ResultListener {
	final Audio472457 outer;
	final AudioItem audioItem;

	Audio472457StatusListener(Audio472457 activity, AudioItem item) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		// The result is forwarded together with the item this listener was created for.
		Audio472457.handleLoadResult(outer, audioItem, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only status codes -1 and -3 keep the message.
		switch (code) {
			// Only these two codes replace statusMessage. Other codes leave the previous message
			// unchanged.
			case ResultLoader.CANNOT_OPEN:
			case ResultLoader.NOT_AUDIO:
				// Both codes share this one assignment, so the most recent of them wins.
				outer.statusMessage = message;
				break;
			default:
				break;
		}
	}
}
