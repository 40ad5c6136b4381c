/*
 * Failure path handed to onLoadResult: the info fields keep what they held, and the user sees a
 * long toast with the unable_to_get_track_info string.
 */
package com.draderen.seanpauldailyoffical;

import android.widget.Toast;

final class Audio472461TrackInfoErrorRunnable implements Runnable {
    final Audio472461 outer;

    Audio472461TrackInfoErrorRunnable(Audio472461 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
        // Dialog 3 is removed first so it does not stay over the message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
