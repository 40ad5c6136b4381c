/*
 * Lookup path handed to onLoadResult. It fills the info fields from the TrackInfo result and the
 * captured item, renders them with showTrackInfo and sets showingTrackInfo. It then reopens the
 * track info dialog.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472461TrackInfoCallback implements TrackInfoCallback {
    final Audio472461 outer;
    final AudioItem item;

    Audio472461TrackInfoCallback(Audio472461 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Audio472461.clearTrackInfo(outer);
        outer.infoTitle = item.title;
        // A null lookup result leaves artist, album and year blank instead of null.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // infoComment is blank on both branches, and infoUrl comes from the item, never from the
        // lookup.
        outer.infoComment = "";
        outer.infoUrl = item.url;
        // The info fields are filled before showTrackInfo() because it reads them. Dialog 3 is
        // removed before dialog 2 is shown.
        Audio472461.showTrackInfo(outer);
        // Set after showTrackInfo, so it is only true once the text holds the new fields.
        outer.showingTrackInfo = true;
        Audio472461.updateControls(outer);
        outer.showDialog(AudioScreen.DIALOG_TRACK_INFO);
    }
}
