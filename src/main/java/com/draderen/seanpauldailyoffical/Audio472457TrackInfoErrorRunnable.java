/*
 * Failure path handed to onLoadResult: no track field changes, and the user gets a long toast with
 * the unable_to_get_track_info string.
 */
package com.draderen.seanpauldailyoffical;

import android.widget.Toast;

final class Audio472457TrackInfoErrorRunnable implements Runnable {
	final Audio472457 outer;

	Audio472457TrackInfoErrorRunnable(Audio472457 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the message appears.
		outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
