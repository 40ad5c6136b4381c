/*
 * Failure path handed to onLoadResult: it leaves the screen's track fields as they were and only
 * swaps the progress dialog for a toast.
 */
package com.draderen.seanpauldailyoffical;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of any track info.
 */
final class Audio471013TrackInfoErrorRunnable implements Runnable {
    final Audio471013 activity;

    Audio471013TrackInfoErrorRunnable(Audio471013 audio471013) {
        this.activity = audio471013;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
