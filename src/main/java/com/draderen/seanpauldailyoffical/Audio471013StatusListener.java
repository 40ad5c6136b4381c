/*
 * Listener that createResultListener builds for one item. It routes final results back into the
 * screen's static handler, and keeps the message of two status codes in errorMessage.
 */
package com.draderen.seanpauldailyoffical;

/**
 * Forwards results to handleLoadResult together with the item this listener was created for.
 */
final class Audio471013StatusListener implements ResultLoader.ResultListener {
    final Audio471013 activity;
    final AudioItem item;

    Audio471013StatusListener(Audio471013 audio471013, AudioItem audio471013Item) {
        this.activity = audio471013;
        this.item = audio471013Item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio471013.handleLoadResult(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(String data, int type) {
        // Types -3 and -1 store the message text in errorMessage. Every other type is ignored.
        switch (type) {
            case ResultLoader.NOT_AUDIO:
            case ResultLoader.CANNOT_OPEN:
                // A later status of either kind overwrites the earlier message; nothing here
                // clears it.
                activity.errorMessage = data;

                return;
            default:
                return;
        }
    }
}
