/*
 * Runnable that handleLoadResult passes to onLoadResult for the path with no tag lookup. It works
 * on the screen's shared fields through Audio471013's static helpers, in the order clear, reset,
 * fill, render, flag, show.
 */
package com.draderen.seanpauldailyoffical;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, genre and comment are
 * empty.
 */
final class Audio471013ShowTrackInfoRunnable implements Runnable {
    final Audio471013 activity;
    final AudioItem item;

    Audio471013ShowTrackInfoRunnable(Audio471013 audio471013, AudioItem audio471013Item) {
        this.activity = audio471013;
        this.item = audio471013Item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Audio471013.clearTrackInfo(this.activity);
        // Here resetDialogState runs before the fields are set, whereas the lookup callback runs it
        // afterwards.
        Audio471013.resetDialogState(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        // The fields must already be set, because this call copies them into the dialog text; the
        // empty strings keep the four blank slots non-null.
        Audio471013.updateTrackDisplay(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(AudioScreen.DIALOG_TRACK_INFO);
    }
}
