/*
 * Lookup path handed to onLoadResult. When the lookup ends, it writes artist, album and genre from
 * the TrackInfo result, and title and description from the captured item, into the screen's shared
 * fields. It then rebuilds and reopens the info dialog.
 */
package com.draderen.seanpauldailyoffical;

/**
 * Fills the activity's track fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
final class Audio471013TrackInfoCallback implements TrackInfoCallback {
    final Audio471013 activity;
    final AudioItem item;

    Audio471013TrackInfoCallback(Audio471013 audio471013, AudioItem audio471013Item) {
        this.activity = audio471013;
        this.item = audio471013Item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before anything else, so it is closed whatever the lookup
        // returned.
        activity.removeDialog(AudioScreen.DIALOG_PROGRESS);
        Audio471013.clearTrackInfo(activity);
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
        // Example: with trackInfo null, the text gets the item's title, four empty strings, then
        // the item's description.
        Audio471013.updateTrackDisplay(this.activity);
        // trackInfoReady is set only after every field is filled and updateTrackDisplay has run.
        this.activity.trackInfoReady = true;
        Audio471013.resetDialogState(this.activity);
        this.activity.showDialog(AudioScreen.DIALOG_TRACK_INFO);
    }
}
