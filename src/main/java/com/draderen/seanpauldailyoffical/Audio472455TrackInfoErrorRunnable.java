/*
 * Handles a failed track-info lookup by dismissing the progress dialog and showing a long toast
 * saying the track info could not be obtained.
 */
package com.draderen.seanpauldailyoffical;

import android.widget.Toast;

final class Audio472455TrackInfoErrorRunnable implements Runnable {

    final Audio472455 outer;

    Audio472455TrackInfoErrorRunnable(Audio472455 outer) {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
