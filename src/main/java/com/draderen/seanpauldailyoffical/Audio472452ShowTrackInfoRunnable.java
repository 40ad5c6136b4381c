/*
 * Runnable handed to onLoadResult for the path that skips the tag lookup. It drives the screen's
 * shared fields through Audio472452's static helpers in the order clear, reset, fill, render,
 * flag, show.
 */
package com.draderen.seanpauldailyoffical;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, genre and comment are
 * empty.
 */
final class Audio472452ShowTrackInfoRunnable implements Runnable {
    final Audio472452 activity;
    final AudioItem item;

    Audio472452ShowTrackInfoRunnable(Audio472452 audio472452, AudioItem audio472452Item) {
        this.activity = audio472452;
        this.item = audio472452Item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Audio472452.clearTrackInfo(this.activity);
        // Here resetDialogState runs before the fields are set, whereas the lookup callback runs it
        // afterwards.
        Audio472452.resetDialogState(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        // Reads the six fields, so they must be set first; the empty strings keep the four unused
        // slots non-null.
        Audio472452.updateTrackDisplay(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(AudioScreen.DIALOG_TRACK_INFO);
    }
}
