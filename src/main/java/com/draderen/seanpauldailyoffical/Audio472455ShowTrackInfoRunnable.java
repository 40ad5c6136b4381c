/*
 * Dismisses the progress dialog and shows the track-info dialog for an item with no extra
 * metadata. Title and URL come from the item, and artist, album, genre and comment are blanked
 * before the display is refreshed.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472455ShowTrackInfoRunnable implements Runnable {

    final Audio472455 outer;
    final AudioItem item;

    Audio472455ShowTrackInfoRunnable(Audio472455 outer, AudioItem audioitem) {
        this.outer = outer;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Audio472455.clearTrackInfo(outer);
        Audio472455.resetDialogState(outer);
        // Only the item's own title and URL are known here, unlike the TrackInfo callback, which
        // can also fill artist, album and genre.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio472455.updateTrackDisplay(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(AudioScreen.DIALOG_TRACK_INFO);
    }
}
