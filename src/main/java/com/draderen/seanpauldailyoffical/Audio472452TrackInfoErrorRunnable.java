/*
 * Failure path handed to onLoadResult: no track field changes; the progress dialog is replaced by
 * a long toast.
 */
package com.draderen.seanpauldailyoffical;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of any track info.
 */
final class Audio472452TrackInfoErrorRunnable implements Runnable {
    final Audio472452 activity;

    Audio472452TrackInfoErrorRunnable(Audio472452 audio472452) {
        this.activity = audio472452;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
