/*
 * Path with no lookup handed to onLoadResult. It runs clearTrackInfo and updateControls, fills the
 * info fields, calls showTrackInfo to render them, sets showingTrackInfo and opens the track info
 * dialog.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472461ShowTrackInfoRunnable implements Runnable {
    final Audio472461 outer;
    final AudioItem item;

    Audio472461ShowTrackInfoRunnable(Audio472461 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Audio472461.clearTrackInfo(outer);
        // Unlike the lookup callback, controls are updated before the info fields are filled. Only
        // the title and url come from the item.
        Audio472461.updateControls(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        // Example: an item with title T and url U gives the text T, four empty strings, then U.
        Audio472461.showTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(AudioScreen.DIALOG_TRACK_INFO);
    }
}
