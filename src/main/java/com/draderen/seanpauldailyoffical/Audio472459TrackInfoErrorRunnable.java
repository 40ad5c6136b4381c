/*
 * Failure path handed to onLoadResult: it only removes the progress dialog and shows a long toast;
 * no track field is touched.
 */
package com.draderen.seanpauldailyoffical;

import android.widget.Toast;

final class Audio472459TrackInfoErrorRunnable implements Runnable {

	private final Audio472459 audio;

	Audio472459TrackInfoErrorRunnable(Audio472459 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(AudioScreen.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
