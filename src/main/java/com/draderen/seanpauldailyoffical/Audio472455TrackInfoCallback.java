/*
 * Receives looked-up track metadata and shows it in the track-info dialog: it dismisses the
 * progress dialog, clears the old info, and fills the title and URL from the item. Artist, album
 * and genre come from the TrackInfo when there is one.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472455TrackInfoCallback implements TrackInfoCallback {

    final Audio472455 outer;
    final AudioItem item;

    Audio472455TrackInfoCallback(Audio472455 outer, AudioItem audioitem) {
        this.outer = outer;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Audio472455.clearTrackInfo(outer);
        outer.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and genre left empty rather
        // than failing.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio472455.updateTrackDisplay(outer);
        // Set before showDialog so the dialog code can see that track info was requested.
        outer.infoDialogRequested = true;
        Audio472455.resetDialogState(outer);
        outer.showDialog(AudioScreen.DIALOG_TRACK_INFO);
    }
}
