package com.draderen.seanpauldailyoffical;

import android.widget.Toast;

final class Audio472457TrackInfoErrorRunnable implements Runnable {
	final Audio472457 outer;

	Audio472457TrackInfoErrorRunnable(Audio472457 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the message appears. A duration of 1 equals
		// Toast.LENGTH_LONG.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
