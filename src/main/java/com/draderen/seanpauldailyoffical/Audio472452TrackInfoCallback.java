/*
 * Lookup path handed to onLoadResult. It writes artist, album and genre from the TrackInfo result,
 * and title and description from the captured item, into the screen's shared fields. It then
 * redraws the text and reopens the info dialog.
 */
package com.draderen.seanpauldailyoffical;

/**
 * Fills the activity's track fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
final class Audio472452TrackInfoCallback implements TrackInfoCallback {
    final Audio472452 activity;
    final AudioItem item;

    Audio472452TrackInfoCallback(Audio472452 audio472452, AudioItem audio472452Item) {
        this.activity = audio472452;
        this.item = audio472452Item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog goes first, so it is closed whatever the lookup produced.
        activity.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Audio472452.clearTrackInfo(activity);
        activity.trackTitle = this.item.title;
        // A null result leaves artist, album and genre as empty strings, never null.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }else{
                        this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        // Example: a null trackInfo gives the item's title, four empty strings, then the item's
        // description.
        Audio472452.updateTrackDisplay(this.activity);
        // trackInfoReady is set only after every field is filled and updateTrackDisplay has run.
        this.activity.trackInfoReady = true;
        Audio472452.resetDialogState(this.activity);
        this.activity.showDialog(AudioScreen.DIALOG_TRACK_INFO);
    }
}
